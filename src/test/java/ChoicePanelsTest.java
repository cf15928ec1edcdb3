import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J4: the choice panels the chapter scripts open (ScriptVm natives 25, 26, 27, 29-31 and 22,
 * through ScreenRouter modes 1, 3, 27, 10 and 8), one game run in order: chapter 1 holds the
 * question, the option menu (taken by a tap) and the fixed menu (taken by a tap), chapter 5 the timed choice and the character pick.
 * Each panel is driven with keys or a tap, and the line the script says next
 * is the one for the answer given.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChoicePanelsTest {

    /** The visible texts under w, in drawing order. */
    private static List<String> texts(Widget w, List<String> out) {
        // Hidden widgets and their subtrees are skipped, and so are texts that are null.
        if (w.visible && w instanceof WrappedText && ((WrappedText) w).text != null) {
            out.add(RecordCache.toJavaString(((WrappedText) w).text));
        }
        for (Widget c = w.visible && w instanceof Sprite ? ((Sprite) w).firstChild : null; c != null; c = c.below) {
            texts(c, out);
        }
        return out;
    }

    /** The open (shown, taking keys) panel of exactly this class, waited for up to 20 s. */
    private static GameScreen panel(Class<?> kind) throws InterruptedException {
        SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (int i = 0; i < pool.capacity; i++) {
                Control c = pool.slots[i];
                // getClass() == kind matches this exact class only, not subclasses. The 500 ms
                // wait after a match lets the panel finish opening.
                if (c != null && c.getClass() == kind && c.isActive() && c.visible && ((GameScreen) c).isSwiping()) {
                    Thread.sleep(500);
                    return (GameScreen) c;
                }
            }
        }
        throw new AssertionError(kind.getName() + " not open");
    }

    /** Waits up to 10 s for w to draw all of the texts. */
    private static void shows(Widget w, String... expected) throws InterruptedException {
        List<String> all = java.util.Arrays.asList(expected);
        // The texts are collected again on each poll, since the panel draws them over time.
        for (long end = System.currentTimeMillis() + 10000; !texts(w, new ArrayList<String>()).containsAll(all)
                && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
        assertTrue(all + " not drawn: " + texts(w, new ArrayList<String>()), texts(w, new ArrayList<String>()).containsAll(all));
    }

    /** Waits for the line panel to show the whole line, then the select key moves on. */
    private static void line(String expected) throws InterruptedException {
        shows(panel(ElementType0.class), expected);
        GameHost.key(-6);
    }

    /**
     * Only this test starts the program. The tests after it go on from the screen it leaves, so
     * their name order is their run order.
     */
    @Test
    public void a_questionScoresAnswersUntilTimeIsUp() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.tapFor(36, 0, FollowUpScreen.class);    // Play: the chapter list
        GameHost.tapFor(17, 0, PanelScreen.class);       // chapter 1
        GameHost.tapFor(-93, 0, BattleState.class);      // Start
        line("Your story starts here.");
        GameScreen question = panel(BattleMenu2.class);
        shows(question, "Pick the fruit!");
        // four answers of the six; Down to the first right one, select scores it
        int fruit = -1;
        for (int i = 0; i < 4; i++) {
            // The four answers are the items of actions 65 to 68, and each label must be one of
            // the six.
            String label = texts(GameHost.waitForItem(65 + i), new ArrayList<String>()).get(0);
            assertTrue(label, "Apple Pear Plum Stone Shoe Nail".contains(label));
            // fruit stays -1 when no right answer is shown. The Down loop then does nothing, and
            // select takes the first answer.
            if (fruit < 0 && "Apple Pear Plum".contains(label)) {
                fruit = i;
            }
        }
        // Each Down moves the focus one answer further from the first.
        for (int i = 0; i < fruit; i++) {
            GameHost.key(-2);
        }
        GameHost.key(-6);
        // Exactly one right answer was given before the 8 s ran out.
        line("One fruit: a start.");            // the 8 s run out with one right answer
    }

    @Test
    public void b_optionMenuGivesTheIndexOfTheAnswer() throws Exception {
        GameScreen menu = panel(MenuScreen3.class);
        shows(menu, "Two roads. ", "Which way?", "Left", "Right", "Back");
        List<Cannon> answers = new ArrayList<Cannon>();
        GameHost.cannons(menu, 67, answers);
        // In drawing order, the first item of action 67 is "Back".
        GameHost.tap(answers.get(0));           // a tap on "Back"
        line("You go back home.");
    }

    @Test
    public void c_fixedMenuGivesTheIdOfTheTappedEntry() throws Exception {
        GameScreen menu = panel(MenuScreen.class);
        shows(menu, "REST HERE?", "Camp", "Walk on");
        List<Cannon> entries = new ArrayList<Cannon>();
        // In drawing order, item 1 of action 0x34 is "Walk on".
        GameHost.cannons(menu, 0x34, entries);
        GameHost.tap(entries.get(1));           // a tap on "Walk on"
        line("You walk on in the dark.");
        GameHost.waitFor(BattleScene2.class);   // the chapter is over
    }

    @Test
    public void d_timedChoiceLeftToRunOutGivesItsOwnAnswer() throws Exception {
        GameHost.tapFor(36, 0, FollowUpScreen.class);
        // Item 4 among the chapter rows (action 17) is chapter 5.
        GameHost.tapFor(17, 4, PanelScreen.class);       // chapter 5
        GameHost.tapFor(-93, 0, BattleState.class);
        line("Your story starts here.");
        GameScreen choice = panel(ChoiceScreen.class);
        shows(choice, "Run", "Jump");
        String countdown = texts(choice, new ArrayList<String>()).toString();
        // When it is read, the countdown must be drawn as 0:01 to 0:06.
        assertTrue("no countdown drawn: " + countdown, countdown.matches(".*0:0[1-6].*"));
        // The select in line() comes only after the answer line is shown, so no key reaches the
        // choice.
        line("You wait; the bridge holds.");    // no key: the time runs out
    }

    @Test
    public void e_characterPickGivesTheIndexPicked() throws Exception {
        line("I am Ann.");                      // the two characters say who they are
        line("I am Bo.");
        GameScreen pick = panel(ChoiceDialog2.class);
        shows(pick, "PICK ONE");
        // -4 is the MIDP code for Right.
        GameHost.key(-4);                       // Right: the second character
        Widget shown = ((ChoiceDialog2) pick).items[1], box = ((ChoiceDialog2) pick).footer.parent;
        // The portrait must be drawn with a nonzero width, fully inside the box, with both
        // compared in absolute coordinates.
        assertTrue("portrait not in the pick", shown.width > 0 && shown.getAbsoluteLeft() >= box.getAbsoluteLeft()
                && shown.getAbsoluteLeft() + shown.width <= box.getAbsoluteLeft() + box.width
                && shown.getAbsoluteTop() >= box.getAbsoluteTop() && shown.getAbsoluteTop() + shown.height <= box.getAbsoluteTop() + box.height);
        GameHost.key(-6);
        line("You walk on with Bo.");
        GameHost.waitFor(BattleScene2.class);
    }
}

