import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeptProgressTest {

    /**
     * The first run, in a JVM of its own: it starts a hand at the second level, the hand's coins
     * stand at 5800 and 4200, and the pause menu turns sound off, which saves all of it.
     */
    public static void main(String[] args) throws Exception {
        Emulator.start("kept");
        Emulator.action(Canvas.FIRE);
        Emulator.awaitScene(LevelSelectScreen.class);
        // Level index 1 is the second level.
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.FIRE);
        Emulator.awaitDeal();
        LoadingScreen.playerCoins = 5800;
        LoadingScreen.opponentCoins = 4200;
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.awaitScene(PauseMenuScreen.class);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        System.exit(LoadingScreen.soundOn ? 1 : 0);
    }

    @Test
    public void progressAndTheSoundSettingAreReadBackOnTheNextStart() throws Exception {
        // A separate JVM means the next start reads the saved record, not static fields left in
        // memory.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "KeptProgressTest")
                .redirectErrorStream(true).redirectOutput(new File("target/kept-first-run.log")).start();
        assertEquals(0, first.waitFor());

        // The second start must see what the first run saved, so user.home is set before launch.
        System.setProperty("user.home", new File("target/home/kept").getAbsolutePath());
        Emulator.launch();
        assertFalse(LoadingScreen.soundOn);
        assertEquals(1, LoadingScreen.currentLevel);
        assertEquals(5800, LoadingScreen.playerCoins);
        assertEquals(4200, LoadingScreen.opponentCoins);
    }
}
