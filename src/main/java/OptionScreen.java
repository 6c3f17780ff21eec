/*
 * Shows a count picker on top of the screen stack; selectValue resets the shared cursor to 1 and
 * pushes a new instance. Arrow keys wrap the cursor between 1 and the parsed maximum. Confirming
 * appends the count to AppContext.pendingArg, calls AppContext.runAction and pops the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Asks how many of an entry to take, from 1 to the entry's "(line:...)" value, then runs the
 * pending action with the count.
 */
public final class OptionScreen implements MenuScreen {
    /**
     * Static, so it is shared with the instance that selectValue pushes; it stays in
     * 1..selectedValue.
     */
    public static int cursor;
    public static String selectedValue;
    public static String optionLabel;

    public static void selectValue(String value) {
        selectedValue = value;
        cursor = 1;
        AppContext.screenManager.screens.addElement(new OptionScreen());
    }

    public void paint(Graphics g) {
        int y = AppContext.screenHeight / 2 - AppContext.fontHeight * 2;
        AppContext.canvas.drawFrame(g, 20, y, AppContext.screenWidth - 40, AppContext.fontHeight * 4, 0);
        AppContext.drawText(g, AppContext.screenWidth / 2, y + 4, optionLabel, 0xffffff, Graphics.TOP | Graphics.HCENTER);
        AppContext.drawText(g, AppContext.screenWidth / 2, y + 8 + AppContext.fontHeight, cursor + "/" + selectedValue,
                0xffff00, Graphics.TOP | Graphics.HCENTER);
        AppContext.canvas.drawArrow(g, 40, y + 8 + AppContext.fontHeight, 0);
        AppContext.canvas.drawArrow(g, AppContext.screenWidth - 48, y + 8 + AppContext.fontHeight, 1);
        AppContext.canvas.drawSoftKeys(g, "{ok}确定", "{del}返回", false);
    }

    public int handleKey(int key) {
        int action = AppContext.mapKey(key);
        // Parsed on every key, so selectedValue must hold a decimal integer, or
        // NumberFormatException is thrown here.
        int max = Integer.parseInt(selectedValue);
        if (action == Canvas.LEFT || action == Canvas.DOWN) {
            // Wraps: with max 5, going down from 1 lands on 5, and going up from 5 lands on 1.
            cursor = cursor > 1 ? cursor - 1 : max;
        } else if (action == Canvas.RIGHT || action == Canvas.UP) {
            cursor = cursor < max ? cursor + 1 : 1;
        } else if (action == Canvas.FIRE || key == -6) {
            // The count is added after a space, so an argument "buy 7" with cursor 3 becomes "buy
            // 7 3".
            AppContext.pendingArg = AppContext.pendingArg + " " + cursor;
            AppContext.runAction();
            AppContext.screenManager.screens.removeElement(this);
        } else if (key == -7) {
            AppContext.screenManager.screens.removeElement(this);
        }
        return -1000;
    }

    public int[] handlePointer(int[] p) {
        // A tap that the common pointer code does not handle acts as a RIGHT press and steps the
        // count up by one.
        if (p != null && !AppContext.handleCommonPointer(this)) handleKey(AppContext.canvas.getKeyCode(Canvas.RIGHT));
        return null;
    }

    public byte handleMessages(Vector messages) {
        return 0;
    }
}
