/**
 * Title screen shown at start between the entry screen and the main menu. Like the splash, it
 * closes itself after its countdown and the main menu below it is shown.
 */
public final class MenuScene extends TimedButton
{
    public MenuScene()
    {
        // Both numbers go to TimedButton unchanged, and all behaviour is inherited.
        super(5, 622611);
    }
}
