/*
 * Picks the menu entry reached by one UP from the top, which wraps to the last entry, and answers
 * the message shown. It checks the message text, that the MIDlet ends, and that Scene.current
 * falls back to Scene.idleScene.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitShowsTheDownloadMessageAndEndsTheMidlet() throws Exception {
        Emulator.start("exit");
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Emulator.action(Canvas.UP);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.answerMessage().contains("\u4e0b\u8f09\u6b63\u5f0f\u7248"));
        Emulator.await("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertTrue(Scene.current == Scene.idleScene);
    }
}
