/*
 * Checks level selection and the fresh start that follows it. RIGHT cycles the level and its
 * sprite set, and FIRE resets the coins and the dealer streak and saves them.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void rightChangesTheLevelAndFireStartsAHandWithFreshProgress() throws Exception {
        Emulator.start("levels");
        Emulator.action(Canvas.FIRE);
        Emulator.awaitScene(LevelSelectScreen.class);
        assertEquals("g1", LoadingScreen.levelSprites.name);
        Emulator.action(Canvas.RIGHT);
        assertEquals(1, LoadingScreen.currentLevel);
        assertEquals("g2", LoadingScreen.levelSprites.name);
        // Two more RIGHTs go from level 1 to 2 and wrap to 0, so the cycle has three levels.
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.RIGHT);
        assertEquals(0, LoadingScreen.currentLevel);
        Emulator.action(Canvas.RIGHT);

        // Progress held from earlier play is replaced by a fresh start.
        LoadingScreen.opponentCoins = 1200;
        LoadingScreen.playerCoins = 300;
        LoadingScreen.dealerStreak = 2;
        Emulator.action(Canvas.FIRE);
        Emulator.awaitDeal();
        assertEquals(1, LoadingScreen.currentLevel);
        assertEquals(5000, LoadingScreen.playerCoins);
        assertEquals(5000, LoadingScreen.opponentCoins);
        assertEquals(0, LoadingScreen.dealerStreak);
        DataInputStream saved = Emulator.savedRecord();
        // The record starts with a boolean and then the two coin counts as shorts; skipping four
        // more bytes reaches the current level.
        saved.readBoolean();
        assertEquals(5000, saved.readShort());
        assertEquals(5000, saved.readShort());
        saved.skipBytes(4);
        assertEquals(1, saved.readShort());
    }
}
