/**
 * Page that always reports itself visible with an extra panel, starts its timer on construction,
 * and handles key -22 itself while passing every other key to ScrollPage.
 */
public final class ScaledSprite extends ScrollPage
{
    @Override
    public final boolean isVisible()
    {
        return true;
    }


    @Override
    public final boolean hasExtraPanel()
    {
        return true;
    }


    public ScaledSprite(final int id)
    {
        super(id);
        startTimer(id, 0, 0);
    }


    @Override
    public final int getKind()
    {
        return 24;
    }


    @Override
    public final boolean handleKey(final int keyCode)
    {
        boolean consumed = false;
        if ( keyCode == -22 )
        {
            selectedIndex = keyCode;
            arrangeContents();
            state2 = 3;
            consumed = true;
        }

        // The superclass never sees -22 once it is consumed here.
        return consumed || super.handleKey(keyCode);
    }
}
