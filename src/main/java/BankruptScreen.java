/*
 * Shows a single screen that plays a sound once, loads its assets, and draws a background, a title
 * sprite and centred text until a key is pressed, then opens the home menu.
 */
import javax.microedition.lcdui.Graphics;

public final class BankruptScreen extends Scene
{
    private boolean active;

    public BankruptScreen()
    {
        active = false;
    }
    public final void paint(Graphics g) {
		if (!active) {
			return;
		}
		LoadingScreen.drawBackground(g, 4);
		LoadingScreen.titleSprites.draw(g, 6, 73, 0);
		// The text is centred in a 160-pixel width and then shifted 8 pixels right; for example, a
		// width of 60 gives x = 58.
		drawText(g, LoadingScreen.texts[1], (160 - stringWidth(
				getFont(), LoadingScreen.texts[1])) / 2 + 8, 158);
	}
    public final Scene nextScene() throws Exception {
		onStart(LoadingScreen.texts[49], "");
		LoadingScreen.sounds[6].play(1);
		LoadingScreen.loadBankruptAssets();
		active = true;
		while (keyCode == 0) {
			waitFrame(250L);
		}
		return new HomeScreen();
	}

}
