import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: one row of square frames, as tall as the image.
 */
public final class Sprite {
    public Image image;
    public int width, height;
    /** the frame "DQ" groups of a frame script use */
    public int baseFrame;
    private int frames;

    public Sprite(Image image) {
        this.image = image;
        height = width = image.getHeight();
        frames = Math.max(1, image.getWidth() / width);
    }

    /** the frames of a pose, stepping every 4 ticks, centred on x, y */
    public void draw(Graphics g, int x, int y, int pose, int tick) {
        drawFrame(g, x, y, pose + ((tick >> 2) & 1), false);
    }

    /** a fighter standing with its feet on y */
    public void drawFighter(Graphics g, Fighter fighter, int x, int y, int tick) {
        draw(g, x + 8, y - height / 2, fighter.pose, tick);
    }

    /** one frame centred on x, y */
    public void drawFrame(Graphics g, int x, int y, int frame, boolean actorFrame) {
        frame = Math.abs(frame) % frames;
        g.setClip(x - width / 2, y - height / 2, width, height);
        g.drawImage(image, x - width / 2 - frame * width, y - height / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }
}
