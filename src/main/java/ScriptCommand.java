/**
 * ScriptCommand - A parsed command.
 * The command type is identified by a single char at position 6 of the raw string.
 */
public final class ScriptCommand {

    /**
     * Selects which of the other public fields parseFields fills; fields a type does not read keep
     * whatever value they had before, so one instance parsed twice can carry values over from the
     * earlier command.
     */
    public char type;
    /**
     * Absolute frame: currentFrame plus the first token, so with currentFrame 100 and a first
     * token of "5" the command starts at frame 105.
     */
    public int startFrame;
    public int actorId;
    public int value;
    /**
     * Filled only by types '0', '2', '3', 'a' and 'b'; after parseFields it holds the text
     * resolved through BattleMenu.effectQueue, or null when the key is unknown.
     */
    public String frames;
    public String payload;
    public String damageText;
    public String statusText;
    /**
     * Types 'b', 's' and 'x' fill posX and posY through parseGridX and parseGridY, while 'q'
     * stores a plain integer in posX only.
     */
    public int posX;
    public int posY;
    public int tileSize;
    public int duration;
    public String direction;

    /**
     * Parses the command fields from the raw string.
     * Each command type has a different field layout, identified by the char at position 6.
     * Comma-separated fields are read from index 8 on.
     *
     * @param commandString the full command string
     * @param currentFrame  frame the parsed start frame counts from
     */
    public final void parseFields(String commandString, int currentFrame) {
        // A NumberFormatException from any numeric token ends parsing at that point; fields
        // assigned before it keep their new values, and the empty-string cleanup and the cache
        // step are skipped.
        try {
            type = commandString.charAt(6);
            // Tokenizing starts at index 8, so the type character at 6 and the character at 7
            // never reach the token stream.
            AppContext.canvas.tokenize(commandString, 8, ",");
            // The first token is the start frame for every type, counted from currentFrame.
            startFrame = currentFrame + Integer.parseInt(AppContext.canvas.nextToken());

            if (type == '0') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
                damageText = AppContext.canvas.nextToken();
                statusText = AppContext.canvas.nextToken();
                payload = AppContext.canvas.nextToken();
                frames = AppContext.canvas.nextToken();
                value = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '1') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
                value = Integer.parseInt(AppContext.canvas.nextToken());
                payload = AppContext.canvas.nextToken();
            } else if (type == '2') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
                frames = AppContext.canvas.nextToken();
                damageText = AppContext.canvas.nextToken();
                statusText = AppContext.canvas.nextToken();
                payload = AppContext.canvas.nextToken();
                value = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '3') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
                value = Integer.parseInt(AppContext.canvas.nextToken());
                frames = AppContext.canvas.nextToken();
                payload = AppContext.canvas.nextToken();
            } else if (type == '4') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '5') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '6') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '7') {
                payload = AppContext.canvas.nextToken();
                duration = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == '8' || type == 'e') {
                // Takes everything after the first comma anywhere in the string, so commas inside
                // the payload survive; no further tokens are read for these two types.
                payload = commandString.substring(commandString.indexOf(",") + 1);
            } else if (type == 'a') {
                frames = AppContext.canvas.nextToken();
                tileSize = Integer.parseInt(AppContext.canvas.nextToken());
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 'b') {
                frames = AppContext.canvas.nextToken();
                posX = parseGridX(AppContext.canvas.nextToken());
                posY = parseGridY(AppContext.canvas.nextToken());
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 's') {
                payload = AppContext.canvas.nextToken();
                posX = parseGridX(AppContext.canvas.nextToken());
                posY = parseGridY(AppContext.canvas.nextToken());
            } else if (type == 'z') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
                payload = AppContext.canvas.nextToken();
                // A missing or empty state token falls back to a fixed default text, so 'z' never
                // leaves payload null.
                if (payload == null || "".equals(payload)) {
                    payload = "\u6b63\u5e38";
                }
            } else if (type == 'x') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
                posX = parseGridX(AppContext.canvas.nextToken());
                posY = parseGridY(AppContext.canvas.nextToken());
                duration = Integer.parseInt(AppContext.canvas.nextToken());
                direction = AppContext.canvas.nextToken();
            } else if (type == 'r') {
                String valStr = AppContext.canvas.nextToken();
                if (valStr != null && !"".equals(valStr)) {
                    actorId = Integer.parseInt(valStr);
                } else {
                    // An empty actor token gives -1 rather than a parse failure.
                    actorId = -1;
                }
                duration = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 'y') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
                String text = AppContext.canvas.nextToken();
                String kind = AppContext.canvas.nextToken();
                // In 'y', a third token of "m" stores the text in statusText; anything else
                // stores it in damageText.
                if (kind.equals("m")) {
                    statusText = text;
                } else {
                    damageText = text;
                }
                value = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 'q') {
                posX = Integer.parseInt(AppContext.canvas.nextToken());
            } else if (type == 'h') {
                actorId = Integer.parseInt(AppContext.canvas.nextToken());
                payload = AppContext.canvas.nextToken();
            }

            // Clean empty strings to null
            if ("".equals(damageText)) {
                damageText = null;
            }
            if ("".equals(statusText)) {
                statusText = null;
            }

            // Resolve text through the shared key/text cache
            if (frames != null) {
                // A character with code 21 splits frames into key and text; the pair is stored as
                // two adjacent queue elements, key at an even index and text after it, and the
                // method returns with frames set to the text part.
                int delimiterPos = frames.indexOf(21);
                if (delimiterPos > -1) {
                    // Once the queue holds 40 elements (20 pairs), the pair at the front is
                    // dropped; removing index 1 before index 0 matters, since removing 0 first
                    // would shift the old element 2 into index 1 and delete it instead.
                    if (BattleMenu.effectQueue.size() >= 40) {
                        BattleMenu.effectQueue.removeElementAt(1);
                        BattleMenu.effectQueue.removeElementAt(0);
                    }
                    boolean found = false;
                    // A key already present has its text replaced in place, keeping its position
                    // in the queue.
                    for (int i = 0; i < BattleMenu.effectQueue.size(); i += 2) {
                        if (BattleMenu.effectQueue.elementAt(i).equals(frames.substring(0, delimiterPos))) {
                            BattleMenu.effectQueue.setElementAt(frames = frames.substring(delimiterPos + 1), i + 1);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // The key is taken from frames before the next line overwrites frames with
                        // the text part.
                        BattleMenu.effectQueue.addElement(frames.substring(0, delimiterPos));
                        BattleMenu.effectQueue.addElement(frames = frames.substring(delimiterPos + 1));
                    }
                    return;
                }
                // Look up existing text by key; an unknown key clears the text
                int j;
                // Without a delimiter frames is a key alone; the search runs from the newest pair
                // backwards, and a hit moves the pair to the end, so the front-eviction above
                // drops the least recently used pair; for example [A,a,B,b] with key A becomes
                // [B,b,A,a].
                for (j = BattleMenu.effectQueue.size() - 2; j >= 0; j -= 2) {
                    if (!frames.equals(BattleMenu.effectQueue.elementAt(j))) {
                        continue;
                    }
                    String key = (String) BattleMenu.effectQueue.elementAt(j);
                    frames = (String) BattleMenu.effectQueue.elementAt(j + 1);
                    // Removing index j twice deletes the key and then its text, because the text
                    // shifts down into j.
                    BattleMenu.effectQueue.removeElementAt(j);
                    BattleMenu.effectQueue.removeElementAt(j);
                    BattleMenu.effectQueue.addElement(key);
                    BattleMenu.effectQueue.addElement(frames);
                    break;
                }
                // j only ends below 0 when no key matched, which clears frames.
                if (j < 0) {
                    frames = null;
                }
            }
        } catch (NumberFormatException e) {
            // The exception is printed and swallowed, so the caller gets no signal that the
            // command is only partly filled.
            e.printStackTrace();
        }
    }

    /** Parses a grid x; empty gives 33, the grid's centre column in corner units */
    private static int parseGridX(String token) {
        // Only null or empty tokens get the default; any other non-numeric token throws
        // NumberFormatException, which parseFields catches.
        if (token == null || "".equals(token)) {
            return 33;
        }
        return Integer.parseInt(token);
    }

    /** Parses a grid y; empty gives 39, the grid's centre row in corner units */
    private static int parseGridY(String token) {
        // Same rule as parseGridX: null or empty gives the default, and other non-numeric input
        // throws to the caller.
        if (token == null || "".equals(token)) {
            return 39;
        }
        return Integer.parseInt(token);
    }
}
