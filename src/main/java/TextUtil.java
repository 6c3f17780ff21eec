/**
 * Markup helpers: the header end, soft-key pairs, "(im:...)" images, and the chat log every
 * shown text is logged into.
 */
public final class TextUtil {
    /** the chat log */
    public static ChannelMenu textProcessor;
    /** the inline images of dialogs */
    public static TextUtil layout = new TextUtil();

    /** where the next inline image goes */
    public int cursorX;

    /** the index of the '>' that ends a "<tag(opt)(opt)>" header, -1 without one */
    public static int headerEnd(String s) {
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                int close = s.indexOf(')', i);
                if (close < 0) break;
                i = close;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    /** {leftCmd, leftLabel, rightCmd, rightLabel} from "[cmd]label" sides; an empty side gives nulls */
    public static String[] splitOptions(String left, String right) {
        String[] keys = new String[4];
        split(left, keys, 0);
        split(right, keys, 2);
        return keys;
    }

    private static void split(String side, String[] keys, int at) {
        if (side == null || side.length() == 0) return;
        int close = side.startsWith("[") ? side.indexOf(']') : -1;
        keys[at] = close < 0 ? "" : side.substring(1, close);
        keys[at + 1] = side.substring(close + 1);
    }

    /** soft keys from "[cmd]left|[cmd]right" */
    public static String[] parseSoftKeys(String pair) {
        int bar = pair.indexOf("|[");
        return bar < 0 ? splitOptions(pair, "") : splitOptions(pair.substring(0, bar), pair.substring(bar + 1));
    }

    /** loads the images an "(im:a,b)" option names */
    public void parseImages(String text, boolean load) {
        int at = text.indexOf("(im:");
        if (at < 0) return;
        String[] names = AppContext.split(text.substring(at + 4, text.indexOf(')', at)), ",");
        for (int i = 0; load && i < names.length; i++) {
            AppContext.getImage(names[i]);
        }
    }
}
