/*
 * Plays two rigged hands through the emulator to see how a hand ends when one side's coins run
 * out. In the first, the player makes a self-drawn win while the opponent holds 1000 coins. In the
 * second, the opponent wins on the player's discard while the player holds 500. settle takes each
 * win through the score sheet, and the assertions then check the game state, the cleared-level
 * mark in memory and in the saved record, and which scene comes next.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndingsTest {

    /** From the win on screen, shows the score sheet, waits for all its lines and settles. */
    private static void settle(MahjongGame game) {
        Emulator.action(Canvas.FIRE);
        // The second FIRE is sent only in state 13 once shownLines equals scoreLineCount, so it
        // acts on the finished sheet.
        Emulator.await("score sheet", () -> MahjongGame.state == 13
                && Emulator.getInt(game, "shownLines") == Emulator.getInt(game, "scoreLineCount"));
        Emulator.action(Canvas.FIRE);
    }

    @Test
    public void theOpponentsCoinsRunOutThenThePlayers() throws Exception {
        Emulator.start("endings");
        MahjongGame game = Emulator.startHand();
        // Tiles 0 to 8, 11 12 13 and a 25, with a wall made only of 25s, mean the player's first
        // draw completes the hand.
        Emulator.deal(game, Emulator.tiles(0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 25), HandTest.OPPONENT, 25);
        Emulator.await("self-drawn win offered", () -> MahjongGame.state == 9);
        Emulator.action(Canvas.LEFT);
        Emulator.action(Canvas.FIRE);
        // The opponent's coins are lowered before settling, which sets up the run-out case checked
        // next: state 19 and the first level marked cleared.
        LoadingScreen.opponentCoins = 1000;
        settle(game);
        assertEquals(19, MahjongGame.state);
        assertEquals(1, LoadingScreen.levelsCleared[0]);
        Emulator.action(Canvas.FIRE);
        Emulator.awaitScene(HomeScreen.class);
        // Back at the menu both sides are reset to 5000 coins, while the cleared mark is kept.
        assertEquals(5000, LoadingScreen.opponentCoins);
        assertEquals(5000, LoadingScreen.playerCoins);
        assertEquals(1, LoadingScreen.levelsCleared[0]);
        DataInputStream saved = Emulator.savedRecord();
        // Skipping 11 bytes reaches the short that holds the first level's cleared mark in the
        // saved record.
        saved.skipBytes(11);
        assertEquals(1, saved.readShort());

        // The player throws the tile the opponent waits on.
        game = Emulator.startHand();
        Emulator.deal(game, HandTest.PLAYER, Emulator.tiles(0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 36), 36);
        Emulator.awaitPlayersDraw(game);
        Emulator.action(Canvas.FIRE);
        assertEquals(11, MahjongGame.state);
        assertEquals(1, Emulator.getInt(game, "winner"));
        // With only 500 coins the player's loss leads to BankruptScreen, and the coins drop by
        // exactly the payout.
        LoadingScreen.playerCoins = 500;
        settle(game);
        Emulator.awaitScene(BankruptScreen.class);
        assertEquals(500 - Emulator.getInt(game, "payout"), LoadingScreen.playerCoins);
        Emulator.action(Canvas.DOWN);
        Emulator.awaitScene(HomeScreen.class);
    }
}
