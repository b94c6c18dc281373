/*
 * Calls LoadingScreen.persist(false) directly on record bodies placed in ResourceLoader.body and
 * checks what it restores. scramble first moves every progress field away from its starting value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PersistRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("persist-rules");
    }

    /**
     * Each value differs from what a fresh load gives, so each assertion shows the field was
     * rewritten.
     */
    private static void scramble() {
        LoadingScreen.playerCoins = 1;
        LoadingScreen.opponentCoins = 2;
        LoadingScreen.dealer = 1;
        LoadingScreen.dealerStreak = 4;
        LoadingScreen.currentLevel = 2;
        LoadingScreen.levelsCleared[1] = 1;
        LoadingScreen.soundOn = false;
        LoadingScreen.saveLoaded = false;
    }

    @Test
    public void aRecordNeverSavedGivesTheStartingCoinsAndSound() {
        scramble();
        // A body of 150 zero bytes still loads 5000 coins each, sound on and level 0, and marks
        // the save loaded.
        ResourceLoader.body = new byte[150];
        LoadingScreen.persist(false);
        assertTrue(LoadingScreen.saveLoaded);
        assertEquals(5000, LoadingScreen.playerCoins);
        assertEquals(5000, LoadingScreen.opponentCoins);
        assertTrue(LoadingScreen.soundOn);
        assertEquals(0, LoadingScreen.currentLevel);
    }

    @Test
    public void aShortRecordResetsEverything() {
        scramble();
        // Three bytes are too few for the record, so every field goes back to its starting value
        // rather than reading the little there is.
        ResourceLoader.body = new byte[] {1, 0x03, 0x20};
        LoadingScreen.persist(false);
        assertEquals(5000, LoadingScreen.playerCoins);
        assertEquals(5000, LoadingScreen.opponentCoins);
        assertEquals(0, LoadingScreen.dealer);
        assertEquals(0, LoadingScreen.dealerStreak);
        assertEquals(0, LoadingScreen.currentLevel);
        assertEquals(0, LoadingScreen.levelsCleared[1]);
        assertTrue(LoadingScreen.soundOn);
    }
}
