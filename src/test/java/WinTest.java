/*
 * Plays a whole hand through the emulator: deals a winning draw, picks the win from the action
 * menu, checks the score sheet and payout, then confirms the coins are settled, saved, and reset
 * when the trial ends. Each key press is followed by a check of state, so the steps must run in
 * this order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WinTest {

    @Test
    public void aSelfDrawnWinIsScoredSettledAndEndsTheTrial() throws Exception {
        Emulator.start("win");
        MahjongGame game = Emulator.startHand();
        Emulator.deal(game, Emulator.tiles(0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 25),
                Emulator.tiles(30, 30, 31, 31, 32, 32, 33, 33, 34, 34, 35, 35, 36), 25);
        Emulator.await("self-drawn win offered", () -> MahjongGame.state == 9);

        // LEFT moves the menu cursor to entry 5, the entry FIRE then uses to claim the win.
        Emulator.action(Canvas.LEFT);
        assertEquals(5, Emulator.getInt(game, "menuCursor"));
        Emulator.action(Canvas.FIRE);
        assertEquals(11, MahjongGame.state);
        assertEquals(0, Emulator.getInt(game, "winner"));

        Emulator.action(Canvas.FIRE);
        assertEquals(13, MahjongGame.state);
        String[] t = LoadingScreen.texts;
        assertEquals(4, Emulator.getInt(game, "scoreLineCount"));
        assertArrayEquals(new String[] {t[43], t[26], t[30], t[34]},
                Arrays.copyOf((String[]) Emulator.get(game, "scoreNames"), 4));
        assertArrayEquals(new int[] {2, 2, 3, 1}, Arrays.copyOf((int[]) Emulator.get(game, "scoreValues"), 4));
        // 2 + 2 + 3 + 1 = 8 points, times 200 = 1600.
        assertEquals(1600, Emulator.getInt(game, "payout"));

        Emulator.await("score sheet shown", () -> Emulator.getInt(game, "shownLines") == 4);
        Emulator.action(Canvas.FIRE);
        // 5000 + 1600 = 6600 for the player and 5000 - 1600 = 3400 for the opponent.
        assertEquals(6600, LoadingScreen.playerCoins);
        assertEquals(3400, LoadingScreen.opponentCoins);
        // The saved record starts with a boolean, then the player's and opponent's coins as
        // shorts.
        DataInputStream saved = Emulator.savedRecord();
        assertTrue(saved.readBoolean());
        assertEquals(6600, saved.readShort());
        assertEquals(3400, saved.readShort());

        // Answering the trial message returns to HomeScreen, where both sides are back at 5000 and
        // that value is saved.
        assertTrue(Emulator.answerMessage().contains("\u8a66\u73a9"));
        Emulator.awaitScene(HomeScreen.class);
        assertEquals(5000, LoadingScreen.playerCoins);
        assertEquals(5000, LoadingScreen.opponentCoins);
        saved = Emulator.savedRecord();
        saved.readBoolean();
        assertEquals(5000, saved.readShort());
    }
}
