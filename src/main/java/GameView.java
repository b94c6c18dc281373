import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {

    public int pressedKeys;
    public int releasedKeys;

    public GameView() {
        super(false);
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        try {
            if (GameCanvas2.current.backgroundColor != -1) {
                // Fills 2 pixels past each edge so no stale pixels remain at the screen borders.
                g.setClip(-2, -2, GameCanvas2.getCanvas().getWidth() + 4, GameCanvas2.getCanvas().getHeight() + 4);
                g.setColor(GameCanvas2.current.backgroundColor);
                g.fillRect(-2, -2, GameCanvas2.getCanvas().getWidth() + 4, GameCanvas2.getCanvas().getHeight() + 4);
            }
            g.setFont(GameCanvas2.font);
            if (GameCanvas2.current.previous != null) {
                // The previous scene is painted before the active screen, so the screen appears on
                // top of it.
                GameCanvas2.current.previous.paint(g);
            }
            GameCanvas2.current.paint(g);
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }
        // Each game action sets its own bit; action 0 stands for a key with no game action.
        pressedKeys |= (1 << action);
        GameCanvas2.setInput(keyCode, action);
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
        // Only pauses when this view is the one being hidden.
        if (GameCanvas2.display.getCurrent() == this) {
            GameCanvas2.setRunState(2);
        }
    }

    public final void showNotify() {
        GameCanvas2.setRunState(1);
    }

}
