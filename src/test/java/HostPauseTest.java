import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostPauseTest {

    @Test
    public void aPausedAppHandlesNoKeyUntilItIsResumed() throws Exception {
        Emulator.start("host-pause");
        GameCanvas2 menu = GameCanvas2.current;
        MIDletBridge.getMIDletAccess().pauseApp();
        GameCanvas2.sleep(700);
        Emulator.send(Emulator.code(Canvas.DOWN));
        GameCanvas2.sleep(700);
        assertEquals(0, Emulator.getInt(menu, "selected"));

        MIDletBridge.getMIDletAccess().startApp();
        Emulator.await("key handled", () -> Emulator.getInt(menu, "selected") == 1);
    }
}
