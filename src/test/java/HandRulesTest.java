/*
 * Tests MahjongGame's hand rules on games built directly with new, outside the run loop. game()
 * seeds the player's hand and the count of discards left. Each test then calls private methods or
 * key handlers by reflection and reads fields back. press sets the shared input as the run loop
 * does, calls one handler and clears the input, so each handler sees exactly one key. The cases
 * are winning hands, concealed and added kongs, the chow choice, moving through the claim menu,
 * the kong chooser and a ready opponent's discard.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class HandRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("hand-rules");
    }

    /**
     * Copies the given tiles to the front of playerHand, leaving the other slots as the new game
     * has them, and sets discardsLeft to 36.
     */
    private static MahjongGame game(int... playerTiles) {
        MahjongGame game = new MahjongGame();
        System.arraycopy(playerTiles, 0, (int[]) Emulator.get(game, "playerHand"), 0, playerTiles.length);
        Emulator.set(game, "discardsLeft", 36);
        return game;
    }

    /**
     * Emulator.call invokes the first declared canPlayerWinWith that takes one argument.
     */
    private static boolean winsWith(MahjongGame game, int tile) throws Exception {
        return ((Boolean) Emulator.call(game, "canPlayerWinWith", tile)).booleanValue();
    }

    /** Hands a key to the game's handler as the run loop does. */
    private static void press(MahjongGame game, String handler, int gameAction) throws Exception {
        Scene.setInput(Emulator.code(gameAction), gameAction);
        Emulator.call(game, handler);
        // Clearing the input means the next press starts with no key held.
        Scene.clearInput();
    }

    @Test
    public void sevenPairsAndRunsWinAndTheHandIsKept() throws Exception {
        // Seven pairs that lack one 34: a 34 completes the hand, a 35 does not.
        int[] pairs = {1, 1, 3, 3, 5, 5, 12, 12, 14, 14, 30, 30, 34};
        MahjongGame game = game(pairs);
        assertTrue(winsWith(game, 34));
        // Checking for a win must leave the first 13 tiles of playerHand as they were.
        assertArrayEquals(pairs, Arrays.copyOf((int[]) Emulator.get(game, "playerHand"), 13));
        assertFalse(winsWith(game, 35));

        // The pair of 0s has to give way to a three of them, and 4 then makes the pair.
        game = game(0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8);
        assertTrue(winsWith(game, 4));
        // winningHand lists the sets and then the pair: 0 0 0, 1 2 3, 5 6 7, 8 8 8 and 4 4.
        assertArrayEquals(new int[] {0, 0, 0, 1, 2, 3, 5, 6, 7, 8, 8, 8, 4, 4}, (int[]) Emulator.get(game, "winningHand"));
        // In the first hand 11 12 14 cannot form a run. The second asserts that 30 31 32 do not
        // count as a run.
        assertFalse(winsWith(game(0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 14, 25), 25));
        assertFalse(winsWith(game(30, 31, 32, 3, 4, 5, 6, 7, 8, 11, 12, 13, 25), 25));
    }

    @Test
    public void aDrawnTileCompletesAConcealedOrAnAddedKong() throws Exception {
        // Three 25s in hand, a fourth in slot 13 and drawn set to 1 offer a concealed kong.
        MahjongGame game = game(0, 1, 2, 3, 4, 5, 6, 7, 8, 25, 25, 25, 33, 25);
        Emulator.set(game, "drawn", 1);
        assertTrue((Boolean) Emulator.call(game, "checkKongTop"));
        // kongTiles holds the number of choices and then the tiles: one choice, 25.
        assertArrayEquals(new int[] {1, 25}, Arrays.copyOf((int[]) Emulator.get(game, "kongTiles"), 2));
        // Cursor 2 is the kong icon, and with one choice FIRE forms the kong at once.
        Emulator.set(game, "menuCursor", 2);
        press(game, "handleMenuKeyOptions", Canvas.FIRE);
        // The concealed kong is stored as -1, 25, -11 in front of the rest of the hand;
        // playerMeldEnd moves to 3 and drawn goes back to 0.
        assertArrayEquals(new int[] {-1, 25, -11, 0, 1, 2, 3, 4, 5, 6, 7, 8, 33},
                Arrays.copyOf((int[]) Emulator.get(game, "playerHand"), 13));
        assertEquals(3, Emulator.getInt(game, "playerMeldEnd"));
        assertEquals(0, Emulator.getInt(game, "drawn"));

        // The replacement tile completes the hand, and the self-drawn win scores the kong's flower.
        ((int[]) Emulator.get(game, "playerHand"))[13] = 33;
        Emulator.set(game, "drawn", 1);
        // Cursor 5 is the self-drawn win icon. Dealer and streak are set to known values so that
        // the score lines and the payout are fixed.
        Emulator.set(game, "menuCursor", 5);
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 0;
        press(game, "handleMenuKeyOptions", Canvas.FIRE);
        String[] t = LoadingScreen.texts;
        // The expected lines are texts 43, 30, 34 and 39 in that order, for a payout of 1400.
        assertArrayEquals(new String[] {t[43], t[30], t[34], t[39]},
                Arrays.copyOf((String[]) Emulator.get(game, "scoreNames"), Emulator.getInt(game, "scoreLineCount")));
        assertEquals(1400, Emulator.getInt(game, "payout"));

        // An exposed pung of 25 at the front (playerMeldEnd 3) and a drawn 25 offer an added kong.
        game = game(25, 25, 25, 0, 4, 10, 20, 24, 28, 30, 31, 33, 34, 25);
        Emulator.set(game, "playerMeldEnd", 3);
        Emulator.set(game, "drawn", 1);
        assertTrue((Boolean) Emulator.call(game, "checkKongTop"));
        assertArrayEquals(new int[] {1, 25}, Arrays.copyOf((int[]) Emulator.get(game, "kongTiles"), 2));
        Emulator.call(game, "formKongFromHand");
        // An added kong marks the pung's middle tile -10, where a concealed kong used -1 and -11.
        assertArrayEquals(new int[] {25, -10, 25, 0, 4, 10, 20, 24, 28, 30, 31, 33, 34},
                Arrays.copyOf((int[]) Emulator.get(game, "playerHand"), 13));
    }

    @Test
    public void theChowChoiceBuildsTheChosenRun() throws Exception {
        MahjongGame game = game(0, 4, 11, 12, 14, 15, 20, 24, 28, 30, 31, 33, 34);
        // Index 0 counts the opponent's discards and index 1 holds the one discard, 13.
        int[] opponentDiscards = (int[]) Emulator.get(game, "opponentDiscards");
        opponentDiscards[0] = 1;
        opponentDiscards[1] = 13;
        Emulator.call(game, "formChow");
        // chowTiles holds 5 and then the tiles 11 to 15 around the discard, and option 1 is
        // selected first.
        assertArrayEquals(new int[] {5, 11, 12, 13, 14, 15}, (int[]) Emulator.get(game, "chowTiles"));
        assertEquals(1, Emulator.getInt(game, "selectedOption"));

        press(game, "handleMenuKey", Canvas.RIGHT);
        press(game, "handleMenuKey", Canvas.RIGHT);
        press(game, "handleMenuKey", Canvas.RIGHT);
        // Three RIGHTs from option 1 stop at 3, so the choice does not wrap.
        assertEquals(3, Emulator.getInt(game, "selectedOption"));
        press(game, "handleMenuKey", Canvas.LEFT);
        // Option 2 is the run 12 13 14: it moves to the front as a set, 12 and 14 leave the hand,
        // and the 13 is taken off the opponent's pile.
        press(game, "handleMenuKey", Canvas.FIRE);
        int[] hand = (int[]) Emulator.get(game, "playerHand");
        assertArrayEquals(new int[] {12, 13, 14}, Arrays.copyOf(hand, 3));
        assertArrayEquals(new int[] {0, 4, 11, 15, 20, 24, 28, 30, 31, 33, 34}, Arrays.copyOfRange(hand, 3, 14));
        assertEquals(3, Emulator.getInt(game, "playerMeldEnd"));
        assertEquals(0, opponentDiscards[0]);
        // A selectedOption of -1 means the choice is closed.
        assertEquals(-1, Emulator.getInt(game, "selectedOption"));
    }

    @Test
    public void theClaimMenuSkipsTheIconsNotOnOffer() throws Exception {
        MahjongGame game = game();
        // From cursor 6, with pung and kong offered, RIGHT goes to 1, then 2, then back to 6,
        // skipping the icons not on offer, and LEFT returns to 2.
        Emulator.set(game, "menuCursor", 6);
        Emulator.set(game, "pungOffered", true);
        Emulator.set(game, "kongOffered", true);
        press(game, "handleMenuKeyOptions", Canvas.RIGHT);
        assertEquals(1, Emulator.getInt(game, "menuCursor"));
        press(game, "handleMenuKeyOptions", Canvas.RIGHT);
        assertEquals(2, Emulator.getInt(game, "menuCursor"));
        press(game, "handleMenuKeyOptions", Canvas.RIGHT);
        assertEquals(6, Emulator.getInt(game, "menuCursor"));
        press(game, "handleMenuKeyOptions", Canvas.LEFT);
        assertEquals(2, Emulator.getInt(game, "menuCursor"));

        // A win on a discard is icon 4, a self-drawn win icon 5.
        Emulator.set(game, "winOffered", true);
        Emulator.set(game, "menuCursor", 6);
        press(game, "handleMenuKeyOptions", Canvas.LEFT);
        assertEquals(4, Emulator.getInt(game, "menuCursor"));
        Emulator.set(game, "drawn", 1);
        Emulator.set(game, "menuCursor", 6);
        press(game, "handleMenuKeyOptions", Canvas.LEFT);
        assertEquals(5, Emulator.getInt(game, "menuCursor"));
    }

    @Test
    public void theKongChooserMakesTheChosenKongAndCloses() throws Exception {
        // Exposed pungs of 5 and of 7, a 5 in hand and a 7 drawn: either pung can take its fourth tile.
        MahjongGame game = game(5, 5, 5, 7, 7, 7, 0, 5, 11, 12, 20, 21, 30, 7);
        // playerMeldEnd 6 marks both pungs as exposed, so kongTiles lists two choices, 5 and 7.
        Emulator.set(game, "playerMeldEnd", 6);
        Emulator.set(game, "drawn", 1);
        assertTrue((Boolean) Emulator.call(game, "checkKongTop"));
        assertArrayEquals(new int[] {2, 5, 7}, Arrays.copyOf((int[]) Emulator.get(game, "kongTiles"), 3));
        Emulator.set(game, "menuCursor", 2);
        press(game, "handleMenuKeyOptions", Canvas.FIRE);
        // With more than one choice, FIRE opens the chooser at optionCursor 1 rather than forming
        // a kong.
        assertEquals(1, Emulator.getInt(game, "optionCursor"));
        press(game, "handleMenuKey", Canvas.RIGHT);
        // RIGHT moves to the 7, and FIRE turns that pung's middle tile to -10 and closes the
        // chooser.
        press(game, "handleMenuKey", Canvas.FIRE);
        assertArrayEquals(new int[] {5, 5, 5, 7, -10, 7, 0, 5, 11, 12, 20, 21, 30},
                Arrays.copyOf((int[]) Emulator.get(game, "playerHand"), 13));
        assertEquals(-1, Emulator.getInt(game, "optionCursor"));
    }

    @Test
    public void aReadyOpponentLosesOnlyItsOwnClaims() throws Exception {
        // The ready opponent throws the 12 it drew, and the player's pair may claim it.
        MahjongGame game = game(0, 1, 2, 12, 12, 15, 17, 21, 23, 25, 31, 33, 35);
        int[] opponentHand = (int[]) Emulator.get(game, "opponentHand");
        // The opponent's fourteenth tile, in slot 13, is the drawn 12 it throws.
        System.arraycopy(new int[] {3, 4, 5, 6, 7, 8, 13, 14, 22, 22, 24, 26, 28, 12}, 0, opponentHand, 0, 14);
        Emulator.set(game, "opponentReady", true);
        Emulator.set(game, "turn", 1);
        Emulator.set(game, "drawn", 1);
        // opponentTurn throws the 12, offers the player a pung on their pair and moves to claim
        // state 4.
        Emulator.call(game, "opponentTurn");
        assertEquals(12, ((int[]) Emulator.get(game, "opponentDiscards"))[1]);
        assertTrue((Boolean) Emulator.get(game, "pungOffered"));
        assertEquals(4, MahjongGame.state);

        // The player throws a 22, of which the ready opponent holds a pair.
        ((int[]) Emulator.get(game, "playerHand"))[13] = 22;
        Emulator.set(game, "cursor", 13);
        Emulator.set(game, "turn", 0);
        Emulator.set(game, "drawn", 1);
        // The opponent holds two 22s, yet the player's discard of a 22 leaves pendingAction at -1,
        // and the turn passes to the opponent.
        Emulator.set(game, "pendingAction", -1);
        MahjongGame.state = 3;
        press(game, "handleMenuKey", Canvas.FIRE);
        assertEquals(22, ((int[]) Emulator.get(game, "playerDiscards"))[1]);
        assertEquals(-1, Emulator.getInt(game, "pendingAction"));
        assertEquals(1, Emulator.getInt(game, "turn"));
    }
}
