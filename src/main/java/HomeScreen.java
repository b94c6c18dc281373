/*
 * Runs the home menu, which has five entries chosen with UP and DOWN. The menu waits at 250 ms per
 * frame until FIRE or key -6 is pressed, and then maps the chosen entry to the next scene. Entry 2
 * toggles sound instead of leaving the menu, and LEFT or RIGHT on that entry toggles sound
 * directly. The paint method draws only after nextScene has loaded the assets and set active, and
 * the cursor position is recomputed on every frame from selected.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HomeScreen extends Scene
{
    /**
     * Set to 1 by handleInput, which ends the inner wait loop in nextScene; the loop resets it to
     * 0 on each pass.
     */
    private volatile int exitRequested;
    private int selected;
    private int selectedY;
    private boolean active;

    public HomeScreen()
    {
active = false;
	}
	public final void paint(Graphics g) {
		if (!active) {
			return;
		}
		LoadingScreen.drawBackground(g, 0);

		// 主頁標題
		LoadingScreen.titleSprites.draw(g, 11, 28, 0);

		for (int i = 30; i < 37; i++) {
			// Draws the seven tiles 30 to 36 in a row at x = 45, 55, …, 105 and y = 8.
			drawItem(g, i, 45 + (i - 30) * 10, 8);
		}

		// 制式按鈕
		LoadingScreen.menuSprites.draw(g, 55, 80, 0);
		LoadingScreen.menuSprites.draw(g, 55, 96, 1);
		LoadingScreen.menuSprites.draw(g, 42, 112, 3);

		if (LoadingScreen.soundOn) {
			LoadingScreen.menuSprites.draw(g, 104, 112, 8);
		} else {
			LoadingScreen.menuSprites.draw(g, 104, 112, 7);
		}

		LoadingScreen.menuSprites.draw(g, 55, 128, 2);
		LoadingScreen.menuSprites.draw(g, 55, 144, 5);
		// 制式游標
		this.selectedY = (82 + this.selected * 16);
		LoadingScreen.menuSprites.draw(g, 132, this.selectedY, 10);
		LoadingScreen.menuSprites.draw(g, 24, this.selectedY, 11);

		LoadingScreen.menuSprites.draw(g, 35, 164, 9);
	}
	//先画底图39，在其下方画第i帧，再在左上偏一格画45号框
	private static void drawItem(Graphics g, int i, int x, int y) {
		LoadingScreen.tileSprites.draw(g, x, y, 39);
		LoadingScreen.tileSprites.draw(g, x, y + LoadingScreen.tileFrames[39][3], i);
		LoadingScreen.tileSprites.draw(g, x - 1, y - 1, 45);
	}
    /**
     * Left or right on entry 2 toggles sound in place. FIRE or keyCode -6 ends the inner loop in
     * nextScene.
     */
    private void handleInput()
    {
        switch(Scene.gameAction)
        {
        case Canvas.LEFT:
        case Canvas.RIGHT:
            if(selected == 2)
            {
                LoadingScreen.toggleSound(0);
                LoadingScreen.persist(true);
            }
            break;

        case Canvas.FIRE:
            exitRequested = 1;
            break;

        case Canvas.UP:
            // Wraps around the five entries: pressing UP from 0 gives (-1 + 5) % 5 = 4.
            selected = (--selected + 5) % 5;
            break;

        case Canvas.DOWN:
            // Pressing DOWN from 4 gives 5 % 5 = 0, which wraps to the top.
            selected = ++selected % 5;
            break;

        default:
            if(Scene.keyCode == -6)
            {
                exitRequested = 1;
            }
            break;
        }
        // Clearing the input here makes each key press act only once, because nextScene skips
        // frames that have no input.
        Scene.clearInput();
    }
    public final Scene nextScene() throws Exception
    {
        onStart(LoadingScreen.texts[50], "");
        LoadingScreen.persist(false);
        // Brings the sound manager's mute state into line with the stored sound setting before the
        // menu music starts; play(0) loops that music without end.
        SoundManager.setMuted(!LoadingScreen.soundOn);
        LoadingScreen.sounds[0].play(0);
        LoadingScreen.loadHomeAssets();
        active = true;
        for(selected = 0; true;)
        {
            for(exitRequested = 0; exitRequested != 1;)
            {
                waitFrame(250L);
                // Frames with no key code and no game action are skipped, so handleInput runs only
                // on real input.
                if(gameAction == 0 && keyCode == 0)
                {
                    continue;
                }
                handleInput();
            }
            switch(selected)
            {
            case 3:
                return new TextScreen();

            case 0:
                return new LevelSelectScreen();

            case 1:
                LoadingScreen.loadLevelSprites();
                return new MahjongGame();

            case 2:
                // After the sound is toggled the outer loop runs again, so the menu stays open
                // with the same entry selected.
                LoadingScreen.toggleSound(0);
                LoadingScreen.persist(true);
                break;

            case 4:
                Scene.openDownloadPage(2);
                // Returning null ends the scene chain in Scene.run, which then shuts the program
                // down.
                return null;

            default:
                break;
            }
        }

    }
}
