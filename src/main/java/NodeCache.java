/*
 * Turns numeric node IDs into cached ResourceSlots whose SerialObject models form a dependency
 * tree read from the "gamelib" DataTable. fillChildIds supplies a fixed child list for each ID.
 * resolveNode resolves those children first, builds a model on a cache miss, and either queues its
 * load on GameState.deferredNodes or loads it at once, depending on deferFree. Slots live in an
 * array indexed by the low 15 bits of the ID.
 */
import java.util.Vector;

public final class NodeCache {
	private DataTable nodeStore;
	public boolean deferFree;
	private ResourceSlot[] nodes = null;

	public NodeCache() {
		NullTermString path = new NullTermString('\0').concat(RecordCache.stringToBytes("gamelib"));

		nodeStore = new DataTable(path);
		// Holds 34 slots, so the low 15 bits of every ID used must be below 34; for example
		// 1081377 & 0x7fff is 33.
		nodes = new ResourceSlot[34];
	}

	/**
	 * Writes the child IDs of nodeId into childrenIds and returns how many there are; unknown IDs
	 * give 0. The longest list has 7 entries, so the 8-element array from resolveNode is large
	 * enough.
	 */
	public static int fillChildIds(int nodeId, int[] childrenIds) {
		int count = 0;
		switch (nodeId) {
		case 32769:
			count = 1;
			childrenIds[0] = 65538;
			break;
		case 294921:
			count = 1;
			childrenIds[0] = 1081377;
			break;
		// For this ID, 425997 comes first, then the six shared children, making seven in all.
		case 458766:
			count = 1;
			childrenIds[0] = 425997;
			// falls through: the shared children follow the extra one
		case 327690:
		case 425997:
			childrenIds[count++] = 1081377;
			childrenIds[count++] = 983070;
			childrenIds[count++] = 1015839;
			childrenIds[count++] = 65538;
			childrenIds[count++] = 262152;
			childrenIds[count++] = 229383;
			break;
		case 524304:
			childrenIds[0] = 1081377;
			childrenIds[1] = 983070;
			childrenIds[2] = 294921;
			count = 4;
			childrenIds[3] = 360459;
			break;
		case 557073:
		case 589842:
			count = 1;
			childrenIds[0] = 524304;
			break;
		case 622611:
		case 655380:
		case 753687:
		case 819225:
		case 851994:
		case 884763:
			childrenIds[0] = 1081377;
			childrenIds[1] = 983070;
			childrenIds[2] = 1015839;
			childrenIds[3] = 32769;
			childrenIds[4] = 65538;
			count = 6;
			childrenIds[5] = 262152;
			break;
		case 688149:
			childrenIds[0] = 1081377;
			childrenIds[1] = 983070;
			childrenIds[2] = 1015839;
			childrenIds[3] = 32769;
			childrenIds[4] = 65538;
			childrenIds[5] = 262152;
			count = 7;
			childrenIds[6] = 229383;
			break;
		case 720918:
			childrenIds[0] = 1081377;
			childrenIds[1] = 983070;
			childrenIds[2] = 1015839;
			childrenIds[3] = 32769;
			childrenIds[4] = 65538;
			childrenIds[5] = 262152;
			count = 7;
			childrenIds[6] = 491535;
			break;
		case 786456:
		case 950301:
			childrenIds[0] = 1081377;
			childrenIds[1] = 983070;
			childrenIds[2] = 1015839;
			childrenIds[3] = 32769;
			childrenIds[4] = 65538;
			childrenIds[5] = 262152;
			count = 7;
			childrenIds[6] = 393228;
			break;
		case 917532:
			childrenIds[0] = 1081377;
			childrenIds[1] = 983070;
			childrenIds[2] = 1048608;
			count = 4;
			childrenIds[3] = 65538;
			break;
		case 1081377:
			count = 1;
			childrenIds[0] = 196614;
			break;
		default:
			break;
		}
		return count;
	}

	public final ResourceSlot resolveNode(int nodeId, short priority, int flags) {
		ResourceSlot slot;
		int[] childrenIds = new int[8];
		int childCount = fillChildIds(nodeId, childrenIds);

		// A node counts as cached only when its slot exists and already holds a model; a slot with
		// no model is rebuilt.
		boolean isCached = (slot = getNode(nodeId)) != null && slot.model != null;
		SerialObject model;
		if (!isCached) {
			model = new SerialObject();
			model.source = nodeStore;
			// Bits 15 to 29 of the ID pick the table index; 425997 gives 13.
			model.index = (short) ((nodeId & 0x3fff8000) >>> 15);
			model.count = childCount;
			model.children = new SerialObject[model.count];
		} else {
			model = slot.model;
		}

		int j = 0;
		// Children are resolved even when this node is cached, so each resolve also bumps the
		// counters of every descendant's slot.
		while (j < childCount) {
			ResourceSlot childSlot = resolveNode(childrenIds[j], priority, flags);
			if (!isCached)
				model.children[j] = childSlot.model;
			++j;
		}

		// Loading starts only once per model; state is set to 1 before the model is queued or
		// loaded, so a repeat call finds it loading.
		if (!model.isLoaded() && !model.isLoading()) {
			boolean queue = !deferFree;
			if (GameGlobals.ready)
				Runtime.getRuntime().gc();
			if (queue) {
				Vector deferred = GameGlobals.state.deferredNodes;
				model.state = 1;
				deferred.addElement(model);
			} else {
				model.state = 1;
				model.load();
			}
		}

		// On a miss, a slot that exists but lacks a model is reused; otherwise a new slot is
		// stored.
		if (!isCached) {
			slot = getNode(nodeId);
			if (slot == null) {
				slot = new ResourceSlot();
				nodes[nodeId & 0x7fff] = slot;
			}
			slot.model = model;
			slot.type = nodeId;
		}

		// Counts every resolve of this node, including the cached ones.
		slot.index++;
		return slot;
	}

	public final ResourceSlot getNode(int nodeId) {
		return nodes[nodeId & 0x7fff];
	}
}
