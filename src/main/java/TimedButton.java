public class TimedButton extends Listener
{
    /**
     * Countdown in milliseconds; it is never reset, so a second attach after expiry starts no
     * updates.
     */
    private int timeLeft = 3000;

    public TimedButton(int x, int y)
    {
        super(x, y);
        flags |= 1;
    }

    public void onAttach()
    {
        super.onAttach();
        // Start countdown timer when attached
        if(timeLeft > 0)
        {
            startUpdates();
        }
        root.setVisible(true);

        rightBar.applyState(-1, 0);
        leftBar.applyState(-1, 0);
    }

    public final void onTick(int i, int j)
    {
        // Countdown timer
        timeLeft -= j;
        if(timeLeft <= 0)
        {
            stopUpdates();
            isFeatureUnlocked(-87);
        }
    }

    public final boolean isRepeatable(int i)
    {
        return super.isRepeatable(i);
    }
}
