/**
 * ScriptCommand - A parsed command.
 * The command type is identified by a single char at position 6 of the raw string.
 */
public final class ScriptCommand {

    public char type;
    public int position;
    public int value;
    public int length;
    public String text;
    public String label;
    public String name;
    public String alias;
    public int attr1;
    public int attr2;
    public int index;
    public int count;
    public String extra;

    /**
     * Parses the command fields from the raw string.
     * Each command type has a different field layout, identified by the char at position 6.
     * Comma-separated fields are read from index 8 on.
     *
     * @param commandString the full command string
     * @param fieldStart    offset added to the parsed position
     */
    public final void parseFields(String commandString, int fieldStart) {
        try {
            // The type is the char at index 6; comma-separated tokens start at index 8.
            type = commandString.charAt(6);
            AppContext.canvas.initTokens(commandString, 8, ",");
            // The first token is the position for every type, offset by fieldStart.
            position = fieldStart + Integer.parseInt(AppContext.canvas.nextToken());

            if (type == '0') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
                name = AppContext.canvas.nextToken();
                alias = AppContext.canvas.nextToken();
                label = AppContext.canvas.nextToken();
                text = AppContext.canvas.nextToken();
                length = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '1') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
                length = Integer.parseInt(AppContext.canvas.nextToken());
                label = AppContext.canvas.nextToken();
            } else if (type == '2') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
                text = AppContext.canvas.nextToken();
                name = AppContext.canvas.nextToken();
                alias = AppContext.canvas.nextToken();
                label = AppContext.canvas.nextToken();
                length = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '3') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
                length = Integer.parseInt(AppContext.canvas.nextToken());
                text = AppContext.canvas.nextToken();
                label = AppContext.canvas.nextToken();
            } else if (type == '4') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '5') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '6') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '7') {
                label = AppContext.canvas.nextToken();
                count = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '8' || type == 'e') {
                // Types '8' and 'e' take everything after the first comma anywhere in
                // commandString, including any further commas.
                label = commandString.substring(commandString.indexOf(",") + 1);
            } else if (type == 'a') {
                text = AppContext.canvas.nextToken();
                index = Integer.parseInt(AppContext.canvas.nextToken());
                value = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 'b') {
                text = AppContext.canvas.nextToken();
                attr1 = parseOrDefault33(AppContext.canvas.nextToken());
                attr2 = parseOrDefault39(AppContext.canvas.nextToken());
                value = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 's') {
                label = AppContext.canvas.nextToken();
                attr1 = parseOrDefault33(AppContext.canvas.nextToken());
                attr2 = parseOrDefault39(AppContext.canvas.nextToken());
            } else if (type == 'z') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
                label = AppContext.canvas.nextToken();
                // An empty 'z' label is replaced by a fixed default label.
                if (label == null || "".equals(label)) {
                    label = "\u6b63\u5e38";
                }
            } else if (type == 'x') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
                attr1 = parseOrDefault33(AppContext.canvas.nextToken());
                attr2 = parseOrDefault39(AppContext.canvas.nextToken());
                count = Integer.parseInt(AppContext.canvas.nextToken());
                extra = AppContext.canvas.nextToken();
            } else if (type == 'r') {
                String valStr = AppContext.canvas.nextToken();
                if (valStr != null && !"".equals(valStr)) {
                    value = Integer.parseInt(valStr);
                } else {
                    // An empty 'r' value becomes -1.
                    value = -1;
                }
                count = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 'y') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
                String resourceName = AppContext.canvas.nextToken();
                String itemLabel = AppContext.canvas.nextToken();
                // In 'y', a third token of "m" stores the resource name in alias; anything else
                // stores it in name.
                if (itemLabel.equals("m")) {
                    alias = resourceName;
                } else {
                    name = resourceName;
                }
                length = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 'q') {
                attr1 = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 'h') {
                value = Integer.parseInt(AppContext.canvas.nextToken());
                label = AppContext.canvas.nextToken();
            }

            // Clean empty strings to null
            if ("".equals(name)) {
                name = null;
            }
            if ("".equals(alias)) {
                alias = null;
            }

            // Resolve text through the shared key/text cache
            if (text != null) {
                int delimiterPos;
                if ((delimiterPos = text.indexOf(21)) > -1) {
                    // At 40 elements (20 pairs) the oldest pair is dropped. Index 1 is removed
                    // before 0 so the first removal does not shift the second.
                    if (BattleMenu.effectQueue.size() >= 40) {
                        BattleMenu.effectQueue.removeElementAt(1);
                        BattleMenu.effectQueue.removeElementAt(0);
                    }
                    boolean found = false;
                    for (int i = 0; i < BattleMenu.effectQueue.size(); i += 2) {
                        if (BattleMenu.effectQueue.elementAt(i).equals(text.substring(0, delimiterPos))) {
                            BattleMenu.effectQueue.setElementAt(text = text.substring(delimiterPos + 1), i + 1);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        BattleMenu.effectQueue.addElement(text.substring(0, delimiterPos));
                        BattleMenu.effectQueue.addElement(text = text.substring(delimiterPos + 1));
                    }
                    return;
                }
                // Look up existing text by key; an unknown key clears the text
                int j;
                // A text without the delimiter is a key. The search runs from the newest pair; an
                // unknown key sets text to null.
                for (j = BattleMenu.effectQueue.size() - 2; j >= 0; j -= 2) {
                    if (!text.equals((String) BattleMenu.effectQueue.elementAt(j))) {
                        continue;
                    }
                    String dur = (String) BattleMenu.effectQueue.elementAt(j);
                    text = (String) BattleMenu.effectQueue.elementAt(j + 1);
                    // Both calls use j because the value shifts into j once the key is removed.
                    // The pair is re-added at the end, so eviction drops the least recently used
                    // pair.
                    BattleMenu.effectQueue.removeElementAt(j);
                    BattleMenu.effectQueue.removeElementAt(j);
                    BattleMenu.effectQueue.addElement(dur);
                    BattleMenu.effectQueue.addElement(text);
                    break;
                }
                if (j < 0) {
                    text = null;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** Parses attr1 with default value 33 */
    private static int parseOrDefault33(String token) {
        // Null or empty gives 33; a non-numeric token still throws to the caller's catch.
        if (token == null || "".equals(token)) {
            return 33;
        }
        return Integer.parseInt(token);
    }

    /** Parses attr2 with default value 39 */
    private static int parseOrDefault39(String token) {
        // Null or empty gives 39; a non-numeric token still throws to the caller's catch.
        if (token == null || "".equals(token)) {
            return 39;
        }
        return Integer.parseInt(token);
    }
}
