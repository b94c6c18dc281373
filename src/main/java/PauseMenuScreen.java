/*
 * Pause menu with three entries: resume, sound on/off, and an entry that sets MahjongGame.state to
 * 15. nextScene loads the pause assets, then polls input every 250 ms until fire or key code -6
 * confirms the highlighted entry. The sound entry toggles, saves and keeps the menu open. The
 * other two entries set MahjongGame.state and return null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PauseMenuScreen extends Scene {

    private volatile int exitFlag;
    private int selection;
    private int cursorY;
    /**
     * Keeps paint from using the pause sprites before nextScene has loaded them.
     */
    private boolean ready = false;

    public final void paint(Graphics g) {
        if (!ready) {
            return;
        }

        LoadingScreen.drawBackground(g, 4);
        LoadingScreen.titleSprites.draw(g, 40, 20, 0);
        LoadingScreen.menuSprites.draw(g, 55, 68, 1);
        LoadingScreen.menuSprites.draw(g, 42, 100, 3);
        // Frame 8 shows the sound as on, frame 7 as off.
        if (LoadingScreen.soundOn) {
            LoadingScreen.menuSprites.draw(g, 104, 100, 8);
        } else {
            LoadingScreen.menuSprites.draw(g, 104, 100, 7);
        }
        LoadingScreen.menuSprites.draw(g, 55, 132, 5);
        // Entries are 32 px apart: selection 0, 1 and 2 put the arrows at y 70, 102 and 134.
        cursorY = 70 + selection * 32;
        LoadingScreen.menuSprites.draw(g, 132, cursorY, 10);
        LoadingScreen.menuSprites.draw(g, 24, cursorY, 11);
    }

    private void handleMenuInput() {
        switch (gameAction) {
            case Canvas.UP:
                // The +3 keeps the result non-negative, so up from entry 0 wraps to entry 2.
                selection = ((selection - 1) + 3) % 3;
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // Left/right on the sound entry toggles it directly
                if (selection == 1) {
                    // toggleSound flips soundOn as well as playing, so this toggles sound and then
                    // saves the new setting.
                    LoadingScreen.toggleSound(1 + LoadingScreen.currentLevel);
                    LoadingScreen.persist(true);
                }
                break;
            case Canvas.DOWN:
                selection = (selection + 1) % 3;
                break;
            case Canvas.FIRE:
                exitFlag = 1;
                break;
            default:
                if (keyCode == -6) {
                    exitFlag = 1;
                }
                break;
        }
        clearInput();
    }

    public final Scene nextScene() throws Exception {
        onStart(LoadingScreen.texts[50], "");
        LoadingScreen.loadPauseAssets();
        ready = true;
        selection = 0;
        while (true) {
            // Reset on each pass, so after the sound entry the menu waits for another confirm.
            exitFlag = 0;
            while (exitFlag == 0) {
                waitFrame(250L);
                if (gameAction == 0 && keyCode == 0) {
                    continue;
                }
                handleMenuInput();
            }
            switch (selection) {
                case 0:
                    // Resuming puts back the state the game saved before opening this menu.
                    MahjongGame.state = MahjongGame.stateBeforePause;
                    return null;

                case 1:
                    LoadingScreen.toggleSound(1 + LoadingScreen.currentLevel);
                    LoadingScreen.persist(true);
                    break;

                case 2:
                    MahjongGame.state = 15;
                    return null;
            }
        }
    }
}
