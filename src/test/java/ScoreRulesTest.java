/*
 * Scores fixed hands directly: each helper fills a fresh MahjongGame's hand, meld count, win flag
 * and current tile through Emulator, runs computeScore, and reads back the line names, values and
 * payout. Expected names are LoadingScreen.texts entries by index. Dealer and streak are
 * LoadingScreen statics that computeScore reads and changes, so each test sets them itself instead
 * of relying on test order. Every payout checked here is the capped point total times 200.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("score-rules");
    }

    /** Scores the player's win with the given 14 tiles and no melds, as prepareWinCheck does. */
    private static MahjongGame score(int winFlag, int currentTile, int... tiles) throws Exception {
        return scoreWithMelds(0, winFlag, currentTile, tiles);
    }

    /** As score, with the first meldEnd slots holding the player's melds. */
    private static MahjongGame scoreWithMelds(int meldEnd, int winFlag, int currentTile, int... tiles) throws Exception {
        MahjongGame game = new MahjongGame();
        // Only the first 14 slots of playerHand are overwritten; by the tests' convention the last
        // tile given equals currentTile.
        System.arraycopy(tiles, 0, (int[]) Emulator.get(game, "playerHand"), 0, 14);
        Emulator.set(game, "playerMeldEnd", meldEnd);
        Emulator.set(game, "winFlag", winFlag);
        Emulator.set(game, "currentTile", currentTile);
        Emulator.set(game, "discardsLeft", 36);
        Emulator.call(game, "computeScore");
        return game;
    }

    private static String[] names(MahjongGame game) {
        // copyOf cuts the array to scoreLineCount, so only the lines this score wrote are
        // compared.
        return Arrays.copyOf((String[]) Emulator.get(game, "scoreNames"), Emulator.getInt(game, "scoreLineCount"));
    }

    private static int[] values(MahjongGame game) {
        return Arrays.copyOf((int[]) Emulator.get(game, "scoreValues"), Emulator.getInt(game, "scoreLineCount"));
    }

    @Test
    public void pointsAreCappedAtThirteen() throws Exception {
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 0;
        // Tiles 0,0,0 through 8,8,8 plus 4 earn a 13-point line; with 2, 3 and 1 the sum is 19,
        // yet payout is 13 × 200 = 2600.
        MahjongGame game = score(-1, 4, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 4);
        String[] t = LoadingScreen.texts;
        assertArrayEquals(new String[] {t[46], t[43], t[30], t[34]}, names(game));
        assertArrayEquals(new int[] {13, 2, 3, 1}, values(game));
        assertEquals(13 * 200, Emulator.getInt(game, "payout"));
    }

    @Test
    public void aPungCompletedByTheDiscardIsNotConcealed() throws Exception {
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 0;
        String[] t = LoadingScreen.texts;
        // With winFlag 1, which the test name treats as a win on the discard, the pung of 7 loses
        // its concealed line: 2 + 4 + 1 + 1 = 8, or 1600.
        MahjongGame game = score(1, 7, 0, 0, 0, 7, 7, 11, 11, 11, 22, 22, 22, 33, 33, 7);
        assertArrayEquals(new String[] {t[22], t[23], t[31], t[34]}, names(game));
        assertEquals((2 + 4 + 1 + 1) * 200, Emulator.getInt(game, "payout"));

        // The dealer's win above raised the streak, as the streak test shows, so it is reset
        // before the winFlag -1 run.
        LoadingScreen.dealerStreak = 0;
        game = score(-1, 7, 0, 0, 0, 7, 7, 11, 11, 11, 22, 22, 22, 33, 33, 7);
        assertArrayEquals(new String[] {t[21], t[23], t[30], t[34]}, names(game));
    }

    @Test
    public void theDealersStreakGrowsWithEachWinAndEndsWithTheOtherSidesWin() throws Exception {
        String[] t = LoadingScreen.texts;
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 2;
        // With streak 2 the last line joins two texts with the count, is worth 5, and the win
        // raises the streak to 3.
        MahjongGame game = score(1, 25, 0, 1, 2, 3, 4, 5, 11, 12, 13, 16, 16, 16, 25, 25);
        String[] names = names(game);
        assertEquals(t[35] + 2 + t[36] + 2, names[names.length - 1]);
        assertEquals(5, values(game)[names.length - 1]);
        assertEquals(3, LoadingScreen.dealerStreak);

        // With dealer 1 the line still shows the streak of 3, which this win then ends.
        LoadingScreen.dealer = 1;
        game = score(1, 25, 0, 1, 2, 3, 4, 5, 11, 12, 13, 16, 16, 16, 25, 25);
        names = names(game);
        assertEquals(t[35] + 3 + t[36] + 3, names[names.length - 1]);
        assertEquals(0, LoadingScreen.dealerStreak);
    }

    @Test
    public void sevenPairsScoreFour() throws Exception {
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 0;
        MahjongGame game = score(-1, 34, 1, 1, 3, 3, 5, 5, 12, 12, 14, 14, 30, 30, 34, 34);
        String[] names = names(game);
        assertEquals(LoadingScreen.texts[41], names[names.length - 1]);
        assertEquals(4, values(game)[names.length - 1]);
    }

    @Test
    public void dragonAndSeatWindPungsScoreAndTheSeatWindFollowsTheDealer() throws Exception {
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 0;
        String[] t = LoadingScreen.texts;
        // 1 + 3 + 1 + 1 = 6 points, or 1200.
        MahjongGame game = score(-1, 25, 0, 1, 2, 11, 12, 13, 25, 30, 30, 30, 34, 34, 34, 25);
        assertArrayEquals(new String[] {t[19], t[30], t[34], t[38]}, names(game));
        assertArrayEquals(new int[] {1, 3, 1, 1}, values(game));
        assertEquals(1200, Emulator.getInt(game, "payout"));

        // The player who is not the dealer sits South.
        LoadingScreen.dealer = 1;
        game = score(-1, 25, 0, 1, 2, 11, 12, 13, 25, 30, 30, 30, 34, 34, 34, 25);
        assertFalse(Arrays.asList(names(game)).contains(t[38]));
        // Swapping the pung of 30 for 31 brings t[38] back, so that line follows dealer.
        game = score(-1, 25, 0, 1, 2, 11, 12, 13, 25, 31, 31, 31, 34, 34, 34, 25);
        assertTrue(Arrays.asList(names(game)).contains(t[38]));
    }

    @Test
    public void windAndDragonSetsScoreTheirPatterns() throws Exception {
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 0;
        String[] t = LoadingScreen.texts;
        assertEquals(t[15], names(score(-1, 34, 30, 30, 30, 31, 31, 31, 32, 32, 32, 33, 33, 33, 34, 34))[0]);
        assertEquals(t[16], names(score(-1, 2, 0, 1, 30, 30, 30, 31, 31, 31, 32, 32, 32, 33, 33, 2))[0]);
        assertEquals(t[17], names(score(-1, 5, 0, 1, 2, 5, 34, 34, 34, 35, 35, 35, 36, 36, 36, 5))[0]);
        assertEquals(t[18], names(score(-1, 13, 0, 1, 2, 11, 12, 34, 34, 34, 35, 35, 35, 36, 36, 13))[0]);
    }

    @Test
    public void aStraightNeedsAllNineRanks() throws Exception {
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 0;
        String[] t = LoadingScreen.texts;
        // Ranks 0 to 7 are held but 8 is not, so no straight line: 3 + 1 = 4, or 800.
        MahjongGame game = score(-1, 11, 0, 1, 2, 3, 4, 5, 5, 6, 7, 11, 12, 12, 12, 11);
        assertArrayEquals(new String[] {t[30], t[34]}, names(game));
        assertEquals(800, Emulator.getInt(game, "payout"));
    }

    @Test
    public void aConcealedKongKeepsTheHandConcealedAndAnExposedChowRulesOutSevenPairs() throws Exception {
        LoadingScreen.dealer = 0;
        LoadingScreen.dealerStreak = 0;
        String[] t = LoadingScreen.texts;
        // Three meld slots hold -1, 25, -11, which the test name calls a concealed kong; the score
        // matches the plain concealed hand of the straight test.
        MahjongGame game = scoreWithMelds(3, -1, 33, -1, 25, -11, 0, 1, 2, 10, 11, 12, 20, 21, 22, 33, 33);
        assertArrayEquals(new String[] {t[30], t[34]}, names(game));

        // Melded 1, 2, 3 plus the hand tiles sort into seven pairs, so the seven-pairs line must
        // be absent only because of the meld.
        game = scoreWithMelds(3, -1, 30, 1, 2, 3, 1, 2, 3, 5, 5, 6, 6, 7, 7, 30, 30);
        assertFalse(Arrays.asList(names(game)).contains(t[41]));
    }
}
