import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HandTest {

    /** Thirteen tiles of one suit with no ready hand: the opponent throws any other suit's tile. */
    static final int[] OPPONENT = {0, 0, 1, 2, 2, 3, 4, 4, 5, 6, 7, 8, 8};
    /** Scattered tiles that neither win nor wait, with one 10. */
    static final int[] PLAYER = {0, 4, 10, 20, 24, 28, 30, 30, 31, 33, 34, 35, 36};

    @Test
    public void aHandIsDealtPlayedClaimedAndDrawn() throws Exception {
        Emulator.start("hand");
        MahjongGame game = Emulator.startHand();
        int[] playerHand = (int[]) Emulator.get(game, "playerHand");
        int[] opponentHand = (int[]) Emulator.get(game, "opponentHand");
        int[] wall = (int[]) Emulator.get(game, "wall");
        // wall[0] counts the tiles left, so dealing two 13-tile hands leaves 136 - 26 = 110.
        assertEquals(136 - 26, wall[0]);
        for (int i = 0; i < 13; i++) {
            // A dealt tile code is below 37 and never ends in 9.
            assertTrue(playerHand[i] >= 0 && playerHand[i] < 37 && playerHand[i] % 10 < 9);
            assertTrue(opponentHand[i] >= 0 && opponentHand[i] < 37 && opponentHand[i] % 10 < 9);
        }
        // Fixes both hands so that the player's next draw is a 10.
        Emulator.deal(game, PLAYER, OPPONENT, 10);

        // The player, who deals, draws first.
        Emulator.awaitPlayersDraw(game);
        // The drawn tile takes slot 13, the fourteenth.
        assertEquals(10, playerHand[13]);
        assertEquals(136 - 27, wall[0]);

        Emulator.action(Canvas.LEFT);
        // One step left lands on slot 12, which holds 36, the last tile of PLAYER.
        assertEquals(12, Emulator.getInt(game, "cursor"));
        Emulator.action(Canvas.FIRE);
        int[] playerDiscards = (int[]) Emulator.get(game, "playerDiscards");
        // Slot 0 of a discard pile counts its tiles, and the tiles follow from slot 1.
        assertEquals(1, playerDiscards[0]);
        assertEquals(36, playerDiscards[1]);

        // The opponent draws a 10 and throws it; the player holds two and is offered the claim.
        Emulator.await("claim menu", () -> MahjongGame.state == 4);
        int[] opponentDiscards = (int[]) Emulator.get(game, "opponentDiscards");
        assertEquals(1, opponentDiscards[0]);
        assertEquals(10, opponentDiscards[1]);
        assertEquals(6, Emulator.getInt(game, "menuCursor"));
        Emulator.action(Canvas.FIRE);

        Emulator.awaitPlayersDraw(game);
        // With one discard left, the next throw ends the hand in a draw, which is state 10.
        Emulator.set(game, "discardsLeft", 1);
        Emulator.action(Canvas.FIRE);
        assertEquals(10, MahjongGame.state);
        Emulator.action(Canvas.FIRE);
        // The next hand is a new MahjongGame.
        assertNotSame(game, Emulator.awaitDeal());
    }
}
