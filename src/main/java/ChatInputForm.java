/*
 * Turns a command string into an input screen, shows it, and on confirmation sends the entered
 * text through AppContext.runCommand. buildForm reads the header up to the first '>', builds
 * either one TextBox or a Form of TextFields, and stores it in currentScreen with this object as
 * listener. commandAction gathers and sanitizes the text, joins several fields with the 0x1E
 * separator, adds prefix and runs it. The inner FaceCanvas lets the user pick a face that
 * insertSelectedFace appends as a {tag} to the first field. The canvas and the form share
 * selectedIndex, so buildForm must run before any command or canvas event.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The Form this class extends stays empty; each buildForm call creates a new TextBox or Form, and
 * this object only serves as its CommandListener.
 */
public final class ChatInputForm extends Form implements CommandListener {

    /**
     * FaceCanvas draws the row/column shortcut hint only while this is true, hideShortcutHint is
     * false and a face is selected.
     */
    public boolean shortcutEnabled = true;

    /**
     * Reset to false on each buildForm and set by a "(num" option; when true, confirming checks
     * that the numeric field holds only digits.
     */
    public boolean numericOnly = false;
    /**
     * Index of the field named by the last "(num" option, from its "-n" suffix or 0 without one.
     */
    private int numericField;

    /**
     * Set by the "(box)" option; when true one TextBox replaces the Form and fields are not shown.
     */
    public boolean useTextBox = false;

    /**
     * One TextField per field count in the header, recreated by every buildForm call.
     */
    public TextField[] fields;

    /**
     * Set by the "(@)" option; when true the Form gets cmdEmoji and a FaceCanvas is created.
     */
    public boolean showFaceGrid;
    /**
     * commandAction reacts to cmdInsert only while this is true.
     */
    public boolean showInsertCommand = false;
    /**
     * When true, FaceCanvas maps QWERTY letter keys onto keypad digits, '*' and '#'.
     */
    public boolean numberKeyMapping = true;

    /**
     * Created only in buildForm when showFaceGrid is set, so it is null otherwise.
     */
    public FaceCanvas faceCanvas;

    /**
     * cmdOk is matched by label in commandAction, while cmdInsert, cmdBack and cmdEmoji are
     * matched with equals.
     */
    public Command cmdInsert = new Command("插入", Command.OK, 1);
    public Command cmdBack = new Command("返回输入", Command.BACK, 2);
    public Command cmdOk = new Command("确定", Command.OK, 1);
    public Command cmdEmoji = new Command("表情", Command.BACK, 2);
    public boolean hideShortcutHint = false;

    /**
     * Set by an "(x:...)" option and put in front of the entered text before it is run; starts as
     * "".
     */
    public String prefix;

    /**
     * Input after escape pairs and {...} tags are stripped from the body; used to rebuild the
     * screen when the number check fails.
     */
    public String rawText;

    /**
     * Shifts the button labels on FaceCanvas up by this many pixels.
     */
    public int pressOffset = 0;

    /**
     * The string exactly as passed to the last buildForm, which cmdBack uses to rebuild the
     * screen.
     */
    public String sourceText;

    /**
     * The screen built by the last buildForm; commandAction ignores events from any other
     * Displayable.
     */
    public Displayable currentScreen;
    /**
     * Index of the chosen face, -1 for none; buildForm sets it to 0 when it creates a face grid.
     */
    public int selectedIndex = -1;

    /**
     * Total number of faces; indices below 18 use built-in icons and faceNames, the rest come from
     * the "face" strip image.
     */
    public static int faceCount = 54;

    public ChatInputForm() {
        super(null);
        prefix = "";

        AppContext.activeInput = null;
    }

    /**
     * Precondition: text has at least seven characters, because the character at index 6 is read
     * without checks. Header options run from index 6 to the first '>'. The body after '>' holds
     * field tokens split by 0x1E, each a label optionally followed by char 29 and an initial
     * value, with an optional note after char 31. For example, a seventh character '2' followed by
     * "(t:Hi)(20-1)>" gives two fields, caption "Hi", and field 1 limited to 20 characters.
     */
    public final void buildForm(String text) {
        String rest = text;
        sourceText = rest;

        // Without a '>', close is -1, so the header is empty and the whole string is cleaned as
        // body.
        int close = rest.indexOf(">");
        String header = rest.substring(0, close + 1);
        rest = rest.substring(close + 1);

        // strip escape pairs and {...} tags from the part after the header
        StringBuffer buf = new StringBuffer(rest);
        // Example: "a{smile}b" becomes "ab": '{' turns inFace on, each following character is
        // deleted, and '}' turns it off and deletes itself. An unclosed '{' deletes everything
        // after it.
        boolean inFace = false;
        for (int i = 0; i < buf.length(); i++) {
            char ch = buf.charAt(i);
            // Char 27 removes itself and the character after it; i-- makes the next pass recheck
            // the character that shifted into position i.
            if (ch == 27) {
                buf.deleteCharAt(i);
                buf.deleteCharAt(i);
                i--;
            } else if (ch == '{') {
                inFace = true;
            } else if (ch == '}') {
                inFace = false;
                buf.deleteCharAt(i);
                i--;
            }
            if (inFace) {
                buf.deleteCharAt(i);
                i--;
            }
        }

        // text is replaced too, so all later parsing uses the cleaned body, and the header indices
        // stay the same.
        rawText = header + buf.toString();
        text = rawText;

        int headerEnd = text.indexOf('>');
        // Options are read from index 6, after one optional field-count digit.
        int pos = 6;
        char ch = text.charAt(pos);
        int fieldCount = 1;
        // Only digits 1 to 8 set the count; '0' or '9' leave one field, and that character is read
        // as the start of the options.
        if (ch > '0' && ch < '9') {
            fieldCount = ch - '0';
            pos++;
        }
        fields = new TextField[fieldCount];
        for (int i = 0; i < fields.length; i++) {
            // Every field starts with a 500-character limit and no constraint; size options may
            // lower the limit.
            fields[i] = new TextField("", "", 500,
                    TextField.ANY);
        }

        String caption = "";
        String note = null;

        numericOnly = false;
        boolean phoneOnly = false;
        // The last size option also sets this; it is only used as the TextBox capacity, and 32
        // applies when no size option is given.
        int maxChar = 32;

        // header options in parentheses, up to the '>'
        while (pos > 0 && pos < headerEnd) {
            if (text.startsWith("(x:", pos)) {
                prefix = text.substring(pos + 3, text.indexOf(')', pos));
            } else if (text.startsWith("(t:", pos)) {
                caption = text.substring(pos + 3, text.indexOf(')', pos));
            } else if (text.startsWith("(@)", pos)) {
                showFaceGrid = true;
            } else if (text.startsWith("(num", pos)) {
                // The "-n" suffix picks the field, for example "(num-1)" gives field 1; n must be
                // below the field count.
                int suffixIndex = parseFieldIndex(text, pos);
                fields[suffixIndex].setConstraints(TextField.NUMERIC);
                numericOnly = true;
                numericField = suffixIndex;
            } else if (text.startsWith("(phone", pos)) {
                int suffixIndex = parseFieldIndex(text, pos);
                fields[suffixIndex].setConstraints(TextField.PHONENUMBER);
                phoneOnly = true;
            } else if (text.startsWith("(box)", pos)) {
                useTextBox = true;
            } else if (text.startsWith("(", pos)) {
                int end = text.indexOf('-', pos);
                if (end < 0 || end > text.indexOf(')', pos)) {
                    end = text.indexOf(')', pos);
                }
                maxChar = Integer.parseInt(text.substring(pos + 1, end));
                int suffixIndex = parseFieldIndex(text, pos);
                fields[suffixIndex].setMaxSize(maxChar);
            }

            pos = text.indexOf(')', pos) + 1;
        }

        if (useTextBox) {
            TextBox textBox = new TextBox(caption, "", maxChar,
                    TextField.ANY);

            // Phone takes priority over numeric when both options are present.
            if (phoneOnly) {
                textBox.setConstraints(TextField.PHONENUMBER);
            } else if (numericOnly) {
                textBox.setConstraints(TextField.NUMERIC);
            }

            String content = text.substring(headerEnd + 1);
            // Char 29 separates the title from the initial text; a separator at index 0 fails the
            // > 0 test, so the whole content becomes the title.
            int titleEnd = content.indexOf(29);
            if (titleEnd > 0) {
                textBox.setTitle(content.substring(0, titleEnd));
                textBox.setString(content.substring(titleEnd + 1));
            } else {
                textBox.setTitle(content);
            }

            currentScreen = textBox;
        } else {
            {
                // Text after char 31 is cut off as a note and shown as a plain string item below
                // the fields.
                int noteStart = text.indexOf(31, headerEnd);
                if (noteStart > 0) {
                    note = text.substring(noteStart + 1);
                    text = text.substring(0, noteStart);
                }
                // Tokens start right after '>' and are split on 0x1E, the same separator
                // commandAction uses to join field values.
                AppContext.canvas.tokenize(text, headerEnd + 1, "\u001e");
                String token;
                int fieldIndex = 0;
                while ((token = AppContext.canvas.nextToken()) != null) {

                    int labelEnd = token.indexOf(29);
                    if (labelEnd > 0) {
                        fields[fieldIndex]
                                .setLabel(token.substring(0, labelEnd));
                        // setString throws IllegalArgumentException on text that breaks a NUMERIC
                        // or PHONENUMBER constraint, so the value is set under ANY and the saved
                        // constraints are put back afterwards.
                        int constraints = fields[fieldIndex].getConstraints();
                        fields[fieldIndex].setConstraints(TextField.ANY);
                        fields[fieldIndex].setString(token
                                .substring(labelEnd + 1));
                        fields[fieldIndex].setConstraints(constraints);

                    } else {
                        fields[fieldIndex].setLabel(token);
                    }
                    fieldIndex++;
                    // Tokens beyond the field count are ignored, and fields without a token keep
                    // an empty label.
                    if (fieldIndex == fields.length) {
                        break;
                    }
                }
            }

            Form form = new Form(caption);
            for (int i = 0; i < fields.length; i++) {
                form.append(fields[i]);
            }

            if (note != null) {
                form.append(note);
            }

            // A new canvas is built on each call, and selection starts on face 0.
            if (showFaceGrid) {
                faceCanvas = new FaceCanvas();
                form.addCommand(cmdEmoji);
                selectedIndex = 0;
            }
            currentScreen = form;
        }
        // The same OK command and listener are attached in both branches before the screen is
        // shown.
        currentScreen.addCommand(cmdOk);
        currentScreen.setCommandListener(this);
        AppContext.setScreen(currentScreen);
    }

    /**
     * Returns the digit just before the next ')' if a '-' comes right before it, otherwise 0. For
     * example "(phone-2)" gives 2, "(num)" gives 0, and "(12)" gives 0 because '1' is not '-'.
     * Only one digit is read.
     */
    private static int parseFieldIndex(String text, int pos) {
        int lastIndex = text.indexOf(')', pos) - 1;
        char ch = text.charAt(lastIndex);
        int suffixIndex = 0;
        if (ch >= '0' && ch <= '9' && text.charAt(lastIndex - 1) == '-') {
            suffixIndex = text.charAt(lastIndex) - '0';
        }
        return suffixIndex;
    }

    public final void commandAction(Command c, Displayable d) {
        // This drops events from screens built by an earlier buildForm call.
        if (d != currentScreen) {
            return;
        }

        if (cmdOk.getLabel().equals(c.getLabel())) {

            // The main canvas is shown before anything is sent, so it stays visible even when
            // nothing is run below.
            AppContext.setScreen(AppContext.canvas);

            String result = "";
            if (useTextBox) {
                TextBox tb = (TextBox) currentScreen;
                result = sanitizeText(tb.getString());
            } else {
                result = sanitizeText(fields[0].getString());
                for (int i = 1; i < fields.length; i++) {
                    result += "\u001e"
                            + sanitizeText(fields[i].getString());
                }
            }
            // If the result is empty and the prefix starts with "chatfb", nothing is sent.
            if ("".equals(result) && prefix.startsWith("chatfb")) {
                return;
            }

            // Any non-digit in the number field rebuilds the form from rawText, which discards
            // what was typed, and nothing is sent.
            String number = useTextBox ? result : sanitizeText(fields[numericField].getString());
            // Empty input skips the digit check.
            if (numericOnly && number.length() > 0) {
                for (int i = 0; i < number.length(); i++) {
                    if (number.charAt(i) < '0' || number.charAt(i) > '9') {
                        buildForm(rawText);
                        return;
                    }
                }
            }
            String toSend = prefix + result;
            // If both prefix and result are empty, "?" is run instead of an empty command.
            if ("".equals(toSend)) {
                AppContext.runCommand("?");
                return;
            }
            AppContext.runCommand(toSend);
        }
        if (cmdInsert.equals(c) && showInsertCommand) {
            insertSelectedFace();
            return;
        }
        if (cmdBack.equals(c)) {
            // buildForm recreates every field from sourceText, so only the first field's text is
            // carried over and the face selection is cleared.
            String now = fields[0].getString();
            buildForm(sourceText);
            fields[0].setString(now);
            selectedIndex = -1;
            return;
        }
        if (cmdEmoji.equals(c)) {
            // awaitingSecond is reset so the next digit key picks a group rather than a face.
            AppContext.setScreen(faceCanvas);
            faceCanvas.repaint();
            faceCanvas.awaitingSecond = true;
        }
    }

    /**
     * selectedIndex must be a valid face index. Indices below 18 use AppContext.faceNames. Higher ones
     * become "faceN" with N = index - 18, for example 20 gives "{face2}". Nothing is inserted if
     * the result would exceed the field's max size.
     */
    public final void insertSelectedFace() {
        String text = fields[0].getString() + "{";
        if (selectedIndex < 18) {
            text += AppContext.faceNames[selectedIndex];
        } else {
            text += "face" + (selectedIndex - 18);
        }
        text += "}";
        // For example, with a 10-character limit, "hello" plus "{face2}" makes 12 characters, so
        // the field stays "hello".
        if (text.length() <= fields[0].getMaxSize()) {
            fields[0].setString(text);
        }
    }

    // drops control characters and unbalanced braces, replaces unknown {tags} with {:-D}
    private static String sanitizeText(String rawText) {
        StringBuffer text = new StringBuffer(rawText);
        Vector openBraces = new Vector();

        for (int i = 0; i < text.length(); i++) {
            // Any character below a space, including '\n' and '\r', is deleted; i-- keeps the scan
            // on the character that moved into place.
            if (text.charAt(i) == '\n' || text.charAt(i) == '\r'
                    || text.charAt(i) < ' ') {
                text.deleteCharAt(i);
                i--;

                continue;
            }

            // Open-brace positions are kept as a stack. A '.' right after '{' is replaced by
            // U+3002, so "{.}" gets tag "。".
            if (text.charAt(i) == '{') {
                openBraces.addElement(new Integer(i));

                if (i != text.length() - 1 && text.charAt(i + 1) == '.') {
                    text.deleteCharAt(i + 1);
                    text.insert(i + 1, '\u3002');
                }
            } else if (text.charAt(i) == '}') {
                if (openBraces.size() != 0) {
                    // Each '}' closes the most recent '{'. The positions of outer braces stay
                    // valid because every edit happens at or after leftBrace.
                    int leftBrace = ((Integer) openBraces.lastElement())
                            .intValue();
                    openBraces.removeElementAt(openBraces.size() - 1);

                    String tag = text.toString().substring(leftBrace + 1,
                            i);
                    boolean isFace = false;

                    for (int ii = 0; ii < AppContext.faceNames.length; ii++) {
                        if (tag.equals(AppContext.faceNames[ii])) {
                            isFace = true;
                            break;
                        }
                    }

                    try {
                        // Accepts "faceN" for N from 0 to faceCount - 1, so "face53" passes while
                        // "face54", "facex" and a bare "face" do not.
                        if (tag.startsWith("face")) {
                            int face = Integer.parseInt(tag
                                    .substring("face".length()));
                            if (face >= 0 && face < faceCount) {
                                isFace = true;
                            }
                        }
                    } catch (NumberFormatException e) {
                        isFace = false;
                    }

                    if (isFace == false) {
                        text.delete(leftBrace, i + 1);
                        text.insert(leftBrace, "{:-D}");
                        // Scanning resumes after the inserted tag. For example, "{a{b}}" (with b
                        // not a face name) becomes "{a{:-D}}", and then the outer pair's tag
                        // "a{:-D}" is replaced too, leaving "{:-D}".
                        i = leftBrace + "{:-D}".length() - 1;
                    }
                } else {
                    // A '}' with no open brace is removed, and i-- rechecks that position.
                    text.deleteCharAt(i--);
                }
            }
        }

        // Unmatched '{' are removed from the last to the first, so earlier stored positions stay
        // correct; "a{b" becomes "ab".
        while (openBraces.size() > 0) {
            text.deleteCharAt(((Integer) openBraces.lastElement())
                    .intValue());
            openBraces.removeElementAt(openBraces.size() - 1);
        }

        return text.toString();
    }

    /**
     * Full-screen face picker. Faces sit in 3x3 groups of nine, each group drawn in a square cell,
     * with at most three cells per row and two buttons at the bottom. Selection is kept as a group
     * and a position inside it, and confirming calls insertSelectedFace and returns to
     * currentScreen.
     */
    final class FaceCanvas extends Canvas {
        /**
         * row is the group index and col the position 0 to 8 inside that group, so the face index
         * is row * 9 + col.
         */
        int row, col;

        /**
         * Left margin that centers the cell columns on the screen.
         */
        int startX;

        /**
         * Pixel size of one group cell; faces inside it are cellStep = 19 apart, an 18-pixel icon
         * plus 1 pixel.
         */
        int cellSize;

        int cellStep;

        /**
         * Number of group cells per grid row, never more than 3.
         */
        int columns;

        /**
         * Number of groups, rounded up from 54 faces at 9 per group: 6.
         */
        int cellCount;

        int width;

        /**
         * Vertical offset of the grid; paint clamps it and keypresses move it by 5.
         */
        int scroll;

        int panelHeight;

        /**
         * -1000 means no key is pending; each handled keypress resets it.
         */
        int lastKey;

        /**
         * True when the next digit key picks a group, false when it picks a face within the chosen
         * group.
         */
        boolean awaitingSecond = true;

        FaceCanvas() {
            scroll = 0;
            width = AppContext.screenWidth;

            cellStep = 18 + 1;
            cellSize = 59;
            cellCount = (54 / 9) + ((54 % 9) > 0 ? 1 : 0);

            // Example: width 240 gives 240 / 59 = 4, capped to 3 columns, startX = (240 - 177) / 2
            // = 31, and panelHeight = 2 * 59 + fontHeight + 4. Width 128 gives 2 columns and
            // startX 5.
            columns = (width / cellSize > 3) ? 3 : (width / cellSize);

            startX = columns * cellSize == width ? 0
                    : ((width - columns * cellSize) / 2);

            awaitingSecond = true;

            panelHeight = ((cellCount - 1) / columns + 1) * cellSize
                    + (AppContext.fontHeight + 4);

            lastKey = -1000;
            setFullScreenMode(true);
        }

        public final void paint(Graphics g) {
            g.setFont(AppContext.font);

            // scroll is kept at or below 0, and no lower than screenHeight - panelHeight when the
            // panel is taller than the screen. A shorter panel is centered instead, for example
            // screen 320 and panel 140 give scroll 90.
            if (scroll > 0) {
                scroll = 0;
            }
            if ((scroll < AppContext.screenHeight - panelHeight)
                    && AppContext.screenHeight < panelHeight) {
                scroll = AppContext.screenHeight - panelHeight;
            }
            if (panelHeight < AppContext.screenHeight) {
                scroll = (AppContext.screenHeight - panelHeight) / 2;
            }

            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);

            for (int i = 0; i < cellCount; i++) {
                // Group i sits in grid row i / columns and column i % columns.
                final int startY = 2 + scroll + (i / columns) * cellSize;
                final int startX = this.startX
                        + (i % columns) * cellSize;

                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                g.setColor(0x5C615D);
                g.drawRect(startX - 2, startY - 2, cellSize, cellSize);

                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        // Example: group 2, face row 1, face column 0 gives index 21.
                        int iconIndex = 9 * i + 3 * j + k;
                        if (iconIndex >= faceCount) {
                            break;
                        }

                        if (iconIndex < 18) {
                            AppContext.canvas.drawIcon(g, startX + k
                                    * cellStep, startY + j * cellStep, 9
                                    * i + 3 * j + k, true);
                        } else {
                            // faces beyond the built-in icons come from one strip image
                            g.setClip(startX + k * cellStep, startY
                                    + j * cellStep, 18, 18);

                            // The strip is shifted left by 18 pixels per face, so the clip shows
                            // one frame; face 20 is drawn at x - 36.
                            g.drawImage(
                                    AppContext.getImage("face"),
                                    startX + k
                                            * cellStep
                                            - 18
                                            * (iconIndex - 18),
                                    startY + j * cellStep,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        // Once a group is chosen, the other faces in it show the digits 1 to 9
                        // that pick them with the second key.
                        if (selectedIndex >= 0 && row == i
                                && iconIndex != selectedIndex
                                && !awaitingSecond) {
                            AppContext.canvas.drawDigit(g,
                                    startX + k * cellStep, startY + j
                                            * cellStep, j * 3 + k + 1);
                        }

                        // The selected face gets a colored frame between two black frames.
                        if (selectedIndex == iconIndex) {
                            g.setClip(0, 0, AppContext.screenWidth,
                                    AppContext.screenHeight);
                            g.setColor(0xEC0BE5);
                            g.drawRect(startX + k * cellStep, startY + j
                                    * cellStep, 18 - 1, 18 - 1);
                            g.setColor(0x000000);
                            g.drawRect(startX + k * cellStep - 1, startY + j
                                    * cellStep - 1, 18 + 1, 18 + 1);
                            g.drawRect(startX + k * cellStep + 1, startY + j
                                    * cellStep + 1, 18 - 3, 18 - 3);
                        }
                    }
                }

            }

            g.setClip(0, 0, width, AppContext.screenHeight);
            g.setColor(0x000000);

            int stringWidth;

            if (shortcutEnabled && selectedIndex >= 0
                    && !hideShortcutHint) {
                // Shows row + 1 and col + 1 run together, so row 2 col 4 shows "35", which are the
                // two digits that select that face.
                g.drawString("快捷键：" + (row + 1) + (col + 1), 0,
                        panelHeight - AppContext.fontHeight - 2 + scroll,
                        Graphics.TOP | Graphics.LEFT);
            }
            // Both buttons share one width, the text width plus 28, sized from the confirm label.
            stringWidth = AppContext.font.stringWidth("确定");
            AppContext.canvas
                    .drawButton(
                            g,
                            2,
                            AppContext.screenHeight
                                    - (AppContext.fontHeight + 4),
                            stringWidth + 12 + 16,
                            AppContext.fontHeight + 4);
            AppContext.canvas.drawIcon(g, 2 + 4,
                    (AppContext.screenHeight - 19), 34,
                    false);

            g.setColor(0);
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            // Each label is drawn in black one pixel right and down as a shadow, then in white;
            // pressOffset raises both.
            g.drawString("确定", 21 + 6, AppContext.screenHeight -
                    AppContext.fontHeight - 1 + 1 - pressOffset,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString("确定", 21 + 6 - 1, AppContext.screenHeight -
                    AppContext.fontHeight - 1 - pressOffset, Graphics.TOP
                    | Graphics.LEFT);

            // The back button is right-aligned with a 2-pixel margin.
            int backX = width - 2 - stringWidth - 12 - 16;

            AppContext.canvas.drawButton(
                    g,
                    backX,
                    AppContext.screenHeight -
                            (AppContext.fontHeight + 4),
                    stringWidth + 12 + 16,
                    AppContext.fontHeight + 4);

            AppContext.canvas.drawIcon(g, backX + 4,
                    (AppContext.screenHeight - 19), 35, false);

            g.setColor(0);
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            g.drawString("返回", backX + 8 + 9 + 6 + 1,
                    AppContext.screenHeight - AppContext.fontHeight - 1 + 1 -
                            pressOffset, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString("返回", backX + 8 + 9 + 6, AppContext.screenHeight -
                    AppContext.fontHeight - 1 - pressOffset, Graphics.TOP
                    | Graphics.LEFT);

        }

        public final void keyPressed(int key) {
            lastKey = key;

            // map letter keys of qwerty devices onto the phone keypad
            if (numberKeyMapping) {
                if (lastKey == 'u') {
                    lastKey = '*';
                } else if (lastKey == 'j') {
                    lastKey = '#';
                } else if (lastKey == 'm') {
                    lastKey = '0';
                } else if (lastKey == 'r') {
                    lastKey = '1';
                } else if (lastKey == 't') {
                    lastKey = '2';
                } else if (lastKey == 'y') {
                    lastKey = '3';
                } else if (lastKey == 'f') {
                    lastKey = '4';
                } else if (lastKey == 'g') {
                    lastKey = '5';
                } else if (lastKey == 'h') {
                    lastKey = '6';
                } else if (lastKey == 'v') {
                    lastKey = '7';
                } else if (lastKey == 'b') {
                    lastKey = '8';
                } else if (lastKey == 'n') {
                    lastKey = '9';
                }
            }

            int action = AppContext.mapKey(lastKey);

            // two digit presses: first picks the group, second the face within it
            if (lastKey >= Canvas.KEY_NUM1 && lastKey <= Canvas.KEY_NUM9) {
                if (awaitingSecond) {
                    // The first digit picks the group and is clamped to the last one; the
                    // selection keeps the previous col. For example, '3' then '5' sets row 2 and
                    // col 4, and selects and inserts face 22.
                    row = lastKey - '1';

                    if (row >= cellCount) {
                        row = cellCount - 1;
                    }
                    awaitingSecond = false;

                    selectedIndex = row * 9 + col;
                } else {
                    col = lastKey - '1';
                    awaitingSecond = true;

                    selectedIndex = row * 9 + col;
                    // This clamp only applies when the last group is partly filled; the index is
                    // then capped at the last face.
                    if (selectedIndex >= faceCount) {
                        selectedIndex = faceCount - 1;
                        row = cellCount - 1;
                        col = faceCount - 1 - row * 9;

                    }

                    // The second digit inserts the face right away and returns to the input
                    // screen.
                    insertSelectedFace();
                    AppContext.setScreen(currentScreen);
                }

                repaint();

                lastKey = -1000;
                return;
            }

            // Up moves one face row, and when it leaves the top of a group it goes to the bottom
            // row of the group above. For example, with 3 columns, row 4 col 1 becomes row 1 col
            // 7. It does nothing in the top grid row's top face row.
            if (action == Canvas.UP) {
                scroll += 5;

                if (row < columns && col < 3) {
                    repaint();
                    lastKey = -1000;
                    return;
                }
                col -= 3;
                if (col < 0) {
                    row -= columns;
                    col += 9;
                }
            }
            // Down moves one face row. A move past the last face is undone, and a move below a
            // group goes to the group underneath. For example, with 3 columns and 6 groups, row 1
            // col 7 becomes row 4 col 1, while row 4 col 7 gives row 6 col 0, which the clamp
            // below turns into the last face, 53.
            if (action == Canvas.DOWN) {
                if (panelHeight > AppContext.screenHeight) {
                    scroll -= 5;
                }

                col += 3;
                if (row * 9 + col >= faceCount) {
                    col -= 3;
                } else if (col > 8) {

                    if (row / columns == cellCount / columns) {

                        col -= 3;
                    } else if (row / columns == (cellCount / columns - 1)) {
                        if (row + columns >= cellCount) {
                            row = (cellCount / columns) * columns;
                            col = 0;
                        } else {
                            row += columns;
                            col -= 9;

                        }
                    } else {
                        row += columns;
                        col -= 9;
                    }
                }
            }

            // Left steps back one face. From a group's left column it goes to the right column of
            // the previous group in the grid row. From the first group it wraps to the end of the
            // previous face row in the last group of that grid row, for example row 3 col 3
            // becomes row 5 col 2; from col 0 it goes to the previous group's last face.
            if (action == Canvas.LEFT) {
                if (col % 3 == 0) {
                    if (row % columns != 0) {
                        row--;
                        col += 2;
                    } else {
                        if (col == 0) {
                            row--;
                            if (row < 0) {
                                row = 0;
                            } else {
                                col = 8;
                            }
                        } else {

                            row = (row + columns - 1 >= cellCount) ? (cellCount - 1)
                                    : (row + columns - 1);

                            col--;
                        }
                    }
                } else {
                    col--;
                }
            }

            // Right mirrors left, and it does nothing on the last face. From a group's right
            // column it goes to the next group. From the last group in a grid row it wraps to the
            // start of the next face row in the first group, for example row 2 col 2 becomes row 0
            // col 3; from col 8 it goes to the next group's first face.
            if (action == Canvas.RIGHT) {
                if (row * 9 + col == faceCount - 1) {
                    repaint();
                    lastKey = -1000;
                    return;
                }
                if (col % 3 == 2) {
                    if (row % columns != columns - 1) {
                        row++;
                        col -= 2;
                    } else {
                        if (col == 8) {
                            row++;
                            if (row >= cellCount) {
                                row = cellCount - 1;
                            } else {
                                col = 0;
                            }
                        } else {
                            row = (row - columns + 1 < 0) ? 0 : (row - columns + 1);
                            col++;
                        }
                    }
                } else {
                    col++;
                }
            }
            // Results past the last face are clamped to it, and negative results are set to 0.
            selectedIndex = row * 9 + col;

            if (selectedIndex >= faceCount) {
                selectedIndex = faceCount - 1;
                row = cellCount - 1;
                col = 8;

            }

            if (selectedIndex < 0) {
                selectedIndex = 0;
                repaint();
            }

            // Key code -7 returns without inserting; -6 or FIRE inserts the selected face first.
            if (lastKey == -7) {
                AppContext.setScreen(currentScreen);
            } else
            if (lastKey == -6 || action == Canvas.FIRE) {
                insertSelectedFace();
                AppContext.setScreen(currentScreen);
            }
            repaint();
            lastKey = -1000;
        }

        /**
         * The first tap on a face selects it and a second tap on the same face inserts it. The hit
         * areas for confirm and back are fixed 60x30 regions in the bottom corners, not the drawn
         * button widths.
         */
        public final void pointerPressed(int x, int y) {
            int[] point = new int[2];
            point[0] = x;
            point[1] = y;
            for (int i = 0; i < cellCount; i++) {
                final int startY = 2 + scroll + (i / columns) * cellSize;
                final int startX = this.startX
                        + (i % columns) * cellSize;

                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        int iconIndex = 9 * i + 3 * j + k;
                        if (iconIndex >= faceCount) {
                            break;
                        }

                        if (AppContext.hitTest(point, startX +
                                (k) * cellStep, startY + (j)
                                        * cellStep, 18, 18)) {
                            if (selectedIndex != iconIndex) {
                                selectedIndex = iconIndex;
                                row = i;
                                col = 3 * j + k;
                                repaint();
                            } else {
                                insertSelectedFace();
                                AppContext.setScreen(currentScreen);
                            }

                            break;
                        }
                    }
                }
            }

            if (AppContext.hitTest(point, 0, AppContext.screenHeight - (AppContext.fontHeight + 4),
                    60, 30)) {
                insertSelectedFace();
                AppContext.setScreen(currentScreen);
                return;
            }

            int backX = AppContext.screenWidth - 60;
            if (AppContext.hitTest(point, backX, AppContext.screenHeight - (AppContext.fontHeight + 4),
                    60, 30)) {
                AppContext.setScreen(currentScreen);
                return;
            }
        }

        /**
         * Releases are ignored; all pointer handling happens on press.
         */
        public final void pointerReleased(int x, int y) {

        }

    }

}
