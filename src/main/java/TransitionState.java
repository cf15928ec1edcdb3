/**
 * Records the current phase and returns the previous one, starting at 4. Each phase sets main game
 * slots: 5 zeroes slots 13 and 14, 2 and 3 leave them alone, 0 resets slots 18 to 26, and any
 * other phase assigns 13, 14 and 7.
 */
public final class TransitionState
{
    public int current = 4;

    public final int setTransition(int phase)
    {
        int prev = current;
        current = phase;
        GameMain main = (GameMain)GameGlobals.state.camera;
        if(phase == 5)
        {
            main.assignSlot(13, 0);
            main.assignSlot(14, 0);
        }
        else if(phase == 2 || phase == 3)
        {
            // Slots stay as they are
        }
        else if(phase == 0)
        {
            // Reset slots 18 to 26
            for(int i = 18; i <= 26; i++)
            {
                // Each slot is set to 0 and then to its own index, so slot 20 ends at 20.
                main.assignSlot(i, 0);
                main.assignSlot(i, i);
            }
        }
        else
        {
            main.assignSlot(13, 5);
            main.assignSlot(14, 6);
            main.assignSlot(7, 0);
        }
        return prev;
    }
}
