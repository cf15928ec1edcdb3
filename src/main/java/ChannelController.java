/**
 * Plays a session from a three-slot table on a shared audio display. pressKey maps a key id to a
 * value index and to one of the three models, switches the display to that model's session, and
 * starts it once without looping. setEnabled(false), refresh and clearDisplay stop the display,
 * and the last two also switch it to null.
 */
public final class ChannelController {
	public TripleSlot keyMap = new TripleSlot();
	public boolean enabled;
	public AudioPlayerController display;

	public ChannelController() {
		display = GameGlobals.getMenu().steps[0];
		enabled = true;
	}

	public final void pressKey(int mapId) {
		if (enabled) {
			TripleSlot slots = keyMap;
			int index;
			// Ids 0 to 2 all give index 0, ids 3 to 11 give the id minus 2, e.g. 7 gives 5, and
			// anything else gives -1.
			switch (mapId) {
			case 0:
				index = 0;
				break;
			case 1:
				index = 0;
				break;
			case 2:
				index = 0;
				break;
			case 3:
				index = 1;
				break;
			case 4:
				index = 2;
				break;
			case 5:
				index = 3;
				break;
			case 6:
				index = 4;
				break;
			case 7:
				index = 5;
				break;
			case 8:
				index = 6;
				break;
			case 9:
				index = 7;
				break;
			case 10:
				index = 8;
				break;
			case 11:
				index = 9;
				break;
			default:
				index = -1;
			}

			SerialObject source;
			// Id 1 reads the second slot, ids 2 to 11 read the third, and 0 or any other id reads
			// the first.
			if (mapId >= 2 && mapId < 12) {
				source = slots.third.model;
			} else if (mapId > 0 && mapId < 2) {
				source = slots.second.model;
			} else {
				source = slots.first.model;
			}

			Session session = (Session) source.getValue(index);
			RecordCache.switchDisplay(session, display);
			display.setLooping(false);
			display.start();
		}
	}

	public final void setEnabled(boolean value) {
		enabled = value;

		if (!value) {
			display.stop();
		}
	}

	public final void refresh() {
		display.stop();

		RecordCache.switchDisplay(null, display);
	}

	public final void clearDisplay() {
		display.stop();
		RecordCache.switchDisplay(null, display);
	}
}
