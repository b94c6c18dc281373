import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueStartsAHandWithTheSavedCoinsAndLevel() throws Exception {
        Emulator.start("continue");
        // Progress in the store: the player 6900 coins, the opponent 3100, at the third level.
        LoadingScreen.playerCoins = 6900;
        LoadingScreen.opponentCoins = 3100;
        LoadingScreen.currentLevel = 2;
        LoadingScreen.persist(true);
        // Clearing the fields shows that the values checked below come from the store, not from
        // memory.
        LoadingScreen.playerCoins = LoadingScreen.opponentCoins = LoadingScreen.currentLevel = 0;

        // The main menu reads the store each time it opens: through help and back.
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        Emulator.awaitScene(TextScreen.class);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.awaitScene(HomeScreen.class);

        // DOWN from entry 0 selects entry 1, which continues the saved game.
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        Emulator.awaitDeal();
        assertEquals(6900, LoadingScreen.playerCoins);
        assertEquals(3100, LoadingScreen.opponentCoins);
        assertEquals(2, LoadingScreen.currentLevel);
        // The saved level 2 loads the sprite set named "g3".
        assertEquals("g3", LoadingScreen.levelSprites.name);
    }
}
