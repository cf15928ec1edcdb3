/**
 * Options panel that stacks up to four rows. Each row is either a value selector stepped with left
 * and right arrows or a caption with an animated icon. createRow appends rows in call order, and
 * layoutAll loads the current values from the game's menu and input state. Key, held-code and
 * widget events move focusIndex or step a selection, then layoutRows redraws and applySettings
 * writes each change back to the game state at once. Closing stores a code in selectedValue and
 * sets state2 to 3, after which onTick hides the panel and resetState hands the code to the owner.
 */
public abstract class AbstractOptionMenu extends GameScreen
{
    /**
     * Parent of the row widgets; its child count is both the number of rows created so far and the
     * row index the next createRow fills.
     */
    public Sprite container;
    /**
     * Row widgets by row index, in the same order as the container's children.
     */
    private Cannon[] rows;
    /**
     * Number of options per value row, by row index; selections are clamped to this count minus
     * one.
     */
    private int[] rowCounts;
    /**
     * Indexed by row type, not row index: slot 0 is the on/off toggle, 1 the start level and 2 the
     * step level, as loaded in layoutAll.
     */
    private int[] selections;
    /**
     * Option texts by row index and option position, at most three per row.
     */
    private NullTermString[][] labels;
    /**
     * Row index that has focus; that row gets the focused background and the focused font in
     * layoutRows.
     */
    private int focusIndex;
    /**
     * Last values written to the game state; applySettings compares the selections against these
     * three and writes only what changed.
     */
    private int savedToggle;
    private int savedLevelA;
    private int savedLevelB;
    /**
     * Closing code passed to the owner in resetState.
     */
    private int selectedValue;
    /**
     * Set by applySettings when the toggle is switched on, so that resetState clears the display
     * once.
     */
    private boolean needsRefresh;
    /**
     * Type each row was created with, or -1 for an unused slot; it picks the row's selections
     * slot.
     */
    private int[] rowTypes;
    // 0 = value selector with arrows, 1 = caption with sprite, 2 = single entry
    private int[] rowStates;
    public ShapeBuffer listener;

    public AbstractOptionMenu(int screenId)
    {
        super(screenId);
        // The rows are built and laid out to the panel width before the panel first opens.
        frameList.setSize(getWidth(), (short)0);
        container = new Sprite();
        rows = new Cannon[4];
        rowCounts = new int[4];
        selections = new int[4];
        rowTypes = new int[4];
        rowStates = new int[4];

        labels = new NullTermString[4][];
        // Every per-row array has four slots, so at most four rows can be created.
        for (int row = 0; row < 4; row++)
        {
            labels[row] = new NullTermString[3];
            for (int col = 0; col < 3; col++)
            {
                labels[row][col] = new NullTermString('\0');
            }
        }

        needsRefresh = false;

        for (int row = 0; row < 4; row++)
        {
            rows[row] = null;
            rowCounts[row] = 0;
            selections[row] = 0;
            for (int col = 0; col < 3; col++)
            {
                // Each label starts empty, so layoutRows can show any option slot even before it
                // is filled.
                labels[row][col].append(new NullTermString(""));
            }
            // -1 marks the slot as holding no row yet.
            rowTypes[row] = -1;
            rowStates[row] = -1;
        }
    }

    public final void onTick(int event, int value)
    {
        super.onTick(event, value);
        // State 3 is the closing state set by handleKeyUp and isKeyHeld; the visible check hides
        // the panel once instead of on every tick.
        if (state2 == 3)
        {
            if (container.visible)
            {
                container.setVisible(false);
                background.setVisible(false);
            }
        }
    }

    public final void resetState()
    {
        super.resetState();
        // The owner (set by the screen that shows this menu) gets the closing code; it must be
        // set before resetState runs, because it is called without a null check.
        owner.isFeatureUnlocked(selectedValue);
        // The display is cleared once per switch-on of the toggle, then the flag is reset.
        if (needsRefresh)
        {
            ((GameMain)GameGlobals.state.camera).menuState.clearDisplay();
            needsRefresh = false;
        }
    }

    public final void onExit()
    {
        // Rows are detached from their parent before the arrays are dropped; afterwards the
        // per-row arrays are null, so the key and layout methods, which index them, must not run
        // again.
        if (rows != null)
        {
            for (int index = 0; index < 4; index++)
            {
                if (rows[index] != null)
                {
                    rows[index].setParent(null);
                    rows[index] = null;
                }
            }
            rows = null;
        }
        selections = null;
        rowCounts = null;
        if (labels != null)
        {
            for (int index = 0; index < 4; index++)
            {
                labels[index] = null;
            }
            labels = null;
        }
        super.onExit();
    }

    public final boolean handleKey(int key)
    {
        boolean changed = false;
        int focus = focusIndex;
        int type = rowTypes[focus];
        // Key 1 moves focus up one row and stops at row 0, so focus 1 becomes 0.
        if (key == 1 && focus != 0)
        {
            changed = true;
            int prev = focus - 1;
            int next = 0;
            if (prev > 0)
            {
                next = prev;
            }
            focusIndex = next;
        }
        else if (key == 2 && focus != container.countChildren())
        {
            changed = true;
            int last = container.countChildren() - 1;
            int next = focus + 1;
            if (last < next)
            {
                next = last;
            }
            focusIndex = next;
        }
        else if (key == 3 && rowStates[focus] == 0
                 && selections[type] != 0)
        {
            ((Cannon)((Sprite)rows[focus].getChild(0))
             .getChild(0)).setSelected(true);
            changed = true;
        }
        else if (key == 4 && rowStates[focus] == 0
                 && selections[type]
                 != rowCounts[focus] - 1)
        {
            ((Cannon)((Sprite)rows[focus].getChild(0))
             .getChild(1)).setSelected(true);
            changed = true;
        }
        else if (key == 5 && type == 3)
        {
            ((AnimatedTile)rows[focus].getChild(3)).setFrame(1);
            changed = true;
        }
        // Any handled key re-lays out the rows so focus and arrow visibility follow, then pushes
        // any changed selection to the game state.
        if (changed)
        {
            layoutRows();
            applySettings();
        }
        return changed;
    }

    public final boolean handleKeyUp(int key)
    {
        boolean handled = false;
        // Releasing any key clears every pressed look: both arrows on value rows and the icon
        // frame on the icon row.
        for (int row = 0; row < container.countChildren(); row++)
        {
            if (rowStates[row] == 0)
            {
                Sprite arrows = (Sprite)rows[row].getChild(0);
                ((Cannon)arrows.getChild(0))
                    .setSelected(false);
                ((Cannon)arrows.getChild(1))
                    .setSelected(false);
            }
            else
            {
                if (rowTypes[row] == 3)
                {
                    ((AnimatedTile)rows[row].getChild(3)).setFrame(0);
                }
            }
        }
        // Releasing key 5 on a caption or single-entry row closes the menu, taking the focused
        // row's power as the closing code.
        if (key == 5
                && (rowStates[focusIndex] == 2
                    || rowStates[focusIndex] == 1))
        {
            selectedValue =
                ((Cannon)container
                 .getChild(focusIndex)).power;
            arrangeContents();
            state2 = 3;
            handled = true;
        }
        return handled;
    }

    public final boolean isKeyHeld(int code)
    {
        boolean handled = false;

        // Held codes are handled only while state2 is 2; otherwise they go straight to the
        // superclass.
        if (state2 == 2)
        {
            // codes from 65 upward come in pairs per row: even offset steps down, odd offset steps up
            if (code >= 65)
            {
                // Example: code 68 gives offset 3, so row 1, and the odd offset steps up; code 65
                // gives row 0 stepping down.
                int row = (code - 65) / 2;
                boolean decrement = (code - 65) % 2 == 0;
                // Codes for rows that are not value selectors are ignored; only value rows take
                // focus here.
                if (rowStates[row] == 0)
                {
                    focusIndex = row;
                    int focus = focusIndex;
                    int type = rowTypes[focus];
                    if (decrement)
                    {
                        // Stepping down clamps at 0, so selection 0 stays 0.
                        int lowered =
                            selections[type]
                            - 1;
                        int clamped = 0;
                        if (lowered > 0)
                        {
                            clamped = lowered;
                        }
                        selections[type]
                        = clamped;
                    }
                    else
                    {
                        // Stepping up clamps at rowCounts minus one: with three options, selection
                        // 2 stays 2.
                        int last = rowCounts[focus] - 1;
                        int next = selections[type] + 1;
                        if (last < next)
                        {
                            next = last;
                        }
                        selections[type] = next;
                    }
                    layoutRows();
                    applySettings();
                }
            }

            // A code equal to the subclass's getMinHeight closes the menu and becomes the closing
            // value itself; this check runs even after a step code.
            if (code == getMinHeight())
            {
                selectedValue = code;
                arrangeContents();
                state2 = 3;
                handled = true;
            }
        }

        return handled || super.isKeyHeld(code);
    }

    public final boolean handleEvent(Widget source, int action, int extra)
    {
        boolean handled = false;
        // Action 3 from a row widget moves focus to that row; action 3 counts as handled even when
        // the source matches no row.
        if (action == 3)
        {
            for (int index = 0; index < container.countChildren(); index++)
            {
                if (source == container.getChild(index))
                {
                    focusIndex = index;
                    layoutRows();
                    applySettings();
                }
            }
            handled = true;
        }

        return handled || super.handleEvent(source, action, extra);
    }

    public final boolean isVisible()
    {
        return true;
    }

    public final void createRow(int type)
    {
        // The type is recorded at the next free index before the row is built, so the new row's
        // index equals the container's child count at this call; addRow reads the same count
        // before attaching the row.
        rowTypes[container.countChildren()] = type;

        switch (type)
        {
            // Two-option row for selections slot 0; option order matters because selection 1 means
            // enabled in layoutAll and applySettings.
            case 0:
            {
                NullTermString[] options = RecordCache.newStrings(2);
                options[0].append(RecordCache.getText(983070, 3));
                options[1].append(RecordCache.getText(983070, 2));
                addRow(RecordCache.getText(983070, 4), options, 2);
            }
            return;

            // Three-option row; it is created with type 1, so it reads and writes selections slot
            // 1.
            case 1:
            {
                NullTermString[] options = RecordCache.newStrings(3);
                options[0].append(RecordCache.getText(1015839, 17));
                options[1].append(RecordCache.getText(1015839, 19));
                options[2].append(RecordCache.getText(1015839, 18));
                addRow(RecordCache.getText(1015839, 16), options, 3);
            }
            return;

            // Three-option row; it is created with type 2, so it reads and writes selections slot
            // 2.
            case 2:
            {
                NullTermString[] options = RecordCache.newStrings(3);
                options[0].append(RecordCache.getText(983070, 7));
                options[1].append(RecordCache.getText(983070, 8));
                options[2].append(RecordCache.getText(983070, 9));
                addRow(RecordCache.getText(983070, 6), options, 3);
            }
            return;

            // The icon row is built here rather than in addRow; its child order is normal
            // background, focused background, caption, then icon at child 3, which layoutRows and
            // handleKey read by index.
            case 3:
            {
                ResourceSlot handle = RecordCache.getResources().resolveNode(425997, (short)11, 0);
                SerialObject model = handle.model;
                AnimatedTile icon = new AnimatedTile();
                icon.frame = (SpriteFrames)model.getValue(26);
                icon.setFrame(icon.frameIndex);
                // The icon starts on frame 0, the released look.
                icon.setFrame(0);
                // The resource handle is released once the icon's frames have been taken from it.
                RecordCache.releaseHandle(handle);
                NullTermString caption = RecordCache.getText(1015839, 23);
                short index = container.countChildren();
                rowStates[index] = 1;
                Cannon row = new Cannon();
                Widget highlight = new Sprite();
                highlight.setParent(row);
                new Sprite().setParent(row);
                TextLayout style = loadIcon(2);
                short textHeight = ((TileLookup)style.font).data[1];
                // Row height is the taller of the font height and the icon height plus 9; for
                // example, a 24-high icon with a 20-high font gives 33.
                short rowHeight = (short)(icon.height + 9);
                if (textHeight > rowHeight)
                {
                    rowHeight = textHeight;
                }
                short halfWidth = (short)(frameList.width / 2);
                RecordCache.createItem(new NullTermString(caption), style, row, false, (byte)0, halfWidth);
                GameGlobals.attachCell(row, icon, -46, 14);
                highlight.setPosition(icon.left, icon.top);
                highlight.setSize(icon.width, icon.height);
                row.setSize(frameList.width, rowHeight);
                row.setParent(container);
                rows[index] = row;
            }
            break;

            default:
                break;
        }
    }

    public final void layoutAll()
    {
        super.layoutAll();
        container.setParent(frameList);
        // Selections start from the game state and the saved copies match them, so applySettings
        // writes nothing until the player changes a value.
        selections[0] = ((GameMain)GameGlobals.state.camera).menuState.enabled ? 1 : 0;
        savedToggle = selections[0];
        selections[1] = ((GameMain)GameGlobals.state.camera).inputState.start;
        savedLevelA = selections[1];
        selections[2] = ((GameMain)GameGlobals.state.camera).inputState.step;
        savedLevelB = selections[2];

        layoutRows();
        // Rows stay hidden until beginSwipe shows them.
        container.setVisible(false);
        // The panel opens to the height of the rows.
        updateHeight(container.height);
    }

    public final void setHeight(short value)
    {
        super.setHeight(value);
        // Centres the frame list in the screen: a width of 240 with a 200-wide frame list gives x
        // 20.
        frameList.setPosition((short)((width - frameList.width) / 2), (short)((height - frameList.height) / 2));
    }

    public final void loadBackground()
    {
    }

    public final void loadFrame()
    {
    }

    public final void setTitle(NullTermString title)
    {
        // The title goes on the background label, upper-cased and wrapped at width 196, and stays
        // hidden until beginSwipe.
        WrappedText label = background;
        NullTermString text = new NullTermString(title);
        text.toUpperCase();
        RecordCache.setupItem(label, text, loadIcon(0), label.parent, true, (short)196);
        label.setPosition((short)15, (short)20);
        label.setVisible(false);
    }

    public void arrangeContents()
    {
        super.arrangeContents();
    }

    private void applySettings()
    {
        // Only differences are written. Switching the toggle on also presses key 0 on the menu
        // state and flags the refresh that resetState performs; switching it off only disables.
        if (savedToggle != selections[0])
        {
            savedToggle = selections[0];
            ((GameMain)GameGlobals.state.camera).menuState.setEnabled(savedToggle == 1);
            if (savedToggle == 1)
            {
                ((GameMain)GameGlobals.state.camera).menuState.pressKey(0);
                needsRefresh = true;
            }
        }
        if (savedLevelA != selections[1])
        {
            savedLevelA = selections[1];
            ((GameMain)GameGlobals.state.camera).inputState.start = savedLevelA;
        }
        if (savedLevelB != selections[2])
        {
            savedLevelB = selections[2];
            ((GameMain)GameGlobals.state.camera).inputState.step = savedLevelB;
        }
    }

    public final void beginSwipe()
    {
        super.beginSwipe();
        // Shows the rows and the title that layoutAll and setTitle left hidden.
        container.setVisible(true);
        background.setVisible(true);
    }

    public final SpriteFrames getHeaderItem()
    {
        return (SpriteFrames)handle2.model.getValue(4);
    }

    public final SpriteFrames getFrameItem()
    {
        return (SpriteFrames)handle2.model.getValue(5);
    }

    public abstract int getMinHeight();

    public final short getTopMargin()
    {
        // Rows start 7 pixels below the inherited margin; layoutRows places the container at this
        // y.
        return (short)(super.getTopMargin() + 7);
    }

    private void addRow(NullTermString caption, NullTermString[] options, int count)
    {
        // Child order is arrow strip, normal background, focused background, caption, then value;
        // layoutRows reads the children by these indexes.
        short index = container.countChildren();
        rowStates[index] = 0;
        Cannon row = new Cannon();
        for (int i = 0; i < count; i++)
        {
            labels[index][i].append(options[i]);
        }
        rowCounts[index] = count;
        int halfWidth = frameList.width / 2;
        Sprite arrows = new Sprite();
        GameGlobals.attachCell(row, arrows, 0, 14);
        arrows.setSize((short)halfWidth, (short)29);
        // The arrow ids depend on the row index; isKeyHeld decodes them.
        RecordCache.setupPanels(arrows, false, 9, 9, 65 + index * 2, 66 + index * 2);
        Widget highlight = new Sprite();
        highlight.setParent(row);
        new Sprite().setParent(row);
        TextLayout focusedStyle = GameGlobals.loadRowFont(1);
        TextLayout normalStyle = GameGlobals.loadRowFont(0);
        short focusedHeight = ((TileLookup)focusedStyle.font).data[1];
        short normalHeight = ((TileLookup)normalStyle.font).data[1];
        RecordCache.createItem(new NullTermString(caption), normalStyle, row, false, (byte)0, (short)halfWidth);
        // The value item first shows option 0; layoutRows replaces it with the text of the current
        // selection.
        Widget valueItem = RecordCache.createItem(new NullTermString(labels[index][0]), normalStyle, row, false, (byte)1, (short)halfWidth);
        short textHeight = normalHeight;
        if (focusedHeight > normalHeight)
        {
            textHeight = focusedHeight;
        }
        // Height is the larger of 29 and the taller font; font heights of 20 and 24 give 29.
        short rowHeight = 29;
        if (textHeight > 29)
        {
            rowHeight = textHeight;
        }
        highlight.setPosition(valueItem.left, valueItem.top);
        highlight.setSize(valueItem.width, valueItem.height);
        row.setSize(frameList.width, rowHeight);
        row.setParent(container);
        rows[index] = row;
    }

    private void layoutRows()
    {
        // Rows are stacked top to bottom with a 3-pixel gap, in a column 30 narrower than the
        // frame list, and the container sits at x 15.
        short topMargin = getTopMargin();
        int offsetY = 0;
        short rowWidth = (short)(frameList.width - 30);
        for (int index = 0; index < container.countChildren(); index++)
        {
            Cannon row = rows[index];
            int kind = rowStates[index];
            TextLayout normalStyle = GameGlobals.loadRowFont(0);
            short textHeight = ((TileLookup)normalStyle.font).data[1];
            short halfWidth = (short)(rowWidth / 2);
            short valueWidth = halfWidth;
            short rowHeight = 29;
            short valueX = halfWidth;
            int normalIndex = 0;
            Sprite arrows = null;
            // On value rows the arrow strip spans the full row width and is centred vertically in
            // 29 pixels.
            if (kind == 0)
            {
                normalIndex = 1;
                arrows = (Sprite)row.getChild(0);
                arrows.setSize(rowWidth, arrows.height);
                arrows.setPosition(arrows.left, (short)((29 - arrows.height) / 2));
            }
            int focusedIndex = normalIndex + 1;
            Sprite normalBack = (Sprite)row.getChild(normalIndex);
            // Exactly one of the two backgrounds is visible per row, depending on focus.
            normalBack.setVisible(focusIndex != index);
            int contentIndex = focusedIndex + 1;
            Sprite focusedBack = (Sprite)row.getChild(focusedIndex);
            focusedBack.setVisible(focusIndex == index);
            Widget activeBack = focusIndex == index ? focusedBack : normalBack;
            if (kind == 0)
            {
                Widget captionItem = (WrappedText)row.getChild(contentIndex++);
                captionItem.setSize(halfWidth, textHeight);
                captionItem.setPosition(captionItem.left, (short)((29 - textHeight) / 2));
                // The value area is inset 18 pixels on each side of the right half to leave room
                // for the arrows: rowWidth 170 gives half 85, a value width of 49 and x 103.
                valueWidth = (short)(halfWidth - 36);
                valueX = (short)(halfWidth + 18);
            }
            else if (kind == 1)
            {
                int iconIndex = contentIndex + 1;
                Widget captionItem = (WrappedText)row.getChild(contentIndex);
                contentIndex = iconIndex + 1;
                Widget iconItem = row.getChild(iconIndex);
                // The icon row grows to the icon height plus 9 when that exceeds 29.
                short iconHeight = (short)(iconItem.height + 9);
                if (29 < iconHeight)
                {
                    rowHeight = iconHeight;
                }
                captionItem.setSize(halfWidth, textHeight);
                captionItem.setPosition(captionItem.left, (short)((rowHeight - textHeight) / 2));
                iconItem.setPosition((short)(halfWidth + (halfWidth - iconItem.width) / 2), (short)((rowHeight - iconItem.height) / 2));
                // The backgrounds behind the icon are 30 pixels wider than the icon and centred in
                // the right half.
                valueWidth = (short)(30 + iconItem.width);
                valueX = (short)(halfWidth + (halfWidth - valueWidth) / 2);
            }
            else if (kind == 2)
            {
                // A single entry takes two thirds of the row width, centred, with an extra 6
                // pixels above it: rowWidth 170 gives width 113 at x 28.
                valueWidth = (short)((rowWidth << 1) / 3);
                valueX = (short)((rowWidth - valueWidth) / 2);
                offsetY += 6;
            }

            if (kind == 0 || kind == 2)
            {
                WrappedText valueLabel = (WrappedText)row.getChild(contentIndex);
                TextLayout valueStyle = normalStyle;
                if (focusIndex == index)
                {
                    valueStyle = GameGlobals.loadRowFont(1);
                }
                valueLabel.setFont(valueStyle);
                // Labels are indexed by row, but the chosen option comes from the selection of the
                // row's type.
                valueLabel.setText(new NullTermString(labels[index][selections[rowTypes[index]]]), true);
                valueLabel.setSize(valueWidth, (short)((TileLookup)valueStyle.font).data[1]);
                valueLabel.setPosition(valueX, (short)((rowHeight - valueLabel.height) / 2));
            }
            row.setSize(rowWidth, rowHeight);
            normalBack.setPosition(valueX, (short)0);
            normalBack.setSize(valueWidth, row.height);
            focusedBack.setPosition(valueX, (short)0);
            focusedBack.setSize(valueWidth, row.height);
            row.setPosition((short)0, (short)offsetY);
            // Two 29-high rows land at y 0 and 32 and leave offsetY at 64.
            offsetY += row.height + 3;
            // Backgrounds are tiled only on the first layout; later passes keep the tiles from
            // that first pass.
            if (normalBack.countChildren() == 0)
            {
                RecordCache.layoutGrid(normalBack, RecordCache.getBackgroundFrames(0), (short)0, (short)0, valueWidth, rowHeight);
            }
            if (focusedBack.countChildren() == 0)
            {
                RecordCache.layoutGrid(focusedBack, RecordCache.getBackgroundFrames(1), (short)0, (short)0, valueWidth, rowHeight);
            }
            int rowType = rowTypes[index];
            // Arrows hug the visible background on each side; the left one hides at the first
            // option and the right one at the last.
            if (arrows != null)
            {
                Widget leftArrow = arrows.getChild(0);
                leftArrow.setPosition((short)(activeBack.left - leftArrow.width), leftArrow.top);
                ((Cannon)arrows.getChild(0)).updateVisibility(selections[rowType] != 0);
                Widget rightArrow = arrows.getChild(1);
                rightArrow.setPosition((short)(activeBack.left + activeBack.width), rightArrow.top);
                ((Cannon)arrows.getChild(1)).updateVisibility(selections[rowType] != rowCounts[index] - 1);
            }
        }

        // The container height includes the trailing 3-pixel gap after the last row.
        container.setSize(rowWidth, (short)offsetY);
        container.setPosition((short)15, topMargin);
    }
}
