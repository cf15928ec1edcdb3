import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * J4: the choice panels the chapter scripts open (ScriptVm natives 25, 26, 27, 29-31, 22 through
 * ScreenRouter modes 1, 3, 27, 10, 8), driven with keys and taps; the answer reaches the script,
 * which says the line for it.
 */
public class ChoicePanelsTest {

    private static void tapFor(int power, int n, Class<?> kind) throws InterruptedException {
        for (int tries = 0; tries < 5 && !kind.isInstance(GameHost.shownScreen()); tries++) {
            List<Cannon> items = new ArrayList<Cannon>();
            cannons(GameGlobals.state.camera, power, items);
            if (items.size() > n && GameHost.shownScreen() != null) {
                GameHost.tap(items.get(n));
            }
            Thread.sleep(2000);
        }
        GameHost.waitFor(kind);
    }

    private static void cannons(Widget w, int power, List<Cannon> out) {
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

    /** The visible texts under w, in drawing order. */
    static void texts(Widget w, List<String> out) {
        if (!w.visible) {
            return;
        }
        if (w instanceof WrappedText && ((WrappedText) w).text != null) {
            out.add(RecordCache.toJavaString(((WrappedText) w).text));
        }
        for (Widget c = w instanceof Sprite ? ((Sprite) w).firstChild : null; c != null; c = c.below) {
            texts(c, out);
        }
    }

    static void startChapter(int n) throws InterruptedException {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        tapFor(36, 0, FollowUpScreen.class);
        tapFor(17, n - 1, PanelScreen.class);
        tapFor(-93, 0, BattleState.class);
    }

    static void dump() {
        SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pool.capacity; i++) {
            Control c = pool.slots[i];
            if (c != null) {
                b.append(c.getClass().getName()).append(" st=").append(c.state)
                        .append(c instanceof GameScreen ? " st2=" + ((GameScreen) c).state2 : "")
                        .append(" vis=").append(c.visible).append("; ");
            }
        }
        ScriptVm vm = (ScriptVm) RecordCache.getRootView().script.slots[1];
        List<String> t = new ArrayList<String>();
        texts(GameGlobals.state.camera, t);
        String regs = "";
        try {
            for (String f : new String[] {"resultCode", "pendingPop", "stackTop", "programCounter", "value2"}) {
                java.lang.reflect.Field fl = ScriptVm.class.getDeclaredField(f);
                fl.setAccessible(true);
                regs += f + "=" + fl.get(vm) + " ";
            }
        } catch (Exception e) {
        }
        System.out.println(regs + "title=" + RecordCache.toJavaString(RecordCache.getRootView().router.title));
        System.out.println("VM " + vm.value + " mode " + RecordCache.getRootView().router.mode + " | " + b + "\n   " + t);
    }

    @Test
    public void explore() throws Exception {
        startChapter(Integer.getInteger("chapter", 1));
        for (int i = 0; i < 40; i++) {
            dump();
            if (i % 4 == 3) GameHost.key(-6);
            Thread.sleep(1000);
        }
    }
}
