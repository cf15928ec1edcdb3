/**
 * Loop that detects long gaps between ticks and then pauses and resumes the MIDlet.
 */
public final class GameLoop implements Runnable {
    /**
     * Owner whose destroyed flag ends the loop, and whose pause time and pause and resume calls
     * are driven from here.
     */
    private GameMidlet midlet;
    private int lastTime;

    public GameLoop( GameMidlet midlet )
    {
        this.midlet = midlet;
    }

    public GameLoop() {
        this.midlet = new GameMidlet();
    }

    public final void run()
    {
        try {
            // Truncating to int does no harm here because only differences are used: int
            // subtraction wraps, so a gap stays correct while it is under about 24 days.
            this.lastTime = (int) System.currentTimeMillis();

            while ( !this.midlet.destroyed )
            {
                int currTime = (int) System.currentTimeMillis();
                int time = currTime - this.lastTime;
                RecordCache.acquireLock();
                int[] counters = GameGlobals.scores;
                int slot = RecordCache.threadSlot( Thread.currentThread() );
                counters[slot]--;

                // Example: with lastTime 1000, currTime 5000 and a capacity of 2000, the gap of
                // 4000 stores pauseTime 1000 if none is set, then pauses and resumes.
                if ( time > GameGlobals.capacity )
                {
                    if ( this.midlet.pauseTime == -1L )
                    {
                        this.midlet.pauseTime = this.lastTime;
                    }


                    this.midlet.pauseGame();
                    this.midlet.resumeGame();
                }

                this.lastTime = currTime;

                Thread.sleep( 100L );
            }
        }
        catch ( InterruptedException ignored )
        {
        }
    }
}
