/*
 * A full-screen GameCanvas that paints the active Scene, with any scene held in its previous field
 * drawn beneath it, and turns key events into game-action bitmasks. A press sets bit (1 << action)
 * in pressedKeys and passes both the raw code and the action to Scene.setInput. A release only
 * sets its bit in releasedKeys. The visibility callbacks pass run states to Scene, using the same
 * values Joymaster uses for pausing and starting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {

    public int pressedKeys;
    public int releasedKeys;

    public GameView() {
        // Passing false keeps key events flowing, so keyPressed and keyReleased are called for
        // game keys too.
        super(false);
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        // Any exception from filling the background or from either scene's paint is swallowed, so
        // a failed draw just leaves that frame partly painted.
        try {
            // A backgroundColor of -1 skips clearing; otherwise the fill reaches 2 px past every
            // canvas edge.
            if (Scene.current.backgroundColor != -1) {
                g.setClip(-2, -2, Scene.getCanvas().getWidth() + 4, Scene.getCanvas().getHeight() + 4);
                g.setColor(Scene.current.backgroundColor);
                g.fillRect(-2, -2, Scene.getCanvas().getWidth() + 4, Scene.getCanvas().getHeight() + 4);
            }
            g.setFont(Scene.font);
            if (Scene.current.previous != null) {
                // The previous scene is painted before the active screen, so the screen appears on
                // top of it.
                Scene.current.previous.paint(g);
            }
            Scene.current.paint(g);
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            // getGameAction rejects codes it cannot map; such keys fall back to action 0 and set
            // bit 0.
            action = 0;
        }
        // Bits only accumulate here, e.g. FIRE (8) sets 256; nothing in this class clears them.
        pressedKeys |= (1 << action);
        Scene.setInput(keyCode, action);
    }

    public final void keyReleased(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }
        releasedKeys |= (1 << action);
    }

    public final void hideNotify() {
        // The state changes only while this canvas is still the display's current Displayable; 2
        // is the value pauseApp passes.
        if (Scene.display.getCurrent() == this) {
            Scene.setRunState(2);
        }
    }

    public final void showNotify() {
        Scene.setRunState(1);
    }

}
