/**
 * Builds a popup list from the entries held by `GameMain.animationPlayer`, giving each entry a
 * label and a status icon. The icon depends on whether the root view marks the entry's key active,
 * on the dialog menu's value for that key, and on the entry's `loaded` flag. On key 17, the entry
 * under the popup's last index is stored, its key is mapped to a feature number, and the result of
 * `isFeatureUnlocked` is returned. `bindChildren` must run before `onAttach`, which reads
 * `entries`.
 */
public abstract class ScriptedScreen extends ContentScreen
{
    private short pendingIndex;
    private SortedList entries;
    
    public ScriptedScreen() {
        super(12, 720918);
    }
    
    public final void bindChildren() {
        super.bindChildren();
        this.entries = ((GameMain)GameGlobals.state.camera).animationPlayer;
    }
    
    public void onAttach() {
        super.onAttach();
        this.rightBar.applyState(0, -84);
        final SortedList entries = this.entries;
        final int size = entries.items.size();
        final PopupLayer popup = (PopupLayer)this.content;
        popup.parentScreen = this;
        popup.menuList.setCount(size);
        popup.setParent(this.root);
        popup.setTitle(RecordCache.getText(1015839, 9));
        for (int i = 0; i < size; ++i) {
            final ConfigEntry entry = (ConfigEntry)entries.items.elementAt(i);
            final NullTermString label = entry.name;
            // Icons are chosen in order: an active key gives 0, value 4 gives 1, value 2 gives 2
            // and a loaded entry gives 4. Otherwise the tile has no frame.
            int icon = -1;
            final int key = entry.key;
            final short value = ((GameMain)GameGlobals.state.camera).dialogMenu.keys.getShort(key);
            if (RecordCache.getRootView().isActive(key)) {
                icon = 0;
            }
            else if (value == 4) {
                icon = 1;
            }
            else if (value == 2) {
                icon = 2;
            }
            else if (entry.loaded) {
                icon = 4;
            }
            final Cannon item = ((PopupLayer)this.content).createItem(label, 17);
            final AnimatedTile tile = new AnimatedTile();
            if (icon != -1) {
                // The frames are taken from the resolved resource and the handle is released at
                // once; the tile keeps the frames.
                final ResourceSlot load = RecordCache.getResources().resolveNode(491535, (short)11, 0);
                final SpriteFrames frames = (SpriteFrames)load.model.getValue(0);
                RecordCache.releaseHandle(load);
                tile.frame = frames;
                tile.setFrame(tile.frameIndex);
                tile.setFrame(icon);
            }
            tile.setParent(item);
            // Counts the items built for this screen; onDispose resets it to 0.
            ++this.pendingIndex;
        }
        this.content.onEnter();
    }
    
    public final void onDispose() {
        this.pendingIndex = 0;
        this.entries = null;
        super.onDispose();
    }
    
    public final boolean handleKeyEvent(final int key) {
        if (key != 17) {
            return super.handleKeyEvent(key);
        }
        // The popup's lastIndex is used directly as a position in entries, so the popup rows must
        // follow the entries order.
        final ConfigEntry configEntry = (ConfigEntry)this.entries.items.elementAt(((PopupLayer)this.content).lastIndex);
        if (configEntry == null) {
            return super.handleKeyEvent(key);
        }
        this.entries.lastIndex = configEntry.key;
        // This cast throws unless the instance is a FollowUpScreen.
        final ScriptedScreen screen = (FollowUpScreen)this;
        // The entry is looked up again by the key just stored, through indexOfId.
        final ConfigEntry selected = (ConfigEntry)screen.entries.items.elementAt(screen.entries.indexOfId(screen.entries.lastIndex));
        int feature;
        // An entry that is not loaded maps to 40, key 3 to 42, key 5 to 41, and anything else to
        // 0.
        if (!selected.loaded) {
            feature = 40;
        }
        else if (selected.key == 3) {
            feature = 42;
        }
        else if (selected.key == 5) {
            feature = 41;
        }
        else {
            feature = 0;
        }
        return this.isFeatureUnlocked(feature);
    }
    
    public final GameScreen createContent() {
        return new PopupLayer();
    }
}
