import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * J10 in the headless host with the shipped JAD (MG_Impl static): main menu "More games" opens
 * GameScene2 with MoreGamesScreen and its four pages; the Right key pages (the product page is
 * built again, the group page shows its two sub-games), and the page's item (-34) shows the info
 * message. The title of a product page holds its own icon (and overlay) alone, and the group page
 * none.
 */
public class MoreGamesTest {

    private static Object field(MoreGamesScreen screen, String name) throws Exception {
        // The fields are private, so they are read through reflection.
        Field f = MoreGamesScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    @Test
    public void moreGamesPagesAndInfo() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.tap(-31);
        MoreGamesScreen screen = (MoreGamesScreen) ((GameScene2) GameHost.waitFor(GameScene2.class)).content;
        SelectionList pages = (SelectionList) field(screen, "list");
        assertEquals("pages", 4, pages.count);
        // product 1 gets an overlay icon, as a language row of the data gives one
        SpriteData data = (SpriteData) field(screen, "data");
        // Under the lock, so the game thread does not draw while the image is swapped.
        synchronized (GameGlobals.obj) {
            // Copies image 1 into the slot just past frameCount, giving product 1 an overlay.
            data.images[data.frameCount + 1] = data.images[1];
        }

        GameHost.key(-4);   // Right
        assertEquals("page", 1, field(screen, "currentIndex"));
        // Two images: the product's icon and the overlay set above.
        assertEquals("title images (icon, overlay)", 2, ((Sprite) field(screen, "titleGroup")).countChildren());
        Cannon info = GameHost.waitForItem(-34);
        assertTrue("info item not laid out", info.width > 0 && info.height > 0);

        GameHost.key(-4);
        assertEquals("page", 2, field(screen, "currentIndex"));
        assertEquals("sub-games", 2, screen.menuList.count);
        // The group page's title holds no images.
        assertEquals("title images on the group page", 0, ((Sprite) field(screen, "titleGroup")).countChildren());

        GameHost.key(-3);   // Left
        // Left goes back to the product page, whose info item -34 opens BoardSetup.
        GameHost.tap(-34);
        GameHost.waitFor(BoardSetup.class);
    }
}
