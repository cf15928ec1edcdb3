import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start builds the global state, the screen surface and the canvas, then
 * the game thread (run) builds GameMain and loops: posted events, ticks, deferred loads and
 * repaints. GameLoop watches the passes and calls pauseGame/resumeGame after a long gap.
 */
public class GameMidlet extends MIDlet implements Runnable {
    public Thread thread;
    public boolean destroyed;
    public boolean paused;
    // The earliest moment of a suspension, or -1; the loop leaves that gap out of the game time.
    public long pauseTime = -1L;
    public boolean repaintRequested;

    private boolean started;
    // Posted events, three shorts each (type, a, b); filled by the canvas, drained by run.
    private short[] events = new short[3 * 64];
    private int eventCount;

    public GameMidlet() {
    }

    public void startApp() {
        // A later startApp, after a pause, resumes instead of building everything again.
        if (started) {
            resumeGame();
            return;
        }
        started = true;
        GameGlobals.midlet = GameGlobals.midletHost = this;
        GameGlobals.state = new GameState();
        // The surface must stand before the canvas and before Hotbar reads its bounds.
        GameGlobals.loader = new ClipRenderer(new int[]{240, 400, 0});
        GameGlobals.display = new GameCanvas();
        GameGlobals.state.hud = new Notifier();
        thread = new Thread(this);
        thread.start();
        // A second thread, GameLoop, watches the passes of this one.
        new Thread(new GameLoop(this)).start();
    }

    public void pauseApp() {
        pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        synchronized (GameGlobals.obj) {
            RecordCache.acquireLock();
            destroyed = true;
            // quitApp's save and audio release, without its notifyDestroyed.
            if (GameGlobals.session != null) {
                GameGlobals.session.onTick();
            }
            GameGlobals.getMenu().release();
            GameGlobals.scores[RecordCache.threadSlot(Thread.currentThread())]--;
        }
    }

    /**
     * Queues one event; a full queue drops it.
     */
    public final void postEvent(short type, short a, short b) {
        synchronized (events) {
            // Each event takes three shorts, so a full queue drops whole events, never part of
            // one; it holds 64.
            if (eventCount + 3 <= events.length) {
                events[eventCount++] = type;
                events[eventCount++] = a;
                events[eventCount++] = b;
            }
        }
    }

    /**
     * The canvas was hidden: the top screen stops, sound stops, and the hidden time does not count.
     */
    public final void onStop() {
        synchronized (GameGlobals.obj) {
            RecordCache.acquireLock();
            // Only the earliest stop counts, so a second stop before a pass does not shorten the
            // excluded gap.
            if (pauseTime == -1L) {
                pauseTime = System.currentTimeMillis();
            }
            if (GameGlobals.state.camera != null) {
                GameGlobals.state.camera.onStop();
                GameGlobals.state.hud.clear();
            }
            GameGlobals.getMenu().release();
            GameGlobals.scores[RecordCache.threadSlot(Thread.currentThread())]--;
        }
    }

    /**
     * The canvas is shown again: the top screen shows again and the game thread goes on.
     */
    public final void onResume() {
        synchronized (GameGlobals.obj) {
            RecordCache.acquireLock();
            paused = false;
            if (GameGlobals.state.camera != null) {
                GameGlobals.state.camera.onPause();
            }
            GameGlobals.scores[RecordCache.threadSlot(Thread.currentThread())]--;
        }
    }

    public final void pauseGame() {
        onStop();
        paused = true;
    }

    public final void resumeGame() {
        onResume();
        // Event 7 makes the next pass repaint even when nothing else asks for it.
        postEvent((short) 7, (short) 0, (short) 0);
    }

    public void run() {
        synchronized (GameGlobals.obj) {
            new GameMain();
            GameGlobals.session = GameGlobals.hotbar = GameGlobals.state.camera;
        }
        Display.getDisplay(this).setCurrent(GameGlobals.display);
        // Events are copied out and the queue lock let go, so the canvas can post while they are
        // handled.
        short[] taken = new short[events.length];
        while (!destroyed) {
            long start = System.currentTimeMillis();
            int count;
            synchronized (events) {
                count = eventCount;
                System.arraycopy(events, 0, taken, 0, count);
                eventCount = 0;
            }
            synchronized (GameGlobals.obj) {
                RecordCache.acquireLock();
                Hotbar camera = GameGlobals.state.camera;
                // Stops handling events as soon as the app is destroyed.
                for (int i = 0; i < count && !destroyed; i += 3) {
                    onEvent(camera, taken[i], taken[i + 1], taken[i + 2]);
                }
                if (!paused && !destroyed) {
                    onTick(camera);
                }
                GameGlobals.scores[RecordCache.threadSlot(Thread.currentThread())]--;
            }
            Sprite2 surface = GameGlobals.loader;
            // Repaints only while the game runs, regions are dirty, or a repaint was asked for.
            if (!destroyed && (GameGlobals.running || surface.regionCount > 0 || repaintRequested)) {
                GameGlobals.display.repaint();
                GameGlobals.display.serviceRepaints();
            }
            // Aims at 30 ms a pass: a pass of 12 ms sleeps 18; a pass over 30 ms still sleeps 1
            // ms.
            long wait = 30 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Keys go through keyCodeToAction to Hotbar.setSlot (true on release), pressed digits also to
     * the hidden key sequences (GameGlobals.matchSequence); pointer events go to
     * the widget under the press, through the Notifier; 7 asks for a full repaint.
     */
    private void onEvent(Hotbar camera, short type, short a, short b) {
        Notifier hud = GameGlobals.state.hud;
        switch (type) {
        case 1:
        case 2:
            // The key code comes back from two shorts, a the high half and b the low half; the
            // mask stops b's sign from spreading into the high half.
            int action = GameGlobals.keyCodeToAction((a << 16) | (b & 0xFFFF));
            if (type == 1) GameGlobals.matchSequence(action);
            camera.setSlot(action, type == 2);
            break;
        case 7:
            repaintRequested = true;
            break;
        case 9:
            // The widget under the press gets the moves and the release too, even when the pointer
            // leaves it; the release clears it.
            hud.slots[0] = camera.findAt(a, b);
            hud.dispatch(hud.slots[0], (byte) -117, RecordCache.packPoint(a, b), (byte) 0);
            break;
        case 10:
            hud.dispatch(hud.slots[0], (byte) -116, RecordCache.packPoint(a, b), (byte) 0);
            break;
        case 11:
            hud.dispatch(hud.slots[0], (byte) -118, RecordCache.packPoint(a, b), (byte) 0);
            hud.slots[0] = null;
            break;
        }
    }

    /**
     * One pass of game time: the registered hooks tick by the time since the last pass (less any
     * suspension), then the records waiting on state.deferredNodes load, oldest first, children
     * before their parents as NodeCache queued them.
     */
    private void onTick(Hotbar camera) {
        long now = System.currentTimeMillis();
        long[] times = camera.timestamps;
        long until = now;
        // After a suspension the step runs only to pauseTime: last pass at 1000, stop at 1500, now
        // 9000 gives delta 500.
        if (pauseTime != -1L) {
            until = pauseTime;
            pauseTime = -1L;
        }
        int delta = (int) (until - times[0]);
        // A clock that went back gives a zero step.
        if (delta < 0) {
            delta = 0;
        }
        // Set to now, so the next step is measured from this pass.
        times[0] = now;
        // times[1] is the game time, which leaves suspensions out.
        times[1] += delta;
        camera.queue.onTick((int) times[1], delta);

        java.util.Vector deferred = GameGlobals.state.deferredNodes;
        // Loads stop after 100 ms; the rest wait for the next pass. At least one loads per pass
        // while any are waiting.
        while (deferred.size() > 0 && System.currentTimeMillis() - now < 100) {
            SerialObject model = (SerialObject) deferred.elementAt(0);
            deferred.removeElementAt(0);
            // A record loaded elsewhere in the meantime is only dropped.
            if (!model.isLoaded()) {
                model.load();
            }
        }
    }
}
