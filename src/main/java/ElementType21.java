/**
 * The pooled in-battle menu of kind 21. It has no key of its own: every item's action goes to the
 * owner, like the other battle pages it opens.
 */
public final class ElementType21 extends ScrollPage
{
    public ElementType21(int id)
    {
        super(id);
        // Started at construction, as LabelScreen does.
        startTimer(id, 0, 0);
    }

    public final int getKind()
    {
        // The kind the pool knows this panel by.
        return 21;
    }

    public final boolean hasExtraPanel()
    {
        return true;
    }

    public final boolean isVisible()
    {
        return true;
    }
}
