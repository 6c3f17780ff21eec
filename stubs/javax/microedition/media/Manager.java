/*
 * Device stand-in for the camera: MicroEmulator's Manager has no capture player. This Manager
 * gives "capture://video" a player whose VideoControl shows a preview item and takes real PNG
 * snapshots (drawn with Java SE image code). It takes the place of MicroEmulator's Manager on the
 * class path; nothing else of it is used.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    public static Player createPlayer(String locator) throws MediaException {
        // Only the capture locator gives a player here, while a real Manager also builds players
        // for other locators.
        if (!"capture://video".equals(locator)) throw new MediaException("no player for " + locator);
        return new Camera();
    }

    static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;
        private int shots;

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[]{this};
        }

        /**
         * Ignores mode and arg and returns a new fixed grey preview on each call, while a real
         * VideoControl shows live video and refuses a second call.
         */
        public Object initDisplayMode(int mode, Object arg) {
            Image preview = Image.createImage(160, 120);
            Graphics g = preview.getGraphics();
            g.setColor(0x404040);
            g.fillRect(0, 0, 160, 120);
            g.setColor(0xffffff);
            g.drawString("camera", 80, 50, Graphics.TOP | Graphics.HCENTER);
            return new ImageItem(null, preview, Item.LAYOUT_CENTER, "camera");
        }

        /**
         * Empty body: nothing is shown or hidden, unlike a real VideoControl.
         */
        public void setVisible(boolean visible) {
        }

        /** a PNG of the size the type asks for, e.g. "encoding=png&width=160&height=120" */
        public byte[] getSnapshot(String type) throws MediaException {
            int w = number(type, "width=", 160), h = number(type, "height=", 120);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(40 + shots * 30 % 200, 90, 160));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.drawString("snapshot " + ++shots, 10, h / 2);
            g.dispose();
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                return png.toByteArray();
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
        }

        private static int number(String type, String key, int fallback) {
            int at = type == null ? -1 : type.indexOf(key);
            if (at < 0) return fallback;
            int end = type.indexOf('&', at);
            return Integer.parseInt(type.substring(at + key.length(), end < 0 ? type.length() : end));
        }

        public void realize() { state = REALIZED; }
        public void prefetch() { state = PREFETCHED; }
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { state = REALIZED; }
        public void close() { state = CLOSED; }
        public long setMediaTime(long t) { return 0; }
        public long getMediaTime() { return TIME_UNKNOWN; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "video/x-raw"; }
        public void setLoopCount(int count) { }
        /**
         * Listeners are dropped, so no player events are ever delivered, unlike a real Player.
         */
        public void addPlayerListener(PlayerListener l) { }
        public void removePlayerListener(PlayerListener l) { }
    }
}
