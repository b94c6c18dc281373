/*
 * Level picker that cycles through three levels, each with its own background tile, level sprite
 * and sound, and then starts a MahjongGame. nextScene loads the assets and sets ready so paint may
 * draw. It then polls input every 250 ms until fire or key code -6 sets exitFlag. All level state
 * lives in LoadingScreen's static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen extends Scene {

    private volatile int exitFlag;
    private int animFrame;
    /**
     * Keeps paint from using menuSprites and levelSprites before nextScene has loaded them.
     */
    private boolean ready = false;

    public final void paint(Graphics g) {
        if (!ready) {
            return;
        }

        LoadingScreen.drawBackground(g, LoadingScreen.levelSpriteIds[LoadingScreen.currentLevel]);
        LoadingScreen.menuSprites.draw(g, 18, 0, 4);
        LoadingScreen.menuSprites.draw(g, 79, 21, 5);
        // A level whose cleared flag is 1 gets a blinking marker, shown on every second repaint.
        if ((LoadingScreen.levelsCleared[LoadingScreen.currentLevel] == 1) && ((++animFrame) % 2) == 0) {
            LoadingScreen.menuSprites.draw(g, 95, 68, 3);
        }
        LoadingScreen.menuSprites.draw(g, 108, 104, 0);
        LoadingScreen.menuSprites.draw(g, 118, 128, 1);
        LoadingScreen.menuSprites.draw(g, 107, 152, 2);
        // The level sprite's bottom edge sits at y 198 whatever that level's frame height is.
        LoadingScreen.levelSprites.draw(g, -8, 198 - LoadingScreen.levelSprites.getFrameHeight(0), 0);
        g.setColor(0);
        drawText(g, LoadingScreen.texts[56], (160 - Scene.stringWidth(Scene.getFont(), LoadingScreen.texts[56])) + 8, 42 + (24 - Scene.getFont().getHeight()) / 2 + 22);
    }

    private void handleLevelInput() {
        switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT:
                // The +3 keeps the index non-negative: from level 0, -1 + 3 = 2, so it wraps to
                // the last level, where Java's % alone would give -1.
                LoadingScreen.currentLevel = ((--LoadingScreen.currentLevel) + 3) % 3;
                LoadingScreen.loadLevelSprites();
                // Sounds 1..3 belong to levels 0..2; the sprites are reloaded first so the next
                // paint shows the new level.
                LoadingScreen.sounds[1 + LoadingScreen.currentLevel].play(0);
                // Restarts the blink phase for the newly chosen level.
                animFrame = 0;
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                LoadingScreen.currentLevel = (++LoadingScreen.currentLevel) % 3;
                LoadingScreen.loadLevelSprites();
                LoadingScreen.sounds[1 + LoadingScreen.currentLevel].play(0);
                animFrame = 0;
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
        // Clears the handled key so the next poll does not act on it again.
        clearInput();
    }

    public final Scene nextScene() throws Exception {
        onStart(LoadingScreen.texts[50], "");
        LoadingScreen.loadLevelSelectAssets();
        LoadingScreen.loadLevelSprites();
        ready = true;
        LoadingScreen.sounds[1 + LoadingScreen.currentLevel].play(0);
        exitFlag = 0;
        while (exitFlag != 1) {
            waitFrame(250L);
            // Nothing pressed since the last clear, so the frame passes without handling input.
            if (gameAction == 0 && keyCode == 0) {
                continue;
            }
            handleLevelInput();
        }
        // Each game started from here begins with fresh coins and dealer, saved before MahjongGame
        // is created.
        LoadingScreen.resetProgress();
        return new MahjongGame();
    }

}
