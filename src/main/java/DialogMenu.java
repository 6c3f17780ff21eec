import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog menu: a scrollable text panel with up/down arrows at the right edge
 * when the content exceeds one screen, and menu (-6)/back (-7) soft keys with
 * an optional 2-button predefined option row.
 */
public final class DialogMenu implements MenuScreen {

    public Vector items;                 // MenuItem list
    public int top;
    public int bottom;
    public int usedHeight;
    public int contentHeight;
    public int scrollIndex;             // first fully visible item index
    public int lastVisibleIndex;
    public int panelX;
    public String[] softKeys;           // left command, left label, right command, right label
    public String[] optionTexts;        // predefined options of the form "[command]label"
    public String prefix = "";
    public char group;
    public int upArrowY;
    public int downArrowY;

    /**
     * The panel starts 20 pixels short of the right edge. parseMarkup later narrows this margin to
     * 10.
     */
    public DialogMenu() {
        panelX = AppContext.screenWidth - 20;
        items = new Vector();
    }

    /** Draw the panel, scrollbar arrows and the soft keys. */
    public final void paint(Graphics g) {
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        AppContext.canvas.drawFrame(g, 2, top - 2, panelX + 4, bottom - top + 4, 0);
        usedHeight = 0;
        int i = 0;
        // A negative scroll index is treated as zero.
        if (0 < scrollIndex) i = scrollIndex;
        while (usedHeight <= bottom - top && i != items.size()) {
            MenuItem item = (MenuItem) items.elementAt(i);
            // An item that would cross the bottom edge is not drawn, so only whole items show.
            // lastVisibleIndex keeps the last item drawn, and the scroll keys depend on it.
            if (top + usedHeight + item.height > bottom) break;
            g.setClip(5, top, panelX, bottom - top);
            item.maxWidth = panelX;
            item.draw(g, 0, 5, top + usedHeight, false);
            usedHeight += item.height;
            lastVisibleIndex = i;
            i++;
        }
        // Off-screen marker: handlePointer only tests arrows whose y is non-negative, so a hidden
        // arrow cannot be tapped.
        upArrowY = -1000;
        downArrowY = -1000;
        if (contentHeight > bottom - top) {
            // This cycles from 0 to 3 with the frame counter, so the arrows bob by up to 3 pixels,
            // the up arrow upward and the down arrow downward.
            int offset = AppContext.frame % 4;
            if (scrollIndex > 0) {
                upArrowY = top - offset + 3;
                AppContext.canvas.drawArrow(g, panelX, upArrowY, 2);
            }
            if (lastVisibleIndex < items.size() - 1) {
                downArrowY = (bottom - 12) + offset;
                AppContext.canvas.drawArrow(g, panelX, downArrowY, 3);
            }
        }
        if (softKeys != null) {
            AppContext.canvas.drawSoftKeys(g, softKeys[1], softKeys[3], true);
        }
        // Reset the shared static flags so later parsing or drawing does not inherit them.
        MenuItem.wrapping = false;
        MenuItem.inTag = false;
    }

    /** Handle a key press: scrolling and soft-key commands. */
    public final int handleKey(int key) {
        // Every key is consumed, and the method always returns -1000.
        AppContext.keyLatch = false;
        AppContext.pointerLatch = false;
        int action = AppContext.mapKey(key);
        // Single-step up and down move one item, and only when the content overflows the panel.
        if (action == Canvas.UP) {
            if (contentHeight > bottom - top && scrollIndex > 0) scrollIndex--;
        } else if (action == Canvas.DOWN) {
            if (contentHeight > bottom - top && lastVisibleIndex < items.size() - 1) scrollIndex++;
        } else if (action == Canvas.LEFT) {
            // Page up walks backward from the item above the current top, adding heights until
            // they exceed the panel. lastVisibleIndex serves as scratch here and is rebuilt by the
            // next paint. If everything above fits, scroll to the start.
            if (scrollIndex > 0) {
                lastVisibleIndex = scrollIndex - 1;
                int h = 0;
                do {
                    if (lastVisibleIndex < 0) return -1000;
                    h += ((MenuItem) items.elementAt(lastVisibleIndex)).height;
                    if (h <= bottom - top) {
                        lastVisibleIndex--;
                    } else {
                        scrollIndex = lastVisibleIndex + 1;
                        return -1000;
                    }
                } while (lastVisibleIndex >= 0);
                scrollIndex = 0;
            }
        } else if (action == Canvas.RIGHT) {
            // Page down starts at the item after the last visible one, capped using usedHeight /
            // the row height as a line count. With 20 items, usedHeight 120 and rows 20 high, the
            // cap is 14, and anything above it becomes 15.
            if (lastVisibleIndex < items.size() - 1) {
                scrollIndex = lastVisibleIndex + 1;
                if (scrollIndex > items.size() - usedHeight / AppContext.defaultRowHeight) {
                    scrollIndex = items.size() - usedHeight / AppContext.defaultRowHeight + 1;
                }
            }
        } else if (softKeys != null) {
            // The left soft key runs its command only when no option list is set. Every command is
            // preceded by the (x:) prefix.
            if (softKeys[1] != null && key == -6) {
                if (optionTexts == null) runAction(prefix + softKeys[0]);
            } else if (softKeys[3] != null && key == -7) {
                runAction(prefix + softKeys[2]);
            }
        }
        return -1000;
    }

    /** Pointer dispatch: soft keys, scroll arrows, then forwarded handling. */
    public final int[] handlePointer(int[] point) {
        if (point == null) return point;
        // Soft keys are checked before the scroll arrows.
        if (AppContext.isLeftSoftKey(point)) {
            AppContext.pointerPos = null;
            handleKey(-6);
            return null;
        }
        if (AppContext.isRightSoftKey(point)) {
            AppContext.pointerPos = null;
            handleKey(-7);
            return null;
        }
        // up/down arrows at the right edge of the text area
        if (upArrowY >= 0 && AppContext.hitTest(point, AppContext.screenWidth - 40, upArrowY - 10, 40, 28)) {
            handleKey(AppContext.canvas.getKeyCode(Canvas.LEFT));
            AppContext.pointerPos = null;
            return null;
        }
        // Both arrow hit boxes span the rightmost 40 pixels and start 10 pixels above the arrow.
        // The down box is 10 pixels taller than the up box.
        if (downArrowY >= 0 && AppContext.hitTest(point, AppContext.screenWidth - 40, downArrowY - 10, 40, 38)) {
            handleKey(AppContext.canvas.getKeyCode(Canvas.RIGHT));
            AppContext.pointerPos = null;
            return null;
        }
        // The forwarded result does not change the return. Only a null event comes back unchanged.
        if (AppContext.handleCommonPointer(this)) return null;
        return null;
    }

    /** Run a soft-key command then drop the dialog. */
    private void runAction(String command) {
        // An ESC command goes back a group level through applyGroup instead of running a
        // command.
        if (command.equals("\u001B")) {
            AppContext.applyGroup(prefix, group);
        } else {
            String res = AppContext.expand(command);
            // An empty result runs nothing.
            if (res.length() > 0) AppContext.runCommand(res);
        }
        // The dialog closes after any command, even when nothing was run.
        AppContext.screenManager.waitingInput = false;
        AppContext.screenManager.screens.removeElement(this);
    }

    public final byte handleMessages(Vector messages) {
        return 0;
    }

    /** Wrap text into menu items, append them and return their total height. */
    private int appendText(String text, char colour, int wrapWidth) {
        // Static formatting state is reset so an earlier parse does not leak into this text.
        // The colour then carries from each item's last character into the next item.
        MenuItem.wrapping = false;
        MenuItem.inTag = false;
        char baseColour = colour;
        MenuItem.boldFlag = false;
        MenuItem.formatFlag = false;
        int added = 0;
        int cursor = 0;
        while (cursor < text.length()) {
            MenuItem item = new MenuItem();
            cursor = item.layout(text, cursor, wrapWidth, colour, baseColour);
            colour = MenuItem.currentColor;
            added += item.height;
            contentHeight += item.height;
            items.addElement(item);
        }
        return added;
    }

    /* ---------------------------------------------------------------------
     * Dialog text parsing
     * ------------------------------------------------------------------- */

    /**
     * Parse a dialog body: leading control blocks ((c:...), (x:...), (clr),
     * (im:...)) followed by the text body. Sets up the 2-button option row,
     * the default soft keys and the initial scroll position.
     */
    public final void parseMarkup(String text) {
        int textLength = TextUtil.headerEnd(text);
        // Control blocks start at offset 5, and each step jumps past the next ')'. A
        // missing ')' makes indexOf return -1, so pos becomes 0 and the loop ends.
        int pos = 5;
        while (pos > 0 && pos < textLength) {
            if (text.startsWith("(c:", pos)) {
                String optText = text.substring(pos + 3,
                        text.indexOf(')', pos));
                Vector vector = new Vector();
                AppContext.canvas.tokenize(optText, 0, "|[");
                String token;
                while ((token = AppContext.canvas.nextToken()) != null)
                    vector.addElement(token);
                // A block yielding no tokens leaves optionTexts as it was.
                if (vector.size() > 0) {
                    optionTexts = new String[vector.size()];
                    vector.copyInto(optionTexts);
                }
            } else if (text.startsWith("(x:", pos)) {
                prefix = text.substring(pos + 3, text.indexOf(')', pos));
            } else if (text.startsWith("(clr)", pos)) {
                // (clr) restarts the dialog and discards the text, scroll state and soft keys.
                items.removeAllElements();
                contentHeight = 0;
                top = 5;
                bottom = 0;
                optionTexts = null;
                softKeys = null;
                scrollIndex = 0;
                lastVisibleIndex = 0;
                TextUtil.layout.cursorX = 0;
                AppContext.screenManager.scrollOffset = 0;
            } else if (text.startsWith("(im:", pos)) {
                TextUtil.layout.parseImages(text, true);
            }
            pos = text.indexOf(')', pos) + 1;
        }
        // The body starts one character past textLength. previousCount lets the scroll check below
        // tell whether the reader had reached the end of the earlier text.
        int previousCount = items.size();
        contentHeight += appendText(text.substring(textLength + 1), '9',
                AppContext.screenWidth - 10);
        bottom = AppContext.screenHeight - 26;
        if (optionTexts != null) {
            if (optionTexts.length == 2) {
                // two predefined options of the form "[command]label" become the soft keys
                softKeys = new String[4];
                // For "[go]OK", the command is "go" and the label is "OK".
                int close = optionTexts[0].indexOf(']');
                softKeys[0] = optionTexts[0].substring(1, close);
                softKeys[1] = optionTexts[0].substring(close + 1);
                close = optionTexts[1].indexOf(']');
                softKeys[2] = optionTexts[1].substring(1, close);
                softKeys[3] = optionTexts[1].substring(close + 1);
                optionTexts = null;
            } else {
                // Any other option count gives default labels with empty commands. optionTexts
                // stays set, so the left key runs nothing.
                softKeys = new String[4];
                softKeys[0] = "";
                softKeys[1] = "菜单";
                softKeys[2] = "";
                softKeys[3] = "返回";
            }
        }
        panelX = AppContext.screenWidth - 10;
        // If the reader had scrolled away from the end of the earlier text, keep that position.
        // Otherwise, jump so the newest text is visible.
        if (lastVisibleIndex > 0 && lastVisibleIndex != previousCount - 1) {
            return;
        }
        top = 5;
        lastVisibleIndex = items.size() - 1;
        scrollIndex = lastVisibleIndex;
        // Walk back from the last item until at most one line height is left. With a 200-pixel
        // panel, fontHeight 20 and 30-pixel items, the last six items show, filling 180 pixels.
        int used = bottom - top;
        while (scrollIndex > 0) {
            used -= ((MenuItem) items.elementAt(scrollIndex)).height;
            if (used <= AppContext.fontHeight) return;
            scrollIndex--;
        }
    }
}
