import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * J4: chapter 2 played to its end keeps its result (native 37), says so when it completes chapters 1
 * and 2 (native 40, a message panel the pool gives back for the second time) and ends at the chapter
 * list (native 42); the player quits, and after a restart of the program (record stores kept in files, as on a
 * phone) the chapter list shows chapter 2 with the icon of a finished chapter and chapter 3 with none.
 */
public class ChapterEndTest {

    private static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad",
                "src/main/resources/Program.jad", "GameMidlet"});
    }

    /** The frame of the icon drawn in the chapter list's row of that label (the list lays it beside the row), -1 for none. */
    private static int rowIcon(Widget w, String label) {
        // A chapter row is a Cannon of action 17. Its icon is a sibling in the same parent,
        // matched by a top that falls within the row's height.
        if (w instanceof Cannon && ((Cannon) w).power == 17 && label.equals(text(w))) {
            for (Widget c = w.parent.firstChild; c != null; c = c.below) {
                if (c instanceof AnimatedTile && c.visible && ((AnimatedTile) c).frame != null
                        && c.top >= w.top && c.top < w.top + w.height) {
                    return ((AnimatedTile) c).frameIndex;
                }
            }
            return -1;
        }
        // Only shown Sprites are searched, so a hidden list gives no row.
        for (Widget c = w instanceof Sprite && w.visible ? ((Sprite) w).firstChild : null; c != null; c = c.below) {
            int found = rowIcon(c, label);
            if (found != -2) {
                return found;
            }
        }
        // -2 means the label is not under w. This keeps it apart from -1, which is a row found
        // with no icon.
        return -2;
    }

    /** The first text drawn under w. */
    private static String text(Widget w) {
        if (w instanceof WrappedText) {
            return RecordCache.toJavaString(((WrappedText) w).text);
        }
        for (Widget c = w instanceof Sprite ? ((Sprite) w).firstChild : null; c != null; c = c.below) {
            String found = text(c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void resultKeptInTheStoreShowsOnTheChapterListAfterARestart() throws Exception {
        // The record-store files go in a fresh home directory, so earlier runs leave nothing
        // behind. The restart below reads the same files.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        start();
        GameHost.waitFor(BattleScene2.class);
        GameMain first = (GameMain) GameGlobals.state.camera;
        // Without this mark, finishing chapter 2 would not complete both chapters, and native 40
        // would show nothing.
        first.dialogMenu.keys.setShort(1, (short) 4);   // chapter 1 was finished before
        GameHost.newChapter(2);
        String news = null;
        // The whole chapter gets 90 s, with a select every half second or so.
        long end = System.currentTimeMillis() + 90000;
        while (!(GameHost.shownScreen() instanceof FollowUpScreen) && System.currentTimeMillis() < end) {
            Control message = first.imageCache.findActive(4);
            // While the message is still being written, no key is sent, so its first line is read
            // only once it is whole.
            if (message != null && message.visible && ((Monster) message).scroll.isRegistered()) {
                Thread.sleep(200);                  // a message still being written out
                continue;
            }
            // Only the last shown message is kept, since news is overwritten on each pass.
            if (message != null && message.visible && ((Monster) message).scroll.lines[0].visible) {
                news = RecordCache.toJavaString(((Monster) message).scroll.lines[0].text);
            }
            Control keypad = first.imageCache.findActive(7);
            // When the name keypad is open, a letter goes in before the select below.
            if (keypad != null && ((T9InputScreen) keypad).isSwiping()) {
                GameHost.key('5');                  // a name: j
                Thread.sleep(1500);
            }
            GameHost.key(-6);                       // select
            Thread.sleep(500);
        }
        GameHost.waitFor(FollowUpScreen.class);     // native 42: the chapter list
        assertEquals("message of native 40 once chapters 1 and 2 are done", "New chapter open", news);
        GameHost.key(-7);                           // right soft key: back to the main menu
        GameHost.waitFor(BattleScene2.class);
        // The quit confirmation is followed by one more tap on the next screen before the program
        // is started again.
        GameHost.tap(-27);                          // Quit, Yes
        GameHost.waitFor(SendMessageTask.class);
        GameHost.tap(-73);

        // The same user.home and file stores are used, so the chapter list reads the stores
        // written above.
        start();
        GameHost.waitFor(BattleScene2.class);
        // A new camera shows that the game objects were built again rather than kept from the
        // first run.
        assertNotSame("program not restarted", first, GameGlobals.state.camera);
        GameHost.tap(36);                           // Play: the chapter list
        GameHost.waitFor(FollowUpScreen.class);
        // This gives the list time to lay out its row icons before they are read.
        Thread.sleep(1000);
        assertEquals("chapter 2's icon", 1, rowIcon(GameGlobals.state.camera, "Chapter 2"));
        assertEquals("chapter 3's icon", -1, rowIcon(GameGlobals.state.camera, "Chapter 3"));
    }
}
