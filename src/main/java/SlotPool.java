/**
 * A 20-entry pool of Controls. acquire matches a packed hash of its arguments against each slot's
 * handle, reusing a finished control (state 5, visible2 set) or one in state 0 or 1 (made
 * visible). removeAt moves the reused entry behind the other occupied entries, so order tracks
 * use. Without a match, acquire takes the first null entry, or else disposes the first finished
 * control and shifts the later ones down. It then builds a new control for the type in that entry.
 * setPaused applies visibility to every control, findActive returns the first active control of a
 * kind, and compact packs non-null entries to the front.
 */
public final class SlotPool {
	public Control[] slots = null;
	public int capacity;
	
	public SlotPool() {
		slots = new Control[20];
		capacity = slots.length;
		for(int i = 0; i < capacity; i++)
			slots[i] = null;
	}	
	
	public final Control acquire(int type, int id, int p1, int p2) {
		// search
		int idx;
		int argsHash = RecordCache.packColor(type, id, p1, p2);
		idx = -1;
		int i;
		for(i = 0; i < capacity; i++) {
			if(slots[i] != null && argsHash == slots[i].handle) {
				if(slots[i].isDone()) {
					idx = removeAt(i);
					Control slot = this.slots[idx];
					slot.state = 5;
					slot.visible2 = true;
					return slots[idx];
				} else if(slots[i].state == 0 || slots[i].state == 1) {
					idx = removeAt(i);
					slots[idx].updateVisibility(true);
					return slots[idx];
				}
			}
		}
		
		// find empty
		for(i = 0; i < capacity; i++) {
			if (slots[i] == null)
			{
				idx = i;
				break;
			}
		}
		// else evict the first finished slot
		if(idx == -1) {
			for(i = 0; i < capacity; i++) {
				if(slots[i].isDone()) {
					slots[i].dispose();
					slots[i] = null;
					int c = i;
					for ( ; i < capacity - 1; i++) {
						if (slots[i + 1] != null) {
							c = i + 1;
							slots[i] = slots[i + 1];
						}
					}
					slots[c] = null;
					idx = c;
					break;
				}
			}
		}
		
		switch(type) {
		default: break;
		case 15: slots[idx] = new TimedSprite(id); break;
		case 0: slots[idx] = new ElementType0(id); break;
		case 16: slots[idx] = new ListPanel(id); break;
		case 1: slots[idx] = new BattleMenu2(id); break;
		case 2: slots[idx] = new ScrollableBox(id); break;
		case 3: slots[idx] = new MenuScreen3(id); break;
		case 4: slots[idx] = new Monster(id); break;
		case 5: slots[idx] = new ToolbarPanel(id); break;
		case 6: slots[idx] = new MenuPanel(id); break;
		case 9: slots[idx] = new MenuItem(id, (short)p1); break;
		case 7: slots[idx] = new T9InputScreen(id); break;
		case 8: slots[idx] = new ChoiceDialog2(id); break;
		case 10: slots[idx] = new ChoiceScreen(id); break;
		case 14: slots[idx] = new ElementType14(id); break;
		case 19: slots[idx] = new MusicScene(id); break;
		case 21: slots[idx] = new ElementType21(id); break;
		case 24: slots[idx] = new ScaledSprite(id); break;
		case 25: slots[idx] = new MenuPage(id); break;
		case 27: slots[idx] = new MenuScreen(id); break;
		case 28: slots[idx] = new LabelScreen(id); break;
		case 31: slots[idx] = new StageView(id); break;
		case 32: slots[idx] = new ShopScreen(id, p1, p2); break;
		case 33: slots[idx] = new TabPanel(id); break;
		case 34: slots[idx] = new PagedTextView(id); break;
		case 35: slots[idx] = new StageSession(); break;
		case 36: slots[idx] = new BattleScene(); break;
		}
		return slots[idx];
		
	}

	public final void setPaused(boolean val) {
		for(int i = 0; i < capacity; i++) {
			if(slots[i] != null)
				slots[i].updateVisibility(val);
		}
	}
	
	public final Control findActive(int type) {
		for(int i = 0; i < capacity; i++) {
			if(slots[i] != null && slots[i].isActive() && slots[i].getKind() == type)
				return slots[i];
		}
		return null;
	}

	public final void compact() {
		int free = -1;
		for(int i = 0; i < capacity; i++) {
			if(slots[i] == null) {
				if(free < 0)
					free = i;
			} else {
				if(free >= 0) {
					slots[free] = slots[i];
					free = free + 1;
				}
			}
		}
		if(free > 0) {
			for ( int i = free; i < capacity; i++)
				slots[i] = null;
		}
	}
	
	private int removeAt(int i) {
		Control moved = this.slots[i];
		int last = i;
		

		for(; i < capacity - 1; i++) {
			if(slots[i + 1] != null) {
				last = i + 1;
				slots[i] = slots[i + 1];
			}
		}
		
		slots[last] = moved;
		return last;
	}
}
