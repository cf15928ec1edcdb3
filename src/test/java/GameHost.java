import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, in this JVM, with record stores in memory, and
 * drives it the way GameCanvas does: posted key and pointer events.
 */
final class GameHost {

    static void start() {
        // The record stores are held in memory, so no save outlives the JVM.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                "src/main/resources/Program.jad", "GameMidlet"});
    }

    /** The screen on top once it is shown (state 5), or null. */
    static Listener shownScreen() {
        if (GameGlobals.state == null || !(GameGlobals.state.camera instanceof GameMain)) {
            return null;
        }
        InputController screens = ((GameMain) GameGlobals.state.camera).screenHolder;
        Listener screen = screens == null ? null : screens.sceneManager.activeScreen;
        // Only a screen in state 5 counts as shown. A screen that is still opening gives null.
        return screen != null && screen.state == 5 ? screen : null;
    }

    /** A shown Cannon under root whose action is power, or null. */
    static Cannon findItem(Widget root, int power) {
        // A hidden widget hides its whole subtree, including any Cannon in it.
        if (!root.visible) {
            return null;
        }
        if (root instanceof Cannon && ((Cannon) root).power == power) {
            return (Cannon) root;
        }
        if (root instanceof Sprite) {
            for (Widget child = ((Sprite) root).firstChild; child != null; child = child.below) {
                Cannon found = findItem(child, power);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits up to 5 s for a shown item of action power. */
    static Cannon waitForItem(int power) throws InterruptedException {
        Cannon item = null;
        // This polls 50 times, 100 ms apart, for 5 s in all.
        for (int i = 0; i < 50 && (item = findItem(GameGlobals.state.camera, power)) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue("no item " + power + " on " + shownScreen(), item != null);
        return item;
    }

    static void tap(Widget w) throws InterruptedException {
        // The centre is first found in w's own coordinates. Each parent then adds its left minus
        // its origin, for example 10 + 20/2 = 20, plus a parent at left 5 with origin 0, gives 25.
        int x = w.left + w.width / 2;
        int y = w.top + w.height / 2;
        for (Sprite p = w.parent; p != null; p = p.parent) {
            x += p.left - p.originX;
            y += p.top - p.originY;
        }
        // A pointer press (9) and a release (11) are posted with a pause between, as one tap. The
        // coordinates are cut to shorts.
        GameGlobals.midletHost.postEvent((short) 9, (short) x, (short) y);
        Thread.sleep(100);
        GameGlobals.midletHost.postEvent((short) 11, (short) x, (short) y);
        Thread.sleep(500);
    }

    static void tap(int power) throws InterruptedException {
        tap(waitForItem(power));
    }

    /** Presses and releases a key (MIDP key code). */
    static void key(int code) throws InterruptedException {
        // The key code is split into its high and low 16 bits. For example, -6 goes out as -1 and
        // -6.
        GameGlobals.midletHost.postEvent((short) 1, (short) (code >> 16), (short) code);
        Thread.sleep(150);
        GameGlobals.midletHost.postEvent((short) 2, (short) (code >> 16), (short) code);
        Thread.sleep(300);
    }

    /** Waits for the screen of the given class, answering "No" to the sound question on the way. */
    static Listener waitFor(Class<?> kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Listener screen = null;
        while (System.currentTimeMillis() < end && !kind.isInstance(screen = shownScreen())) {
            // The sound question (a MenuEntryScreen) is answered with its item -62 each time it
            // shows, so the wait can go on.
            Cannon no = screen instanceof MenuEntryScreen ? findItem(GameGlobals.state.camera, -62) : null;
            if (no != null) {
                tap(no);
            }
            Thread.sleep(300);
        }
        // On failure, the message names the screen that was on top instead.
        assertTrue(kind.getName() + " not shown, top screen: " + screen, kind.isInstance(screen));
        return screen;
    }

    /** The texts of the WrappedTexts drawn under w (shown, under shown parents, laid out), joined by '|'. */
    static String drawnText(Widget w) {
        if (!w.visible) {
            return "";
        }
        if (w instanceof WrappedText) {
            // A text of zero width or height has not been laid out and is left out. Each kept text
            // ends with '|'.
            return w.width > 0 && w.height > 0 ? RecordCache.toJavaString(((WrappedText) w).text) + "|" : "";
        }
        StringBuilder all = new StringBuilder();
        for (Widget c = w instanceof Sprite ? ((Sprite) w).firstChild : null; c != null; c = c.below) {
            all.append(drawnText(c));
        }
        return all.toString();
    }

    /**
     * The one row of a shown list drawn in its selected frame (RecordCache.layoutChild: child 1
     * shown, child 0 hidden), -1 if none, -2 if more than one.
     */
    static int focusedRow(SelectionList list) {
        int focused = -1;
        for (int i = 0; i < list.count; i++) {
            Cannon row = list.getItem(i);
            if (list.visible && row.visible && row.getChild(1).visible && row.getChild(1).width > 0
                    && !row.getChild(0).visible) {
                // A second focused row sets -2, and -2 then stays.
                focused = focused == -1 ? i : -2;
            }
        }
        return focused;
    }

    /** The shown Cannons of action power under w, in drawing order, added to out. */
    static void cannons(Widget w, int power, java.util.List<Cannon> out) {
        if (!w.visible) {
            return;
        }
        if (w instanceof Cannon && ((Cannon) w).power == power) {
            out.add((Cannon) w);
        }
        for (Widget c = w instanceof Sprite ? ((Sprite) w).firstChild : null; c != null; c = c.below) {
            cannons(c, power, out);
        }
    }

    /** Taps the n-th shown item of action power (from 0) until the screen of the given class is shown. */
    static void tapFor(int power, int n, Class<?> kind) throws InterruptedException {
        // This makes up to 5 tries, 2 s apart. A tap goes out only while a screen is shown and the
        // n-th item exists, and waitFor below fails if the screen never comes.
        for (int tries = 0; tries < 5 && !kind.isInstance(shownScreen()); tries++) {
            java.util.List<Cannon> items = new java.util.ArrayList<Cannon>();
            cannons(GameGlobals.state.camera, power, items);
            if (items.size() > n && shownScreen() != null) {
                tap(items.get(n));
            }
            Thread.sleep(2000);
        }
        waitFor(kind);
    }

    /** Starts a new game of the chapter, as the chapter list picks it (code -80), and waits for it. */
    static void newChapter(int chapter) throws InterruptedException {
        GameMain main = (GameMain) GameGlobals.state.camera;
        // lastIndex is set before -80 is handled, so the key starts the chosen chapter.
        main.animationPlayer.lastIndex = chapter;
        main.screenHolder.handleKey(-80);
        waitFor(BattleState.class);
    }
}
