/*
 * Runs a set of child hooks, each within its own time window. Every child slot has a start and a
 * duration. tickChildren passes a tick only to children whose window overlaps the tick's interval,
 * giving each a time relative to its window start and a delta cut to the window. The number of
 * slots is fixed by the constructor or by readState; addItem fills slots and removeChild empties
 * them. With an empty bounds array, ticks go to the parent class's handling.
 */
import java.util.Vector;

public final class SpanList extends AnimationTrack
{
    // Start and duration for each child; a duration of 32767 means open-ended.
    private short[] rangeBounds = null;

    public SpanList()
    {
        rangeBounds = new short[2];
        children.setSize(1);
    }

    public final void addChild(EventHook hook) { }

    /**
     * Matches by identity and only nulls the slot, so the slot count and its bounds pair stay in
     * place for addItem to reuse.
     */
    public final void removeChild(EventHook hook)
    {
        Vector children = this.children;
        for (int i = 0; i < children.size(); ++i)
            if ((EventHook)children.elementAt(i) == hook) children.setElementAt(null, i);   
    }

    /**
     * Puts the hook in the first empty slot with start 0. The slot must already exist, since
     * children has a fixed size set by the constructor or readState.
     */
    public final void addItem(EventHook hook, int duration)
    {
        Vector children = this.children;
        int i = 0;
        while (i < children.size() && (EventHook)children.elementAt(i) != null) ++i;
        children.setElementAt(hook, i);
        rangeBounds[i << 1] = 0;
        rangeBounds[(i << 1) + 1] = (short) duration;
    }

    public final void readState(SerialObject in)
    {
        super.readState(in);
        // Reads a count followed by that many shorts, taken as start/duration pairs.
        short n = in.readShort();
        short[] bounds = new short[n];
        for (int i = 0; i < n; i++)
            bounds[i] = in.readShort();

        rangeBounds = bounds;
        children.setSize(n / 2);
    }
    
    public final void compact() { }

    public final void tickChildren(int time, int delta)
    {
        if (rangeBounds.length == 0)
        {
            super.tickChildren(time, delta);
            return;
        }
        
        EventHook hook;
        for (int i = 0; i < children.size(); i++)
        {
            if ((hook = (EventHook) children.elementAt(i)) != null)
            {
                short relativeStart = rangeBounds[i << 1];
                short duration;
                int endBound;
                if ((duration = rangeBounds[(i << 1) + 1]) != 32767)
                {
                    // The end is the start plus the duration, truncated to a short below.
                    endBound = relativeStart + duration;
                }
                else
                {
                    endBound = 32767;
                }
                short relativeEnd = (short) endBound;
                int previous = time - delta;
                int current = time;
                
                // Any overlap between the tick interval [previous, time] and the window counts, so
                // a tick that crosses the start or the end still reaches the child once.
                boolean rangeIntervalsIntersect = (time >= relativeStart && (previous <= relativeEnd || relativeEnd == 32767))
                        || (previous >= relativeStart && (time <= relativeEnd || relativeEnd == 32767));
                
                if (rangeIntervalsIntersect)
                {
                    if (relativeStart > previous)
                    {
                        previous = relativeStart;
                    }
                    if (relativeEnd != 32767 && relativeEnd < time)
                    {
                        current = relativeEnd;
                    }
                    // For example, with start 100, duration 50, time 160 and delta 20: previous is
                    // 140, the end is 150 and current is clamped to 150, giving onTick(50, 10).
                    hook.onTick(current - relativeStart, current - previous);
                }
            }
        }
    }
}
