import javax.microedition.lcdui.Graphics;

/**
 * One laid-out line of markup text: colours (ESC + '0'..'9'), {name} icons and faces, the
 * "\t\u0001NN\t" mark icon, char 26 line breaks and char 24 ending the visible text.
 */
public final class MenuItem {
    /** the command in "[..]" */
    public String text;
    /** the markup this line took */
    public String code;
    public int width, height;
    /** visible width, 0 for no limit */
    public int maxWidth;
    /** 0 normal, 1 revealing, 2 pending */
    public int state, progress;
    public boolean highlighted, indented, adjustable;
    public int count;
    public MenuPanel description;
    public int channelId = -1, totalId = -1;
    public String tag;

    /** the colour carried to the next line */
    public static char currentColor;
    public static boolean wrapping, inTag, boldFlag, formatFlag;

    private char colour;

    /** lays out one line of src from start within limit px; returns where the next line starts */
    public int layout(String src, int start, int limit, char colour, char base) {
        this.colour = colour;
        currentColor = colour;
        boolean icon = false;
        int w = 0, i = start, end = -1;
        while (i < src.length() && end < 0) {
            char c = src.charAt(i);
            int step = 1, cw;
            if (c == 26) {
                end = i + 1;
                break;
            } else if (c == 24) {
                end = src.length();
                break;
            } else if (c == 27 && i + 1 < src.length()) {
                char n = src.charAt(i + 1);
                currentColor = n >= '0' && n <= '9' ? n : base;
                i += 2;
                continue;
            } else if (isMark(src, i)) {
                cw = 16;
                step = 5;
            } else if (c == '{' && iconOf(src, i) >= 0) {
                cw = 18;
                step = src.indexOf('}', i) - i + 1;
            } else {
                cw = AppContext.font.charWidth(c);
            }
            if (w + cw > limit && i > start) {
                wrapping = true;
                end = i;
                break;
            }
            icon |= cw >= 16 && step > 1;
            w += cw;
            i += step;
        }
        if (end < 0) end = i;
        code = src.substring(start, end);
        width = w;
        height = AppContext.fontHeight + 4;
        if (icon && height < 20) height = 20;
        return end;
    }

    /** the "\t\u0001NN\t" mark: a 16 px icon whose number is read again on each draw */
    private static boolean isMark(String s, int i) {
        return s.charAt(i) == '\t' && i + 4 < s.length() && s.charAt(i + 1) == 1 && s.charAt(i + 4) == '\t';
    }

    /** the icon of a "{name}" tag at i: a face index, 100 + a UI strip index, or -1 */
    private static int iconOf(String s, int i) {
        int close = s.indexOf('}', i);
        if (close < 0) return -1;
        String name = s.substring(i + 1, close);
        for (int k = 0; k < AppContext.faceNames.length; k++) {
            if (name.equals(AppContext.faceNames[k])) return k;
        }
        for (int k = 0; k < AppContext.knownNames.length; k++) {
            if (name.equals(AppContext.knownNames[k])) return 100 + k;
        }
        if (name.startsWith("face") && name.length() > 4) {
            try {
                return 18 + Integer.parseInt(name.substring(4));
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /** draws the line at x, y with a shadow, clipped to maxWidth; scroll moves a line wider than that */
    public void draw(Graphics g, int shadowRgb, int x, int y, boolean scroll) {
        if (state == 2) return;
        int clipW = maxWidth > 0 ? maxWidth : width;
        if (state == 1) {
            progress += 12;
            if (progress >= width) state = 0;
            if (progress < clipW) clipW = progress;
        }
        int px = x;
        if (scroll && width > clipW) {
            int off = AppContext.frame * 3 % (width - clipW + 60) - 30;
            px -= off < 0 ? 0 : off > width - clipW ? width - clipW : off;
        }
        int ty = y + (height - AppContext.fontHeight) / 2;
        char c = colour;
        StringBuffer run = new StringBuffer();
        for (int i = 0; i <= code.length(); i++) {
            char k = i < code.length() ? code.charAt(i) : 24;
            int icon = -1;
            boolean mark = false;
            if (k != 24 && k != 26 && k != 27) {
                mark = isMark(code, i);
                icon = mark ? -1 : k == '{' ? iconOf(code, i) : -1;
                if (!mark && icon < 0) {
                    run.append(k);
                    continue;
                }
            }
            g.setClip(x, y, clipW, height);
            if (run.length() > 0) {
                String s = run.toString();
                g.setColor(shadowRgb);
                g.drawString(s, px + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(highlighted ? 0xffffff : MainCanvas.colour(c));
                g.drawString(s, px, ty, Graphics.TOP | Graphics.LEFT);
                px += AppContext.font.stringWidth(s);
                run.setLength(0);
            }
            if (k == 24 || k == 26) break;
            if (k == 27) {
                if (++i < code.length()) {
                    char n = code.charAt(i);
                    c = n >= '0' && n <= '9' ? n : colour;
                }
            } else if (mark) {
                AppContext.canvas.drawIcon(g, px, y + (height - 16) / 2, Integer.parseInt(code.substring(i + 2, i + 4)), false);
                px += 16;
                i += 4;
            } else {
                AppContext.canvas.drawIcon(g, px, y + (height - 18) / 2, icon % 100, icon < 100);
                px += 18;
                i = code.indexOf('}', i);
            }
        }
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }
}
