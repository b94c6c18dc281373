/*
 * Pauses the MIDlet, sends DOWN while it is paused and checks that the menu selection stays 0.
 * After startApp the same key is handled and the selection moves to 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostPauseTest {

    @Test
    public void aPausedAppHandlesNoKeyUntilItIsResumed() throws Exception {
        Emulator.start("host-pause");
        Scene menu = Scene.current;
        MIDletBridge.getMIDletAccess().pauseApp();
        Scene.sleep(700);
        Emulator.send(Emulator.code(Canvas.DOWN));
        Scene.sleep(700);
        assertEquals(0, Emulator.getInt(menu, "selected"));

        MIDletBridge.getMIDletAccess().startApp();
        Emulator.await("key handled", () -> Emulator.getInt(menu, "selected") == 1);
    }
}
