import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * An input field of a form, written "[flags max:text]": flags 'n' numeric, 'e' with the symbol
 * grid, 'c' centred when alone on its line; max is the most characters (16 when absent).
 */
public final class ImageItem {
    /** the field's number, from 1 in the form */
    public int index;
    public String text = "";
    public int maxLength = 16;
    public int constraints = TextField.ANY;
    public boolean hasEmoji;
    public int minHeight, width, height;
    public char align = 'l';

    public void parse(String content, int start, int end, int index) {
        this.index = index;
        String spec = content.substring(start + 1, end);
        int colon = spec.indexOf(':');
        if (colon >= 0) {
            text = spec.substring(colon + 1);
            spec = spec.substring(0, colon);
        }
        int digits = 0;
        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            if (c == 'n') constraints = TextField.NUMERIC;
            else if (c == 'e') hasEmoji = true;
            else if (c == 'c') align = 'c';
            else if (c >= '0' && c <= '9') digits = digits * 10 + c - '0';
        }
        if (digits > 0) maxLength = digits;
        height = AppContext.fontHeight + 4;
        applyInput(text);
    }

    /** takes the edited text and sizes the field to it */
    public void applyInput(String input) {
        text = input;
        width = AppContext.font.stringWidth(text) + 8;
        if (width < 40) width = 40;
        if (width > AppContext.screenWidth - 4) width = AppContext.screenWidth - 4;
        minHeight = height;
    }

    /** the field as a box, highlighted when it is the selected one; lined draws an underline only */
    public void draw(Graphics g, int x, int y, int selected, boolean lined) {
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        g.setColor(selected == index ? 0xa89168 : 0x2c2418);
        if (!lined) g.fillRect(x, y, width, height);
        g.setColor(0xd8b878);
        if (lined) g.drawLine(x, y + height - 1, x + width, y + height - 1);
        else g.drawRect(x, y, width - 1, height - 1);
        g.clipRect(x + 1, y, width - 2, height);
        g.setColor(0xffffff);
        g.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }

    /** the field's part of the form's reply */
    public String toString() {
        return text + "\u001e";
    }
}
