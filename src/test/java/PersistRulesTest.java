import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PersistRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("persist-rules");
    }

    private static void scramble() {
        LoadingScreen.savedCoins = 1;
        LoadingScreen.coins = 2;
        LoadingScreen.stars = 1;
        LoadingScreen.lives = 4;
        LoadingScreen.currentLevel = 2;
        LoadingScreen.levelUnlocks[1] = 1;
        LoadingScreen.soundOn = false;
        LoadingScreen.saveLoaded = false;
    }

    @Test
    public void aRecordNeverSavedGivesTheStartingCoinsAndSound() {
        scramble();
        ResourceLoader.body = new byte[150];
        LoadingScreen.persist(false);
        assertTrue(LoadingScreen.saveLoaded);
        assertEquals(5000, LoadingScreen.savedCoins);
        assertEquals(5000, LoadingScreen.coins);
        assertTrue(LoadingScreen.soundOn);
        assertEquals(0, LoadingScreen.currentLevel);
    }

    @Test
    public void aShortRecordResetsEverything() {
        scramble();
        ResourceLoader.body = new byte[] {1, 0x03, 0x20};
        LoadingScreen.persist(false);
        assertEquals(5000, LoadingScreen.savedCoins);
        assertEquals(5000, LoadingScreen.coins);
        assertEquals(0, LoadingScreen.stars);
        assertEquals(0, LoadingScreen.lives);
        assertEquals(0, LoadingScreen.currentLevel);
        assertEquals(0, LoadingScreen.levelUnlocks[1]);
        assertTrue(LoadingScreen.soundOn);
    }
}
