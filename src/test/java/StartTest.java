/*
 * Starts the MIDlet through Emulator and checks what startup leaves behind: 58 texts, 7 loaded
 * sounds, five sprite sheets with images, a "jms" record store holding two records, and 5000 coins
 * on each side.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void loadsTheResourcesAndOpensTheMainMenu() throws Exception {
        Emulator.start("start");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Joymaster);
        // Scene.midlet must be the running MIDlet instance itself.
        assertSame(MIDletBridge.getCurrentMIDlet(), Scene.midlet);
        assertEquals(58, LoadingScreen.texts.length);
        assertEquals(7, LoadingScreen.sounds.length);
        for (SoundManager sound : LoadingScreen.sounds) {
            assertNotNull(sound.data);
        }
        for (SpriteSheet sheet : new SpriteSheet[] {LoadingScreen.background, LoadingScreen.tileSprites,
                LoadingScreen.numberSprites, LoadingScreen.iconSprites, LoadingScreen.menuSprites}) {
            assertNotNull(sheet.image);
        }
        RecordStore store = RecordStore.openRecordStore("jms", false);
        assertEquals(2, store.getNumRecords());
        // Record 2 must be exactly 150 bytes long.
        assertEquals(150, store.getRecordSize(2));
        store.closeRecordStore();
        assertEquals(5000, LoadingScreen.opponentCoins);
        assertEquals(5000, LoadingScreen.playerCoins);
    }
}
