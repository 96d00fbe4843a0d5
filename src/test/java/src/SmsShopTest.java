package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsShopTest {

    static void dbg(GameHarness game, String at) throws Exception {
        ShopMenu s = game.canvas.dialogScene;
        System.out.println("DBG " + at + " gs=" + game.canvas.gameState + " st=" + s.state + " cat=" + GameHarness.field(s, "category") + " sub=" + GameHarness.field(s, "subState") + " conf=" + GameHarness.field(s, "confirming") + " msg=" + GameHarness.field(s, "messageIndex") + " coins=" + GameHarness.field(game.canvas.itemScene, "coins") + " extra=" + game.canvas.itemScene.extra + " lv=" + game.canvas.battleScene.levels[0] + " dx=" + s.doubleExp + " spent=" + s.spent);
    }

    @Test
    public void explore() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        game.walk(GameHarness.UP, 12);
        game.press('5');
        for (int i = 0; i < 80 && game.canvas.gameState != 2; i++) {
            if (game.canvas.gameState != 10) {
                game.press('5');
            } else if (game.canvas.itemScene.subIndex == -1) {
                game.press('0');
            } else {
                game.frames(2);
            }
        }
        game.waitFor("the map", 30, () -> game.canvas.gameState == 2);
        dbg(game, "talked");
        game.press(GameHarness.SOFT2);
        game.press('5');
        dbg(game, "open");
        game.press(GameHarness.SOFT1);
        dbg(game, "cat0");
        game.press(GameHarness.SOFT1);
        dbg(game, "item");
        game.press(GameHarness.SOFT1);
        dbg(game, "send");
        game.press(GameHarness.SOFT1);
        dbg(game, "ok");
        unnamed.SmsSender.answerPaid(true);
        game.press(GameHarness.SOFT1);
        dbg(game, "item2");
        game.press(GameHarness.SOFT1);
        dbg(game, "send2");
        game.press(GameHarness.SOFT1);
        dbg(game, "ok2");
        game.press(GameHarness.SOFT2);
        dbg(game, "back");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SOFT1);
        dbg(game, "cat1");
        for (int i = 0; i < 4; i++) { game.press(GameHarness.SOFT1); dbg(game, "c1"); }
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.SOFT2);
        dbg(game, "back2");
    }
}
