/*
 * Opens help from the fourth menu entry and checks that DOWN scrolls by one page of linesPerPage,
 * that UP goes back to the top, and that the right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpPagesThroughItsLinesAndTheRightSoftKeyGoesBack() throws Exception {
        Emulator.start("help");
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        TextScreen help = (TextScreen) Emulator.awaitScene(TextScreen.class);
        assertTrue(help.lines.length > help.linesPerPage);

        Emulator.action(Canvas.DOWN);
        assertEquals(help.linesPerPage, help.scrollOffset);
        Emulator.action(Canvas.UP);
        assertEquals(0, help.scrollOffset);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.awaitScene(HomeScreen.class);
    }
}
