/*
 * Checks TextScreen's private wrapText: an asterisk forces a break and is dropped, and other lines
 * break only when the next character would pass 152 pixels in the scene font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextWrapRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("wrap-rules");
    }

    /**
     * wrapText is private and static, so it is reached by reflection and invoked with a null
     * receiver.
     */
    private static String[] wrap(String text) throws Exception {
        Method wrap = TextScreen.class.getDeclaredMethod("wrapText", String.class);
        wrap.setAccessible(true);
        return (String[]) wrap.invoke(null, text);
    }

    @Test
    public void anAsteriskBreaksTheLineAndIsDropped() throws Exception {
        assertArrayEquals(new String[] {"keys:", "fire, go"}, wrap("keys:*fire, go"));
        // A trailing asterisk still yields one empty final line.
        assertArrayEquals(new String[] {"end", ""}, wrap("end*"));
    }

    @Test
    public void linesWrapBefore152Pixels() throws Exception {
        String text = "\u624b\u724c\u6e4a\u6210\u56db\u7d44\u9806\u5b50\u6216\u523b\u5b50\u52a0\u4e00\u5c0d"
                + "\u5373\u53ef\u80e1\u724c\uff0c\u6bcf\u53f0\u4e8c\u767e\u91d1\u5e63";
        String[] lines = wrap(text);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(Scene.stringWidth(Scene.getFont(), line) <= 152);
        }
        // A line is only broken when the next character would not fit.
        assertTrue(Scene.stringWidth(Scene.getFont(), lines[0] + lines[1].charAt(0)) > 152);
        // Joining the lines restores the text, so wrapping with no asterisk drops or adds no
        // character.
        assertEquals(text, String.join("", lines));
    }
}
