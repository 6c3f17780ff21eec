/*
 * Drives display and input on one full-screen canvas. Its frame thread runs about every 80 ms: it
 * updates the shared frame counter and clock, has AppContext dispatch queued lines, polls a held
 * pointer, and paints synchronously. Painting draws the base screen, then the screen stack from
 * bottom to top, then scrolling notices and a waiting indicator. Keys and taps go the other way,
 * from the top screen down until one consumes them, ending at the base screen. Screens also call
 * its panel, icon, number and arrow helpers and its shared string tokenizer.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one full-screen canvas: the frame loop, key and pointer routing down the screen stack, the
 * drawing helpers the screens share, and the tokenizer.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /** loading-screen tips */
    public Vector tips = new Vector();
    /** moving notices drawn over everything */
    public Vector notices = new Vector();

    /**
     * Tokenizer state set by tokenize and advanced by nextToken; it is shared, so one tokenizing
     * pass must finish before another begins.
     */
    public String sourceText;
    public String delimiter;
    public int tokenPos;

    /**
     * Colour table for markup digits '0' to '9' and for drawNumber's font index.
     */
    private static final int[] COLOURS = {0xffffff, 0xffff00, 0xff4040, 0x40ff40, 0x40ffff, 0xffa040,
            0xff80ff, 0xc0c0c0, 0x000000, 0xffe8b0};

    public MainCanvas() {
        // Set before AppContext reads getWidth and getHeight, so those sizes cover the full
        // display.
        setFullScreenMode(true);
    }

    public void run() {
        while (!AppContext.exitFlag) {
            long start = System.currentTimeMillis();
            // Masked so the counter wraps to 0 instead of going negative, keeping frame % n
            // results non-negative.
            AppContext.frame = (AppContext.frame + 1) & 0x7fffffff;
            AppContext.clock = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Queued lines are handled on this thread, before pointer polling and painting.
            AppContext.dispatch();
            // While the pointer is held, each frame counts it and lets the top screen poll it.
            if (AppContext.pointerPos != null && AppContext.pointerLatch) {
                AppContext.pressCount++;
                routePointer(null);
            }
            repaint();
            // serviceRepaints waits for paint to finish, so painting never overlaps the next
            // frame's dispatch.
            serviceRepaints();
            // Frames aim at 80 ms and always sleep at least 10 ms: a 75 ms frame sleeps 10, a 30
            // ms frame sleeps 50.
            long left = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
            }
        }
        // Leaving the loop, once exitFlag is set, ends the MIDlet.
        AppContext.midlet.notifyDestroyed();
    }

    /**
     * A snapshot of the screen stack, so screens pushed or removed while drawing or routing do not
     * disturb the loop in progress.
     */
    private static Object[] stack() {
        Vector screens = AppContext.screenManager.screens;
        Object[] top = new Object[screens.size()];
        screens.copyInto(top);
        return top;
    }

    protected void paint(Graphics g) {
        g.setFont(AppContext.font);
        int shake = 0;
        if (AppContext.quakeCounter >= 0 && AppContext.quakeCounter < AppContext.quakeDuration) {
            // Alternates -2 and +2 px: an even counter gives -2, an odd one +2; only the base
            // screen is shaken.
            shake = (AppContext.quakeCounter++ % 2) * 4 - 2;
        }
        g.translate(shake, shake);
        AppContext.screen.paint(g);
        g.translate(-shake, -shake);
        Object[] screens = stack();
        for (int i = 0; i < screens.length; i++) {
            // The clip is reset before each screen, since a screen may leave a narrower clip
            // behind.
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            ((MenuScreen) screens[i]).paint(g);
        }
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        // Walks backwards so removing a finished notice does not skip the next one; drawStep
        // returning true removes it.
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (((ScrollText) notices.elementAt(i)).drawStep(g, AppContext.frame)) notices.removeElementAt(i);
        }
        if (AppContext.busyTicks > 0) {
            AppContext.busyTicks--;
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            // Zero to three dots by frame % 4; frame 6 shows two.
            AppContext.drawText(g, AppContext.screenWidth / 2, 2, "请稍候" + "...".substring(0, AppContext.frame % 4),
                    0xffffff, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int key) {
        AppContext.keyLatch = true;
        routeKey(key);
    }

    protected void keyRepeated(int key) {
        // Repeats are routed only while a press is latched.
        if (AppContext.keyLatch) routeKey(key);
    }

    protected void keyReleased(int key) {
        AppContext.keyLatch = false;
    }

    /** top screen first; -1000 means the key was used */
    private static void routeKey(int key) {
        Object[] screens = stack();
        // Each screen returns the key to pass down, possibly changed, or -1000 once used; whatever
        // is left reaches the base screen through onKey.
        for (int i = screens.length - 1; i >= 0 && key != -1000; i--) {
            key = ((MenuScreen) screens[i]).handleKey(key);
        }
        if (key != -1000) AppContext.onKey(key);
    }

    protected void pointerPressed(int x, int y) {
        // Both fields hold the same array; pointerPos is cleared on release or by a screen that
        // consumes the hold.
        AppContext.pressPoint = new int[]{x, y};
        AppContext.pointerPos = AppContext.pressPoint;
        AppContext.pressCount = 0;
        AppContext.pointerLatch = true;
    }

    protected void pointerReleased(int x, int y) {
        // a screen that used the held pointer has already cleared it
        if (AppContext.pointerPos == null) return;
        AppContext.pointerPos = null;
        routePointer(new int[]{x, y});
    }

    /** top screen first; null means the tap was used. A held pointer (null) polls the top one */
    private static void routePointer(int[] p) {
        Object[] screens = stack();
        // A hold poll goes only to the top screen, or to the base screen when the stack is empty.
        if (p == null) {
            (screens.length > 0 ? (MenuScreen) screens[screens.length - 1] : AppContext.screen).handlePointer(null);
            return;
        }
        // Each screen returns the point to pass down or null once used; a leftover point reaches
        // the base screen.
        for (int i = screens.length - 1; i >= 0 && p != null; i--) {
            p = ((MenuScreen) screens[i]).handlePointer(p);
        }
        if (p != null) AppContext.screen.handlePointer(p);
    }

    /** a framed panel: style 0 body, 1 title bar, 2 tab */
    public void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        // Fill colours: 0 dark body, 1 brown title bar, any other value the tab colour.
        g.setColor(style == 0 ? 0x2c2418 : style == 1 ? 0x6b4a1e : 0x4a3a2a);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0xd8b878);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    /** the named image tiled into a rectangle */
    public void drawImage(Graphics g, String name, int x, int y, int w, int h) {
        Image img = AppContext.getImage(name);
        g.setClip(x, y, w, h);
        if (img != null) {
            // Tiles from the top-left corner in image-sized steps, cut off by the clip at the
            // right and bottom edges; a missing image leaves the area untouched.
            for (int ty = y; ty < y + h; ty += img.getHeight()) {
                for (int tx = x; tx < x + w; tx += img.getWidth()) {
                    g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }

    /** a small arrow: 0 left, 1 right, 2 up, 3 down */
    public void drawArrow(Graphics g, int x, int y, int dir) {
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        g.setColor(0xffe080);
        if (dir == 0) g.fillTriangle(x, y + 5, x + 8, y, x + 8, y + 10);
        else if (dir == 1) g.fillTriangle(x + 8, y + 5, x, y, x, y + 10);
        else if (dir == 2) g.fillTriangle(x + 5, y, x, y + 8, x + 10, y + 8);
        else g.fillTriangle(x + 5, y + 8, x, y, x + 10, y);
    }

    /** soft-key labels such as "{ok}确定" in the bottom corners; null draws nothing */
    public void drawSoftKeys(Graphics g, String left, String right, boolean bar) {
        // Labels sit on one text line above the bottom edge; the icons are 18 px cells placed 19
        // px above it.
        int y = AppContext.screenHeight - AppContext.fontHeight - 2;
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        if (bar) {
            g.setColor(0);
            g.fillRect(0, y - 2, AppContext.screenWidth, AppContext.fontHeight + 4);
        }
        if (left != null) {
            // softKeyLabel also switches the icon drawn just below.
            left = softKeyLabel(left, true);
            drawIcon(g, 2, AppContext.screenHeight - 19, AppContext.leftKeyIcon, false);
            AppContext.drawText(g, 21, y, left, 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            right = softKeyLabel(right, false);
            drawIcon(g, AppContext.screenWidth - 20, AppContext.screenHeight - 19, AppContext.rightKeyIcon, false);
            AppContext.drawText(g, AppContext.screenWidth - 22, y, right, 0xffffff, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** the label without its "{icon}" tag; a known tag picks the key's icon */
    private static String softKeyLabel(String label, boolean left) {
        // Strips a leading "{tag}" and, when the tag equals an entry of knownNames, makes that
        // entry's index the key's icon: "{ok}确定" on the left sets icon 34 and returns "确定". The
        // choice stays for later draws; an unknown tag is stripped without changing the icon.
        if (!label.startsWith("{") || label.indexOf('}') < 0) return label;
        String tag = label.substring(1, label.indexOf('}'));
        for (int i = 0; i < AppContext.knownNames.length; i++) {
            if (tag.equals(AppContext.knownNames[i])) {
                if (left) AppContext.leftKeyIcon = i;
                else AppContext.rightKeyIcon = i;
            }
        }
        return label.substring(label.indexOf('}') + 1);
    }

    /** an 18 px icon of the UI strip, or a face: 18 and up come from the "face" strip */
    public void drawIcon(Graphics g, int x, int y, int index, boolean faceSet) {
        // Face indices 18 and up read the "face" strip from its first cell: index 20 draws face
        // cell 2.
        Image img = AppContext.getImage(faceSet && index >= 18 ? "face" : "icons");
        if (faceSet && index >= 18) index -= 18;
        if (img != null) {
            g.setClip(x, y, 18, 18);
            // The strip is shifted left by index times 18 px and clipped to one 18 px cell.
            g.drawImage(img, x - index * 18, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }

    /** a string in the small number font, 7 px a character, in colour font */
    public void drawNumber(Graphics g, int x, int y, String text, int font, int extra) {
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        // Each character gets a 1 px black shadow and a fixed 7 px advance.
        for (int i = 0; i < text.length(); i++) {
            g.setColor(0);
            g.drawChar(text.charAt(i), x + i * 7 + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            // font picks a colour modulo the table size, so any non-negative value is in range.
            g.setColor(COLOURS[font % COLOURS.length]);
            g.drawChar(text.charAt(i), x + i * 7, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawDigit(Graphics g, int x, int y, int d) {
        // Always drawn in the second table colour, 0xffff00.
        drawNumber(g, x, y, String.valueOf(d), 1, -1);
    }

    /** the icon a name in knownNames stands for; -1 draws nothing */
    public void drawFaceIcon(Graphics g, int x, int y, int index, int a, int b) {
        if (index >= 0) drawIcon(g, x, y, index, false);
    }

    public void drawButton(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        g.setColor(0x6b4a1e);
        g.fillRoundRect(x, y, w, h, 6, 6);
        g.setColor(0xd8b878);
        g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
    }

    /** marks the chosen cell of the battle action menu */
    public void drawMenuHint(Graphics g, int x, int y, int index) {
        // Points down from just left of the cell, bobbing 0 to 3 px with the frame count.
        drawArrow(g, x - 5, y + (AppContext.frame % 4), 3);
    }

    /** colour of a markup colour character */
    static int colour(char c) {
        // Any other character gives white.
        return c >= '0' && c <= '9' ? COLOURS[c - '0'] : 0xffffff;
    }

    /**
     * Starts a pass over src at index start; nextToken reads these fields, so this must be called
     * first.
     */
    public void tokenize(String src, int start, String delim) {
        sourceText = src;
        delimiter = delim;
        tokenPos = start;
    }

    /** the text up to the next delimiter; the next token starts one character after it */
    public String nextToken() {
        // Returns null once the text is used up: "a,,b" on "," gives "a", "", "b", then null, and
        // a trailing delimiter yields no empty last token.
        if (tokenPos >= sourceText.length()) return null;
        int end = sourceText.indexOf(delimiter, tokenPos);
        String token;
        if (end < 0) {
            token = sourceText.substring(tokenPos);
            // Moving past the end makes every later call return null.
            tokenPos = sourceText.length() + 1;
        } else {
            token = sourceText.substring(tokenPos, end);
            tokenPos = end + 1;
        }
        return token;
    }
}
