import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniGamesTest {

    @Test
    public void keypadGame() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameMain main = (GameMain) GameGlobals.state.camera;
        main.animationPlayer.lastIndex = 3;
        main.screenHolder.handleKey(-80);
        GameHost.waitFor(BattleState.class);
        for (int i = 0; i < 120; i++) {
            PlayerState game = RecordCache.getRootView();
            BattleSession s = game.session;
            System.out.println("T " + i + " top=" + game.top + " vm=" + game.script.slots[1].value + " router=" + game.router.mode
                + " s.state=" + s.state + " battle=" + s.battle + (s.battle != null ? " st3=" + s.battle.state3 : "")
                + " screen=" + GameHost.shownScreen() + " phase=" + (game.view != null ? game.view.phase : -9));
            if (i % 3 == 2) GameHost.key(-6);
            Thread.sleep(500);
        }
    }
}
