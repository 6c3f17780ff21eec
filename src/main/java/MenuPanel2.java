import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * MenuPanel2 - Menu panel with interactive input editing.
 * Supports text input fields, an emoji/symbol selection grid
 * and a lined display mode.
 */
public final class MenuPanel2 implements MenuScreen, CommandListener {

    // --- Display references ---
    private Display display;

    // --- Menu content ---
    private TextLine[] lines;
    private TextBox inputBox;

    // --- Configuration parsed from content ---
    private String title;
    private String[] softKeys;

    // --- Scroll state ---
    private int scrollOffset;
    private int contentHeight;
    private boolean showLineBreaks;
    private char lastColour;

    // --- Layout state ---
    private Vector pendingLines;
    private TextLine currentLine;

    // --- Selection state ---
    private int selectedIndex;
    private ImageItem selectedField;
    private int selectedLineIndex;
    private boolean needScrollFix;
    private int fieldCounter;

    // --- Emoji grid state ---
    private int emojiPage;
    private boolean inEditMode;

    // --- Key hint text ---
    private static String numberKeyHint = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
    private static String pageKeyHint = "\u5de6\u53f3\u952e\u7ffb\u9875";

    /**
     * Constructs a MenuPanel2 with the specified display reference.
     *
     * @param display the display instance for screen management
     */
    public MenuPanel2(Display display) {
        this.display = display;
        this.lastColour = '9';
        this.pendingLines = new Vector();
        // Starts at 1 because fields are numbered from 1.
        this.selectedIndex = 1;
    }

    /**
     * Parses the content string to initialize the menu panel.
     * Handles title extraction, soft key labels, line mode,
     * input fields, and text content.
     *
     * @param content the menu content string
     */
    public final void parseContent(String content) {
        // contentEnd is the first '>' in the string. Directives are only read between index 5 and
        // it, and the body starts right after it. With no '>', contentEnd is -1, no directive is
        // read, and the body starts at index 0.
        int contentEnd = content.indexOf('>');

        // Parse configuration directives
        int parenStart = 5;
        while (parenStart > 0 && parenStart < contentEnd) {
            if (content.startsWith("(x:", parenStart)) {
                int parenEnd = content.indexOf(')', parenStart);
                title = content.substring(parenStart + 3, parenEnd);
            } else if (content.startsWith("(c:", parenStart)) {
                int parenEnd = content.indexOf(')', parenStart);
                softKeys = TextUtil.parseSoftKeys(content.substring(parenStart + 3, parenEnd));
            } else if (content.startsWith("(line", parenStart)) {
                showLineBreaks = true;
            }
            // Each pass jumps past the next ')', so every directive is parenthesised and an
            // unrecognised one is skipped as a whole.
            parenStart = content.indexOf(')', parenStart) + 1;
        }

        // Default soft keys
        if (softKeys == null) {
            softKeys = TextUtil.parseSoftKeys("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
        }

        // Parse content: text segments interleaved with input field descriptors [type]{value}
        int contentStart = contentEnd + 1;
        int fieldStart = content.indexOf('[', contentStart);
        int fieldEnd = content.indexOf(']', fieldStart + 1);

        while (fieldStart >= 0 && fieldEnd > fieldStart) {
            // Layout text before this field
            if (fieldStart > 0) {
                layoutText(content.substring(contentStart, fieldStart));
                // Check for line break marker (0x1A)
                if (content.charAt(fieldStart - 1) == 0x1A && currentLine != null) {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                }
            }

            // Create and layout the input field
            ImageItem field = new ImageItem();
            // Fields are numbered from 1 in content order. selectedIndex walks 1..fieldCounter,
            // and findFieldByIndex looks the field up by this number.
            fieldCounter++;
            field.parse(content, fieldStart, fieldEnd, fieldCounter);
            appendLayoutItem(field);

            // Check for line break after field
            if (fieldEnd < content.length() - 3 && content.charAt(fieldEnd + 1) == 0x1A && currentLine != null) {
                pendingLines.addElement(currentLine);
                currentLine = null;
                fieldEnd++; // Skip past the line break character
            }

            contentStart = fieldEnd + 1;
            fieldStart = content.indexOf('[', contentStart);
            fieldEnd = content.indexOf(']', fieldStart + 1);
        }

        // Process remaining text
        layoutText(content.substring(contentStart));
        if (currentLine != null) {
            pendingLines.addElement(currentLine);
            currentLine = null;
        }

        // Build final lines array
        lines = new TextLine[pendingLines.size()];
        pendingLines.copyInto(lines);
        pendingLines = null;
        currentLine = null;
    }

    /**
     * Renders the menu panel on the given Graphics context.
     *
     * @param g the Graphics context for rendering
     */
    public final void paint(Graphics g) {
        // Draw panel border
        AppContext.canvas.drawFrame(g, 5, 5, AppContext.screenWidth - 10, AppContext.screenHeight - 10, 0);

        if (inEditMode) {
            // Emoji/symbol selection grid overlay
            int cellHeight = (100 - 2 * AppContext.fontHeight) / 3;
            int gridX = (AppContext.screenWidth - 100) / 2;
            int gridY = (AppContext.screenHeight - 100) / 2;

            // The clip is widened back to the full screen because the cell loop below narrows it
            // to one cell at a time.
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            g.setColor(0x00FFFFFF);
            g.fillRect(gridX, gridY, 100, 100);
            g.setColor(0x00000000);
            g.drawRect(gridX, gridY, 99, 99);

            // Top hint bar
            g.fillRect(gridX + 2, gridY + 2, 96, AppContext.fontHeight);
            g.setColor(0x00FFFFFF);
            g.drawString(numberKeyHint, AppContext.screenWidth / 2, gridY + 2, Graphics.TOP | Graphics.HCENTER);

            // Bottom hint bar
            g.setColor(0x00000000);
            g.fillRect(gridX + 2, gridY + (100 - AppContext.fontHeight), 96, AppContext.fontHeight);
            g.setColor(0x00FFFFFF);
            g.drawString(pageKeyHint, AppContext.screenWidth / 2 - 6,
                    gridY + (100 - AppContext.fontHeight), Graphics.TOP | Graphics.HCENTER);

            // Draw 3x3 emoji grid
            int slotY = gridY + 4 + AppContext.fontHeight;
            g.setColor(0);
            for (int row = 0; row < 3; row++) {
                int slotX = gridX + 2;
                for (int col = 0; col < 3; col++) {
                    g.setClip(slotX, slotY, 33, cellHeight);
                    g.drawString(String.valueOf(row * 3 + col + 1), slotX, slotY,
                            Graphics.LEFT | Graphics.TOP);
                    slotX += 10;
                    // Each cell is 33 px wide: 10 px for the key digit, then 23 px for the slot.
                    // Slot ids are (2 + emojiPage) * 9 + cell, so page 0 draws 18..26 and page 1
                    // draws 27..35.
                    AppContext.canvas.drawIcon(g, slotX, slotY, (2 + emojiPage) * 9 + row * 3 + col, true);
                    slotX += 23;
                }
                slotY += cellHeight;
            }

            // Draw page navigation arrows
            AppContext.canvas.drawArrow(g, gridX + 2, gridY + 100 - 11, 0);
            AppContext.canvas.drawArrow(g, gridX + 87, gridY + 100 - 11, 1);
        } else {
            // Normal menu display
            if (lines != null) {
                // Lines are drawn only if they overlap the area above the bottom 22 px. drawY ends
                // as the content's bottom edge in screen coordinates, which DOWN uses to decide
                // whether more can scroll.
                int drawY = scrollOffset;
                for (int i = 0; i < lines.length; i++) {
                    if (drawY + lines[i].maxHeight > 0 && drawY < AppContext.screenHeight - 22) {
                        lines[i].paintItems(g, 0, drawY, selectedIndex, showLineBreaks);
                    }
                    drawY += lines[i].maxHeight;
                }
                contentHeight = drawY;
            }

            // Scroll correction runs from paint and moves 16 px per frame until the selected line
            // fits.
            if (needScrollFix) {
                adjustScroll();
            }

            // Scroll indicators
            if (scrollOffset < 0) {
                // frame % 6 makes the arrow bob between 0 and 5 px.
                AppContext.canvas.drawArrow(g, AppContext.screenWidth - 20,
                        AppContext.frame % 6, 2);
            }
            if (contentHeight > AppContext.screenHeight - 22) {
                AppContext.canvas.drawArrow(g, AppContext.screenWidth - 20,
                        AppContext.screenHeight - 22 - 20 + AppContext.frame % 6, 3);
            }

            // Soft key label
            if (softKeys != null) {
                AppContext.canvas.drawSoftKeys(g, softKeys[1], softKeys[3], false);
            }
        }
    }

    /**
     * Handles keypad events for emoji grid, menu navigation, and field editing.
     *
     * @param keyCode the key code received
     * @return always -1000
     */
    public final int handleKey(int keyCode) {
        if (keyCode == -1000) {
            return keyCode;
        }

        int gameAction = (keyCode == -1000) ? -1000 : AppContext.canvas.getGameAction(keyCode);

        if (inEditMode) {
            // Emoji/symbol selection mode
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                // Number keys 1-9: insert selected symbol {N} into the input box
                String current = inputBox.getString();
                // Key '1' maps to keyLabels[0]. Page 1 adds 9, so keys 1..9 pick
                // keyLabels[0..8] or [9..17].
                String emojiEntry = "{" + AppContext.keyLabels[keyCode - Canvas.KEY_NUM1 + emojiPage * 9] + "}";
                String newText = current + emojiEntry;
                // An entry that would overflow the TextBox limit is dropped, but the box is shown
                // again either way.
                if (newText.length() <= inputBox.getMaxSize()) {
                    inputBox.setString(newText);
                }
                display.setCurrent(inputBox);
            } else if (keyCode == -6 || keyCode == -7) {
                // Soft keys: return to input
                display.setCurrent(inputBox);
            } else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                // Toggle between emoji pages
                emojiPage = 1 - emojiPage;
            }
        } else if (gameAction == Canvas.UP) {
            // Navigate up
            if (scrollOffset < 0) {
                // UP scrolls in 16 px steps only while the content is scrolled above offset 0.
                scrollOffset += 16;
            }
            if (selectedIndex > 1) {
                selectedIndex--;
                needScrollFix = true;
            }
        } else if (gameAction == Canvas.DOWN) {
            // Navigate down
            if (contentHeight > AppContext.screenHeight - 22) {
                // DOWN scrolls only while the content's bottom edge is still below the visible
                // area.
                scrollOffset -= 16;
            }
            // selectedIndex stays within 1..fieldCounter. With no fields it stays at 1 and
            // findFieldByIndex returns null.
            if (selectedIndex < fieldCounter) {
                selectedIndex++;
                needScrollFix = true;
            }
        } else if (keyCode == -6) {
            // Confirm: send all field data
            StringBuffer result = new StringBuffer();
            // The reply is the title followed by every line's string form, in layout order.
            if (title != null) {
                result.append(title);
            }
            for (int i = 0; i < lines.length; i++) {
                result.append(lines[i].toString());
            }
            AppContext.send(result.toString());
            AppContext.screenManager.screens.removeElement(this);
        } else if (keyCode == -7) {
            // Cancel: send cancel command
            AppContext.send((title == null ? "" : title) + "cancel");
            AppContext.screenManager.screens.removeElement(this);
        } else {
            // Open input field at current selection
            selectedField = findFieldByIndex(selectedIndex);
            if (selectedField != null) {
                String prompt = "\u8f93\u5165\u6700\u591a" + selectedField.maxLength + "\u5b57";
                inputBox = new TextBox(prompt, selectedField.text,
                        selectedField.maxLength, selectedField.constraints);
                Command okCmd = new Command("\u786e\u5b9a", Command.SCREEN, 1);
                Command backCmd = new Command("\u8fd4\u56de", Command.BACK, 1);
                inputBox.addCommand(okCmd);
                inputBox.addCommand(backCmd);
                // The extra command is the only way into the symbol grid, and only fields flagged
                // hasEmoji offer it.
                if (selectedField.hasEmoji) {
                    Command emojiCmd = new Command("\u8868\u60c5", Command.SCREEN, 1);
                    inputBox.addCommand(emojiCmd);
                }
                // Registering this panel routes the TextBox commands to commandAction.
                inputBox.setCommandListener(this);
                display.setCurrent(inputBox);
            }
        }
        return -1000;
    }

    /**
     * Adjusts scroll position to keep the selected item visible.
     */
    private void adjustScroll() {
        int paintTop = 0;
        int paintBottom = 0;
        int lineTop = 0;
        int selectedCount = 0;

        // Find the line containing the selected item
        for (int i = 0; i < lines.length; i++) {
            // This finds the first line whose cumulative imageCount reaches selectedIndex. paintTop
            // and paintBottom are that line's screen edges.
            if (selectedCount + lines[i].imageCount >= selectedIndex) {
                paintTop = scrollOffset + lineTop;
                paintBottom = scrollOffset + lineTop + lines[i].maxHeight;
                break;
            }
            lineTop += lines[i].maxHeight;
            selectedCount += lines[i].imageCount;
        }

        // Check if selection is fully visible
        if (paintTop >= 0 && paintBottom < AppContext.screenHeight - 22) {
            needScrollFix = false;
        } else if (paintTop < 0) {
            scrollOffset += 16;
        } else if (paintBottom > AppContext.screenHeight - 22) {
            scrollOffset -= 16;
        }

        // Correction stops once the line lies between the top and the bottom 22 px bar.
        if (paintTop >= 0 && paintBottom <= AppContext.screenHeight - 22) {
            needScrollFix = false;
        }
    }

    /**
     * Finds an ImageItem (field) by its index across all lines.
     *
     * @param index the search index
     * @return the matching ImageItem, or null if not found
     */
    private ImageItem findFieldByIndex(int index) {
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].items.length; j++) {
                if (lines[i].items[j] instanceof ImageItem) {
                    ImageItem field = (ImageItem) lines[i].items[j];
                    if (field.index == index) {
                        // The line index is kept so commandAction can grow that line after an
                        // edit.
                        selectedLineIndex = i;
                        return field;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Layouts a text string into pending lines based on available width.
     * Handles segment wrapping and line breaks.
     */
    private void layoutText(String text) {
        int textPos = 0;
        // MenuItem keeps static state, so it is reset for each text run. lastColour is
        // carried across runs so a run continues from the previous one's end type.
        MenuItem.boldFlag = false;
        MenuItem.formatFlag = false;

        while (textPos < text.length()) {
            MenuItem segment = new MenuItem();
            int currentWidth = (currentLine == null) ? 0 : currentLine.totalWidth;

            // If remaining width is small, start a new line
            if (AppContext.screenWidth - currentWidth < AppContext.lineBreakWidth / 2 && currentLine != null) {
                pendingLines.addElement(currentLine);
                currentLine = null;
            } else {
                textPos = segment.layout(text, textPos,
                        AppContext.screenWidth - currentWidth, lastColour, lastColour);
                lastColour = MenuItem.currentColor;
                appendLayoutItem(segment);

                // Check for line break marker (0x1A)
                if (textPos < text.length() - 1 && textPos > 0 && text.charAt(textPos - 1) == 0x1A) {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                }
            }
        }
    }

    /**
     * Appends an item (ImageItem or MenuItem) to the layout, creating new lines as needed.
     */
    private void appendLayoutItem(Object item) {
        if (currentLine == null) {
            currentLine = new TextLine();
            if (item instanceof ImageItem) {
                currentLine.addImage((ImageItem) item);
            } else {
                currentLine.addText((MenuItem) item);
            }
        } else {
            if (item instanceof ImageItem) {
                ImageItem field = (ImageItem) item;
                // An item that does not fit goes onto a fresh line. The recursion always ends
                // because an empty line accepts any item, so an item wider than the screen gets
                // its own line.
                if (currentLine.totalWidth + field.width > AppContext.screenWidth) {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                    appendLayoutItem(item);
                } else {
                    currentLine.addImage(field);
                }
            } else {
                MenuItem segment = (MenuItem) item;
                if (currentLine.totalWidth + segment.width <= AppContext.screenWidth) {
                    currentLine.addText(segment);
                } else {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                    appendLayoutItem(item);
                }
            }
        }
    }

    /**
     * Leaves the waiting lines alone; always 0 for this panel.
     */
    public final byte handleMessages(Vector messages) {
        return 0;
    }

    /**
     * Not used by this panel; always returns null.
     */
    public final int[] handlePointer(int[] point) {
        return null;
    }

    /**
     * Handles command actions from the TextBox (OK, BACK, emoji).
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == inputBox) {
            // These labels must stay identical to the Command labels created in handleKey.
            if (command.getLabel().equals("\u786e\u5b9a")) {
                // Confirm input
                selectedField.applyInput(inputBox.getString());
                // The line only grows to fit the edited field; it never shrinks.
                if (lines[selectedLineIndex].maxHeight < selectedField.minHeight) {
                    lines[selectedLineIndex].maxHeight = selectedField.minHeight;
                }
                inputBox = null;
                inEditMode = false;
                display.setCurrent(AppContext.canvas);
            } else if (command.getLabel().equals("\u8fd4\u56de")) {
                // Cancel input
                inputBox = null;
                inEditMode = false;
                display.setCurrent(AppContext.canvas);
            } else if (command.getLabel().equals("\u8868\u60c5")) {
                // Switch to emoji selection mode
                inEditMode = true;
                display.setCurrent(AppContext.canvas);
            }
        }
    }
}
