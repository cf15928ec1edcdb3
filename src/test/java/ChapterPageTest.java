import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J4: chapter 2's script shows a page (native 35: router mode 2, a ScrollableBox with its title and
 * a PagedTextView) over its picture (a ShopScreen with the PacketDecoder picture of the "default"
 * archive); the text is longer than the box, and the select key turns to the rest of it.
 */
public class ChapterPageTest {

    /** The lines the page draws, one after the other. */
    private static String shownText(ScrollableBox page) {
        StringBuilder text = new StringBuilder();
        for (WrappedText line : page.scroll.lines) {
            if (line.visible) {
                text.append(RecordCache.toJavaString(line.text)).append(' ');
            }
        }
        // Runs of whitespace collapse to one space, so the way the layout breaks lines does not
        // affect the comparisons.
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    /** Waits until the page has drawn all its lines. */
    private static void waitForLines(ScrollableBox page) throws InterruptedException {
        // isRegistered stays true while lines are still being written out. The wait is capped at
        // 10 s, and the extra 500 ms below lets the last line be drawn.
        for (long end = System.currentTimeMillis() + 10000; page.scroll.isRegistered() && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
        Thread.sleep(500);
    }

    @Test
    public void pageOverThePictureTurnsWithTheSelectKey() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameMain main = (GameMain) GameGlobals.state.camera;
        GameHost.newChapter(2);
        ScrollableBox page = null;
        // Select is pressed through the lines before the page, for up to 60 s. A slot counts only
        // once it is shown and taking keys.
        for (long end = System.currentTimeMillis() + 60000; page == null && System.currentTimeMillis() < end;) {
            Control keypad = main.imageCache.findActive(7);
            if (keypad != null && ((T9InputScreen) keypad).isSwiping()) {
                GameHost.key('5');                  // a name: j
                Thread.sleep(1500);
            }
            GameHost.key(-6);                       // select: the lines before the page
            Thread.sleep(1500);
            Control open = main.imageCache.findActive(2);
            page = open != null && open.visible && ((ScrollableBox) open).isSwiping() ? (ScrollableBox) open : null;
        }
        assertTrue("no page shown", page != null);
        waitForLines(page);
        assertTrue("title not shown", page.background.visible);
        assertEquals("NOTES", RecordCache.toJavaString(page.background.text));
        String first = shownText(page);
        // The first page must stop before "lights", which shows that the text was split across
        // pages.
        assertTrue(first, first.startsWith("The road goes north through the hills.") && !first.contains("lights"));

        // The picture is read from slot 32, and its first child must have the picture's size of
        // 120 by 80.
        ShopScreen picture = (ShopScreen) main.imageCache.findActive(32);
        assertTrue("picture not shown", picture != null && picture.visible);
        Widget image = picture.firstChild;
        assertEquals("picture width", 120, image.width);
        assertEquals("picture height", 80, image.height);

        GameHost.key(-6);                           // select: the next page
        waitForLines(page);
        assertEquals("the lights of the town come up. The end.", shownText(page));

        // A text longer than five pages (25 lines) laid out on the same view: its last page shows its end.
        StringBuilder notes = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            notes.append("Day ").append(i).append(": the road goes on through the hills. ");
        }
        // The new content, layout and page jump are done while the lock on GameGlobals.obj is
        // held, as one step.
        synchronized (GameGlobals.obj) {
            page.scroll.setContent(new NullTermString(notes + "The end."), page.getWidth(), 1);
            page.scroll.layoutText(page.isVisible2(), page.getFlags(), 1);
            // The view jumps to its last page (pageCount), and dirty makes refreshLines rebuild
            // the shown lines.
            page.scroll.currentPage = page.scroll.pageCount;
            page.scroll.dirty = true;
            page.scroll.refreshLines();
        }
        assertTrue("pages: " + page.scroll.pageCount, page.scroll.pageCount > 4);
        assertTrue(shownText(page), shownText(page).endsWith("the hills. The end."));
    }
}
