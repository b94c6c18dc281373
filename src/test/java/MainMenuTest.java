/*
 * Checks that the main menu cursor wraps, and that LEFT and RIGHT on the sound entry turn sound
 * off and on, mute SoundManager to match, and write the setting to byte 17 of the saved record
 * each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {

    /** Byte 17 of the saved record: after the flag and eight shorts. */
    private static boolean savedSound() throws Exception {
        DataInputStream saved = Emulator.savedRecord();
        saved.skipBytes(17);
        return saved.readBoolean();
    }

    @Test
    public void theCursorWrapsAndTheSoundEntryTogglesAndSavesTheSetting() throws Exception {
        Emulator.start("menu");
        Scene menu = Scene.current;
        Emulator.action(Canvas.UP);
        // UP from the first entry wraps to the last, entry 4; three DOWNs then go 0, 1, 2.
        assertEquals(4, Emulator.getInt(menu, "selected"));
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        assertEquals(2, Emulator.getInt(menu, "selected"));

        Emulator.action(Canvas.LEFT);
        assertFalse(LoadingScreen.soundOn);
        assertTrue(SoundManager.muted);
        assertFalse(savedSound());
        Emulator.action(Canvas.RIGHT);
        assertTrue(LoadingScreen.soundOn);
        assertFalse(SoundManager.muted);
        assertTrue(savedSound());
        // Toggling sound leaves the cursor on the sound entry.
        assertEquals(2, Emulator.getInt(menu, "selected"));
    }
}
