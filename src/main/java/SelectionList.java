/**
 * A horizontal list of Cannon rows with one selected index. navMode bit 1 limits moves to active
 * rows, bit 2 wraps past either end, and bit 4 moves a tapped row to the front. A tap (-124) on
 * any row's descendant selects that row and sends -105, and a row whose selection changed (-127)
 * is laid out again. scroll with apply false only previews an index, and with apply true it
 * commits through selectItem, which updates the old and new rows, aligns the container, refreshes
 * the arrows and records lastSelected.
 */
public final class SelectionList extends Channel {

   /**
    * -1 means nothing is selected, and getTarget then returns the list itself.
    */
   public int selectedIndex = -1;
   /**
    * The index committed by the last selectItem. An applied scroll restores selectedIndex to it
    * first, so a preview from scroll with apply false does not count as the old selection.
    */
   private int lastSelected = -1;
   public byte navMode = 1;
   public SelectionList() {
      super();
      this.vertical = false;
   }

   public final boolean handleDefaultEvent(Widget source, int code, int value) {
      if(-124 == code) {
         for(int i = 0; i < this.count; ++i) {
            Cannon child = (Cannon)this.children[i];
            if(child.isChildOf(source)) {
               this.setSelected(i, (this.navMode & 4) != 0);
               this.dispatchEvent(this, -105, value);
               // Setting i to count ends the search after the first row that contains the source.
               i = this.count;
            }
         }
      }

      // A row whose selection changed (-127) is laid out again in its plain or selected look: a
      // stored row (layer 1, as arrangeRow binds them) by relayoutRow, a row of createItem (no
      // stored label as child 3) as measureItems lays it out.
      if(-127 == code && source instanceof Cannon && RecordCache.isListRow((Cannon)source)) {
         Cannon row = (Cannon)source;
         if(row.layer == 1) {
            RecordCache.relayoutRow(row.layer, row);
         } else {
            RecordCache.layoutChild(row, row.left, row.top, row.parent.width, 1, row.selected ? 1 : 0);
         }
      }

      return super.handleDefaultEvent(source, code, value);
   }

   public final Cannon getItem(int i) {
      return (Cannon)this.children[i];
   }

   /**
    * After the base state, reads the selected index and navMode. A negative index leaves the
    * selection unset.
    */
   public final void readState(SerialObject input) {
      super.readState(input);
      int sel = input.reader.readInt();
      this.navMode = input.reader.readByte();
      if(sel >= 0) {
         this.setSelected(sel, false);
      }

   }

   public final Widget getTarget() {
      return this.selectedIndex == -1?this:this.children[this.selectedIndex].getTarget();
   }

   public final void updateScrollButtons() {
      if(this.upButton != null) {
         boolean wrap = (this.navMode & 2) != 0;
         if(wrap) {
            this.upButton.updateVisibility(true);
            this.downButton.updateVisibility(true);
         } else {
            int curIndex = this.selectedIndex;
            int lastIndex = this.count - 1;
            int lastActive = -1;
            int firstActive = -1;

            // search the first active item from the front and the last one from the back
            for(int index = 0; index < this.count; ++index) {
               if(firstActive == -1 && ((Cannon)this.children[index]).active) {
                  firstActive = index;
               }

               if(lastActive == -1 && ((Cannon)this.children[lastIndex - index]).active) {
                  lastActive = lastIndex - index;
               }

               if((firstActive | lastActive) != -1) {
                  break;
               }
            }

            // For five active rows with row 0 selected, the up button shows and the down button
            // hides.
            this.upButton.updateVisibility(curIndex < lastActive);
            this.downButton.updateVisibility(curIndex > firstActive);
         }

      }
   }

   public final void scroll(int delta, boolean apply) {
      // A positive scrollStep hands scrolling to Channel; only without it does delta step the
      // selection.
      if(this.scrollStep > 0) {
         super.scroll(delta, apply);
      } else {
         int start = this.selectedIndex;
         int curIndex = start;
         int count = this.count;
         boolean wrap = (this.navMode & 2) != 0;
         boolean selectableOnly = (this.navMode & 1) != 0;

         int unwrapped;
         // Without wrap, from index 3 of 4 with delta 1, the index goes to 4, is reset to 0, is
         // stepped back to 3, and the selection stays on 3.
         do {
            curIndex += delta;
            unwrapped = curIndex;
            if(curIndex < 0) {
               curIndex = count - 1;
            }

            if(curIndex >= count) {
               curIndex = 0;
            }

            if(wrap) {
               // With wrap, coming back to the start means no other active row was found, so the
               // loop stops there.
               if(curIndex == start) {
                  break;
               }
            } else if(curIndex != unwrapped) {
               // ran past either end without wrapping: step back
               curIndex = unwrapped - delta;
               // At an edge on an inactive item, or stepping back with nothing selected, the old
               // selection is kept.
               if(curIndex < 0 || selectableOnly && !((Cannon)this.children[curIndex]).active) {
                  curIndex = this.selectedIndex;
               }
               break;
            }
         } while(selectableOnly && !((Cannon)this.children[curIndex]).active);

         // Committing first restores the index selectItem last set, so it sees the right row to
         // deselect.
         if(apply) {
            if(this.lastSelected != this.selectedIndex) {
               this.selectedIndex = this.lastSelected;
            }

            if(curIndex >= 0) {
               this.selectItem(curIndex, true, true, false);
            }
         } else {
            // Only the index changes here; no row state, alignment or arrow update happens.
            this.selectedIndex = curIndex;
         }

      }
   }

   /**
    * Selects the first row whose state equals mode, taking only active rows when bit 1 is set. Its
    * selected flag is then set unless key is -121.
    */
   public final boolean isSelectable(int key, int mode) {
      boolean selectableOnly = (this.navMode & 1) != 0;

      for(int i = 0; i < this.count; ++i) {
         Cannon child = (Cannon)this.children[i];
         if((child.active || !selectableOnly) && mode == child.state) {
            this.selectItem(i, true, true, true);
            child.setSelected(key != -121);
            return true;
         }
      }

      return false;
   }
   /**
    * The old row is updated before the new one, and the arrows are refreshed only after
    * selectedIndex holds the new value.
    */
   private void selectItem(int newIndex, boolean move, boolean animate, boolean silent) {
      int oldIndex = this.selectedIndex;
      this.selectedIndex = newIndex;
      if(oldIndex >= 0 && oldIndex != newIndex && oldIndex < this.count) {
         ((Cannon)this.children[oldIndex]).updateState(false, false, true);
      }

      Cannon child = (Cannon)this.children[newIndex];
      this.container.alignTo(child, false);
      child.updateState(true, animate, silent);
      this.updateScrollButtons();
      if(move) {
         child.moveToFront();
      }

      this.lastSelected = this.selectedIndex;
   }

   /**
    * Silent and without animation, as used for restored and initial selections.
    */
   public final void setSelected(int newIndex, boolean move) {
      this.selectItem(newIndex, move, false, true);
   }

   public final void scrollBy(int delta) {
      this.scroll(delta, true);
   }
}
