/*
 * Holds one image and a table of frame rectangles {x, y, width, height}. It draws a frame by
 * clipping to the frame's size and drawing the whole image shifted so that frame lands inside the
 * clip. Both draw methods shift the position by (8, 22) and then set the clip to 176x220.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public String name;
    public Image image;
    public short[][] frames;

    public SpriteSheet(String name, short[][] frames) {
        this.name = name;
        this.frames = frames;
        loadImage();
    }

    private void loadImage() {
        if (name != null) {
            try {
                image = ResourceLoader.loadImage(name);
            } catch (Throwable t) {
            }
            // Load errors are swallowed here; a still-null image is then raised as
            // OutOfMemoryError, so a missing image fails the same way as low memory.
            System.gc();
            if (image == null) {
                throw new OutOfMemoryError();
            }
        }
    }

    public final int getFrameHeight(int index) {
        return frames[index][3];
    }

    public final void draw(Graphics g, int x, int y, int frame) {
        // clipRect intersects with the current clip. For example, frame (30,1,6,7) at (18,65)
        // clips to (56,88,6,7) and draws the image at (26,86).
        g.clipRect(8 + x, 22 + y, frames[frame][2], frames[frame][3]);
        // Drawing the whole image offset by the frame's source corner puts that frame at the
        // clipped spot.
        g.drawImage(image, (8 + x) - frames[frame][0], (22 + y) - frames[frame][1], Graphics.TOP | Graphics.LEFT);
        // This sets a fixed 176x220 clip rather than restoring the caller's earlier clip.
        g.setClip(0, 0, 176, 220);
    }

    public final void drawClipped(Graphics g, int x, int y, int frame, int clipWidth) {
        // Uses clipWidth in place of the frame's width, so only the frame's left part shows.
        g.clipRect(8 + x, 22 + y, clipWidth, frames[frame][3]);
        g.drawImage(image, (8 + x) - frames[frame][0], (22 + y) - frames[frame][1], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
    }
}
