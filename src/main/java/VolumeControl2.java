/**
 * Volume state registered as GameGlobals.state.inventory, with one AudioPlayerController. setLevel
 * clamps the level, mirrors it into savedLevel and pushes it to the controller. release stops the
 * controller under RecordCache's lock and decrements the current thread's score slot.
 */
public final class VolumeControl2
{
    public AudioPlayerController steps[];
    public LevelTable levels;
    public short level;
    public short savedLevel;
    public boolean muted;

    public VolumeControl2()
    {
        steps = null;
        level = 255;
        levels = new LevelTable();
        savedLevel = level;

        GameGlobals.state.inventory = this;

        // A single playback host
        AudioPlayerController hosts[] = new AudioPlayerController[1];
        for(int i = 0; i <= 0; i++)
        {
            hosts[0] = new AudioPlayerController();
        }
        steps = hosts;
    }

    // Stops the playback host and decrements this thread's entry in GameGlobals.scores
    public final void release()
    {
        RecordCache.acquireLock();

        for(int i = 0; i <= 0; i++)
        {
            steps[0].stop();
        }

        GameGlobals.scores[RecordCache.threadSlot(Thread.currentThread())]--;
    }

    public final void setLevel(short newLevel)
    {
        // Clamp to [0, 255]
        if(newLevel > 255)
        {
            newLevel = 255;
        }
        if(newLevel < 0)
        {
            newLevel = 0;
        }

        level = newLevel;
        savedLevel = level;

        // Propagate to the playback host
        for(int i = 0; i <= 0; i++)
        {
            steps[0].applyVolume();
        }
    }
}
