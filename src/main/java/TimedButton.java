/**
 * Shows its bars when attached and counts down 3000 from the per-tick delta. When the count
 * reaches zero it stops updates and passes -87 to isFeatureUnlocked.
 */
public class TimedButton extends Listener
{
    private int timeLeft = 3000;

    public TimedButton(int column, int resourceId)
    {
        super(column, resourceId);
        flags |= 1;
    }

    public void onAttach()
    {
        // The countdown starts only while time is left, so a second attach after expiry does not
        // restart it.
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

    public final void onTick(int time, int delta)
    {
        // Countdown timer
        timeLeft -= delta;
        if(timeLeft <= 0)
        {
            stopUpdates();
            isFeatureUnlocked(-87);
        }
    }

    public final boolean isRepeatable(int action)
    {
        return super.isRepeatable(action);
    }
}
