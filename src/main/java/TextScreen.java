/*
 * Help screen: at construction it wraps text entry 54 into lines at most 152 px wide, and paint
 * shows one page of them starting at scrollOffset. nextScene loads the help sheet and polls input
 * every 250 ms. Up/left and right/down move a whole page, and fire or key code -7 returns to
 * HomeScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends Scene {

    private volatile int exitFlag;
    public int scrollOffset;
    public final int lineHeight;
    public final int linesPerPage;
    public final String[] lines;
    private boolean ready = false;

    public TextScreen() {
        lineHeight = Scene.font.getHeight();
        // With a 16 px font, 144 / 16 = 9 lines fit on a page.
        linesPerPage = 144 / lineHeight;
        lines = TextScreen.wrapText(LoadingScreen.texts[54]);
    }

    public final void paint(Graphics g) {
        if (!ready) {
            return;
        }

        LoadingScreen.drawBackground(g, 4);
        drawLines(g, lines);
        LoadingScreen.menuSprites.draw(g, 6, 156, 0);
    }

    // Splits text into lines of at most 152 pixels; '*' forces a line break
    private static String[] wrapText(String text) {
        String[] lines = null;
        if (text != null) {
            StringBuffer buffer = new StringBuffer();
            Vector lineList = new Vector();
            // This holds the last index, so the test i == length flushes the final chunk.
            int length = text.length() - 1;
            int width = 0;
            int start = 0;

            for (int i = 0; i <= length; i++) {
                char ch = text.charAt(i);
                // A chunk ends at the last character, at any character at or above 0x100 (so each
                // such character is its own chunk), at '*', at a space, or at the listed
                // punctuation.
                if ((i == length) || (ch >= 0x100) || (ch == '*') || (ch == ' ') || (ch == '-') || (ch == ',') || (ch == '.') || (ch == '?') || (ch == '!') || (ch == ':') || (ch == ';')) {
                    // A '*' or space is left out of the chunk; any other break character stays in
                    // it. For "Hi, you", the chunks are "Hi,", then "" at the space, then "you".
                    String chunk = text.substring(start, i + ((ch == '*') || (ch == ' ') ? 0 : 1));
                    int advance = Scene.stringWidth(Scene.getFont(), chunk);
                    // When a chunk would overflow, it starts a new line whose width is its own
                    // advance; a chunk wider than 152 px still takes a line by itself.
                    if ((width += advance) > 152) {
                        width = advance;
                        lineList.addElement(buffer.toString());
                        buffer.setLength(0);
                    }
                    buffer.append(chunk);
                    if (ch == ' ') {
                        // A space's width is counted after its chunk, so it can push the next
                        // chunk onto a new line.
                        width += Scene.font.charWidth(' ');
                        buffer.append(' ');
                    }
                    // A '*' ends the line even if the line is empty.
                    if (ch == '*') {
                        width = 0;
                        lineList.addElement(buffer.toString());
                        buffer.setLength(0);
                    }
                    start = i + 1;
                }
            }
            // Flushes the remainder, so non-null text gives at least one line; null text returns
            // null.
            lineList.addElement(buffer.toString());
            buffer.setLength(0);

            lines = new String[lineList.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) lineList.elementAt(i);
            }
        }
        return lines;
    }

    private void drawLines(Graphics g, String[] lines) {
        g.setColor(0);
        for (int i = 0; i < linesPerPage; i++) {
            if (scrollOffset + i < lines.length) {
                drawText(g, lines[scrollOffset + i], 12, 4 + (i * lineHeight) + 22);
            }
        }
    }

    private void handleTextInput() {
        switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT:
                // Goes back a page and stops at 0: with 9 lines per page, offset 18 goes to 9, but
                // 9 goes to 0.
                scrollOffset = (scrollOffset > linesPerPage) ? (scrollOffset - linesPerPage) : 0;
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                // Moves forward only if the next page has a line to show: with 20 lines and 9 per
                // page, the offset goes 0, 9, 18 and then stays at 18.
                scrollOffset = ((scrollOffset + linesPerPage) < lines.length) ? (scrollOffset + linesPerPage) : scrollOffset;
                break;
            case Canvas.FIRE:
                exitFlag = 1;
                break;
            default:
                if (keyCode == -7) {
                    exitFlag = 1;
                }
                break;
        }
        clearInput();
    }

    public final Scene nextScene() throws Exception {
        onStart("", LoadingScreen.texts[48]);
        // Black instead of -1, so GameView clears the screen each paint.
        super.backgroundColor = 0;
        LoadingScreen.loadHelpAssets();
        ready = true;
        scrollOffset = 0;
        exitFlag = 0;
        while (exitFlag != 1) {
            waitFrame(250L);
            if (gameAction == 0 && keyCode == 0) {
                continue;
            }
            handleTextInput();
        }
        return new HomeScreen();
    }

}
