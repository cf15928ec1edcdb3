public abstract class ListMenu extends GameScreen {
    public int selectedIndex;

    public PagedTextView scroll;

    public boolean closing;

    public ListMenu(int viewType) {
        super(viewType);
        this.selectedIndex = -1;
    }

    public boolean isKeyHeld(int key) {
        // In game the select key comes as the left soft key's action -1 (BattleState.onAttach);
        // the panels take it as key 5, like a tap (onSwipeEnd).
        return super.isKeyHeld(key == -1 ? 5 : key);
    }

    /** Handle a key event and return whether it was consumed. */
    public boolean handleKey(int key) {
        boolean handled = false;
        // Key 5 advances paged text: next page while pages remain, otherwise closes; in other
        // states it refreshes the lines instead.
        if (key == 5) {
            // In state 4 key 5 is left to the superclass.
            if (state2 == 4 || isOverLimit()) {
                if (state2 != 4) {
                    if (scroll != null) {
                        if (scroll.currentPage < scroll.pageCount) {
                            scroll.clearLines();
                            scroll.currentPage++;
                            scroll.setVisible(true);
                            scroll.dirty = true;
                            scroll.accumulated = 0;
                            scroll.register();
                        } else {
                            startClose();
                        }
                    } else {
                        startClose();
                    }
                    handled = true;
                }
            } else {
                if (scroll != null) {
                    scroll.refreshLines();
                }
                handled = true;
            }
        }

        // Unconsumed keys, and key 5 in state 4, fall through to the superclass.
        return handled || super.handleKey(key);
    }

    /** Start the scroll text in state 1 once the position passes 591. */
    public void onTick(int ticks, int delta) {
        // Runs only once per show, since dirty stays set until arrangeContents clears it.
        if (state2 == 1 && scrollPos > 591) {
            if (scroll != null) {
                if (!scroll.dirty) {
                    scroll.setVisible(true);
                    scroll.dirty = true;
                    scroll.accumulated = 0;
                    scroll.register();
                }
            }
        }
        super.onTick(ticks, delta);
    }

    /** Check the scroll text state before deferring to the superclass. */
    public boolean isOverLimit() {
        if (scroll != null) {
            // A text still being revealed or not yet started never counts as over the limit, whatever the
            // superclass says.
            if (scroll.isRegistered() || !scroll.dirty) {
                return false;
            }
        }
        return super.isOverLimit();
    }

    /** Update the visibility of associated views based on the provided state. */
    public void updateVisibility(boolean visible) {
        super.updateVisibility(visible);
        if (isVisible()) {
            this.closing = false;
        }
    }

    /** Release the scroll text and clear the selection. */
    public void resetState() {
        // The scroll view is dropped here, so layout and key handling skip it until a new one is
        // set.
        if (scroll != null) {
            scroll.resetState();
            this.scroll = null;
        }
        this.selectedIndex = -1;
        super.resetState();
    }

    /** Layout all children. */
    public void layoutAll() {
        super.layoutAll();
        if (scroll != null) {
            int height = scroll.layoutText(isVisible2(), getFlags(), getMinHeight());
            scroll.setPosition((short) 0, getTopMargin());
            // The screen height follows the laid-out text height, which is at least getMinHeight.
            updateHeight((short) height);
        }
    }

    public int getMinHeight() {
        return 1;
    }

    public short getBottomY() {
        return 238;
    }

    /** Load an icon by index. */
    public TextLayout loadIcon(int index) {
        // The handle is released before return; the icon taken from it must not depend on the
        // handle staying held.
        ResourceSlot slot = RecordCache.getResources().resolveNode(1081377, (short) 11, 0);
        int iconIndex = -1;
        // Indexes 3 and above 6 leave iconIndex at -1, which is then passed to getValue unchanged.
        switch (index) {
            case 0:
                // Selection 2 or 5 uses icon 1 for index 0; every other selection uses icon 0.
                iconIndex = selectedIndex == 2 || selectedIndex == 5 ? 1 : 0;
                break;
            case 1:
                iconIndex = 6;
                break;
            case 2:
                iconIndex = 2;
                break;
            case 4:
                iconIndex = selectedIndex != 2 ? 3 : 4;
                break;
            case 5:
                iconIndex = 19;
                break;
            case 6:
                iconIndex = selectedIndex != 2 ? 7 : 8;
                break;
        }
        TextLayout icon = (TextLayout) slot.model.getValue(iconIndex);
        RecordCache.releaseHandle(slot);
        return icon;
    }

    /** Return layout flags for the scroll text. */
    public short getFlags() {
        return 0;
    }

    public boolean isVisible2() {
        return true;
    }

    public boolean canSwipe() {
        return true;
    }

    /** Treat the end of a swipe as a press of key 5. */
    public void onSwipeEnd() {
        // A swipe follows the same paging and closing path as key 5.
        handleKey(5);
    }

    /**
     * Apply the image data stored at one index to the loader stored at another.
     *
     * @param src
     *            index of the image data
     * @param key
     *            index of the loader
     */
    public final void applyImage(int src, int key) {
        SerialObject state = this.handle2.model;
        byte[] data = (byte[]) state.getValue(src);
        ImageLoader loader = (ImageLoader) state.getValue(key);
        loader.applyData(loader.sprite, data);
    }

    /** Apply the background image. */
    public void loadBackground() {
        applyImage(getBgImageIndex(), 3);
    }

    /** Clear and hide the scroll text. */
    public void arrangeContents() {
        if (scroll != null) {
            PagedTextView view = scroll;
            view.dirty = false;
            for (int i = 0; i < view.visibleLines; i++) {
                // Only visible lines are blanked; lines beyond visibleLines keep their text.
                view.lines[i].setText(new NullTermString(""), true);
            }
            this.scroll.setVisible(false);
        }
        super.arrangeContents();
    }

    /** Dismiss this menu screen. */
    public void dismiss() {
        stopMusic();
        super.dismiss();
    }

    /** Stop playing the current music. */
    public void stopMusic() {
        // Effect channel 4 with -1 is the stop request used for music.
        RecordCache.getRootView().requestState((byte) 4, -1);
    }
}
