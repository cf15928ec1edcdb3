import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniGamesTest {

    @Test
    public void keypadGame() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameMain main = (GameMain) GameGlobals.state.camera;
        main.animationPlayer.lastIndex = 4;
        main.screenHolder.handleKey(-80);
        GameHost.waitFor(BattleState.class);
        String last = "";
        for (int i = 0; i < 1200; i++) {
            PlayerState game = RecordCache.getRootView();
            BattleSession s = game.session;
            String now = " top=" + game.top + " vm=" + game.script.slots[1].value + " router=" + game.router.mode
                + " s.state=" + s.state + " battle=" + s.battle + (s.battle != null ? " st3=" + s.battle.state3 + " ph=" + s.battle.phase : "")
                + " screen=" + GameHost.shownScreen() + " phase=" + (game.view != null ? game.view.phase : -9);
            SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
            for (int k = 0; k < pool.capacity; k++) if (pool.slots[k] != null) now += " [" + pool.slots[k].getKind() + ":" + pool.slots[k].state + (pool.slots[k].parent != null ? "p" : "") + "]";
            now += " sus=" + game.router.suspended + " cur=" + game.router.current + " reg=" + game.router.isRegistered();
            if (!now.equals(last)) System.out.println("T " + i + now);
            last = now;
            if (i % 30 == 29) { GameGlobals.midletHost.postEvent((short) 1, (short) -1, (short) -6); Thread.sleep(100); GameGlobals.midletHost.postEvent((short) 2, (short) -1, (short) -6); }
            Thread.sleep(50);
        }
    }
}
