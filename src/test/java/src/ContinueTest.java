package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void aSavedGameIsOfferedAsContinueAndMusicOffIsSilent() throws Exception {
        GameHarness game = GameHarness.start();
        RecordStorage store = game.canvas.dataStore;
        store.open();
        for (int i = 0; i < 10; i++) {
            store.addRecord(new byte[]{0});
        }
        store.close();
        game.toMainMenu(false);
        assertEquals(0, game.sound().volume);
        assertEquals(7, game.canvas.menuScene.itemCount);
        assertEquals(0, game.canvas.menuScene.menuItems[0]);
    }
}
