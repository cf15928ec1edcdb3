/**
 * Menu screen of kind 30 that commits itself when its selected key arrives while state2 is 2. A
 * swipe end sends the same key. On reset it brings the parent menu to the front and reports the
 * selection to it. The header is built only while active.
 */
public final class MenuScreen2 extends MenuScreen4
{
    public int selectedIndex = 0;
    public Listener parentMenu;
    public boolean active;

    public MenuScreen2()
    {
        super(425997);
        startTimer(425997, 0, 0);
    }

    public final int getKind()
    {
        return 30;
    }

    public final boolean handleKey(int code)
    {
        boolean handled = false;

        // While open, the selected key commits the screen
        if(state2 == 2)
        {
            // Commit runs arrangeContents and then sets state2 to 3; other keys go to the base
            // screen.
            if(code == selectedIndex)
            {
                arrangeContents();
                state2 = 3;
                handled = true;
            }
        }

        return handled || super.handleKey(code);
    }

    public final boolean canSwipe()
    {
        // No swiping while the parent menu is in column 24, 7 or 20
        if(parentMenu.column == 24 || parentMenu.column == 7 || parentMenu.column == 20)
        {
            return false;
        }

        return true;
    }

    public final void onSwipeEnd()
    {
        handleKey(selectedIndex);
    }

    public final void layoutAll()
    {
        super.layoutAll();

        RecordCache.bindPanel(panel, null);

        updateLayout();
    }

    public final void resetState()
    {
        Listener m = parentMenu;
        m.moveToFront();
        super.resetState();

        // Requires parentMenu to be set. Its reference is read before the base reset and cleared
        // afterwards.
        m.isFeatureUnlocked(selectedIndex);

        parentMenu = null;
    }

    public final void buildHeader()
    {
        if(active)
        {
            super.buildHeader();
        }
    }

    public final short getTopMargin()
    {
        // Include the header height while active
        short margin = 15;
        if(active)
        {
            // Example: while active with a 20-high header, the margin is 35; otherwise it is 15.
            margin += header.height;
        }
        return margin;
    }
}
