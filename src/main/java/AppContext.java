/*
 * Hosts the client's lifecycle and message hub. startApp sets up font metrics, the canvas, the
 * screen manager, the chat channel menu and the base screen, then starts the canvas frame thread
 * and a network thread that appends each server line to the shared messages queue. send writes
 * lines back, while ESC-prefixed commands are queued to run on the frame thread. Each frame,
 * dispatch lets the base screen inspect the queue, then routes every line by its leading tag to a
 * new or existing screen. The other statics are shared state and helpers: group menu history, key
 * and pointer mapping, splitting, image caching and record storage.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the canvas, the screen stack and the world screen, keeps the shared state,
 * talks to the game server and hands every incoming line to the screen its tag names.
 */
public final class AppContext extends MIDlet implements Runnable {

    /**
     * Set once in startApp; getProperty and setScreen read through it, so they need startApp to
     * have run first.
     */
    public static AppContext midlet;
    public static MainCanvas canvas;
    public static ScreenManager screenManager;
    /** the world screen now showing */
    public static MenuState controller;
    /** the base screen under the stack */
    public static MenuScreen screen;
    /** incoming lines, from the server and local ones */
    public static Vector messages = new Vector();
    /** menu texts by group level */
    public static Stack groupItems = new Stack();
    /** the map widget's key/value header cache */
    public static Vector history = new Vector();
    /**
     * Replaced by each <sell line; runLocal hands "sell" commands to it and does nothing while it
     * is still null.
     */
    public static SellHandler sellHandler;

    public static Font font;
    public static int screenWidth = 240, screenHeight = 320, fontHeight;
    /**
     * frame counts canvas frames and wraps back to zero instead of going negative; clock is the
     * hour of day, 0 to 23, refreshed each frame.
     */
    public static int frame, clock;
    /**
     * keyLatch is true between a key press and its release, and key repeats are routed only while
     * it is set; pointerLatch is set on each pointer press.
     */
    public static boolean keyLatch, pointerLatch, leftPressed, rightPressed;
    /**
     * pressPoint is where the pointer went down; pointerPos is the same array while the pointer is
     * held, and null once it is released or a screen consumes it, which stops the per-frame hold
     * polling.
     */
    public static int[] pointerPos, pressPoint;
    /**
     * Frames the pointer has been held, reset to 0 on each press.
     */
    public static int pressCount;
    /**
     * Cell indexes into the icon strip for the soft-key icons; they start on the "ok" and "del"
     * entries of knownNames and are changed by tagged soft-key labels.
     */
    public static int leftKeyIcon = 34, rightKeyIcon = 35;

    public static boolean autoFight, waiting, switchingMap, exitFlag;
    /**
     * While quakeCounter is from 0 up to quakeDuration, each paint shakes the base screen and
     * advances quakeCounter; -1 keeps the shake off.
     */
    public static int quakeCounter = -1, quakeDuration = -1;
    public static int listOffset, listIndex, targetMap = -1, pendingTarget = -1, hintX, hintY;
    public static int unit = 20, defaultRowHeight, lineBreakWidth = 40;
    /**
     * busyTicks counts down once per paint while positive, and the waiting text is drawn during
     * those paints.
     */
    public static int busyTicks = -1, pendingTimer = -1, timer, delay;
    public static Random random = new Random();
    /** names over fighters, charms, hp bars of all fighters */
    public static boolean[] options = {true, true, false};
    public static String[] keys = {"1", "2", "3", "4", "5", "6", "7"};
    public static String[] labels = {"1-人物", "2-物品", "3-技能", "4-任务", "5-社交", "系统", "帮助"};
    /** named icons of the UI strip, by strip index */
    public static String[] knownNames = new String[45];
    /** the tags of the faces in the "face" strip, picked in the symbol grid */
    public static String[] keyLabels = new String[18];
    public static String[] faceNames = {":-D", ":-)", ":-(", ";-)", ":-P", ":-O", ":-|", ":-/", ":'(",
            ":-*", "8-)", ":-$", ":-@", "O:-)", ":-S", "B-)", ":-X", "^_^"};
    public static String[] shortcuts = {"使用", "装备", "卸下", "丢弃", "查看", "出售", "给予", "修理", "拆分",
            "合成", "镶嵌", "鉴定", "存入", "取出", "交易", "学习", "遗忘", "传送"};
    /**
     * runAction sends lastPrefix followed by pendingArg as one command.
     */
    public static String pendingArg = "", lastPrefix = "";
    public static boolean[] channelFlags;
    public static ChatInputForm activeInput;

    /**
     * Loaded images by name; failed loads are not stored, so they are retried on the next request.
     */
    private static Hashtable images = new Hashtable();
    /**
     * Menu lines keyed by the request that produced them, filled when a <menu line follows a sent
     * line starting with character 28.
     */
    private static Hashtable menusByKey = new Hashtable();
    /**
     * The key of the last character-28 request, held until the next <menu line answers it.
     */
    private static String requestedKey;
    /**
     * Both are set by the network thread; until then send cannot write and only logs the line.
     */
    private static StreamConnection link;
    private static OutputStream out;

    static {
        knownNames[34] = "ok";
        knownNames[35] = "del";
        knownNames[42] = "info";
        // One tag per face, "face0" to "face17", matching the 18 entries of faceNames.
        for (int i = 0; i < keyLabels.length; i++) {
            keyLabels[i] = "face" + i;
        }
    }

    protected void startApp() {
        // A second startApp, as after a pause, keeps the running canvas and threads instead of
        // building a new set.
        if (canvas != null) {
            return;
        }
        midlet = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // Rows get 4 px beyond the font height.
        defaultRowHeight = fontHeight + 4;
        canvas = new MainCanvas();
        // Read after the canvas turned on full-screen mode, so the whole display is counted.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        screenManager = new ScreenManager();
        TextUtil.textProcessor = new ChannelMenu();
        // The saved channel list, when the record exists, is applied before the network thread
        // starts and any server line can reach the channel menu.
        byte[] channels = loadRecord("channelSet");
        if (channels != null) {
            TextUtil.textProcessor.parseChannels(new String(channels, 0, channels.length));
        }
        screen = new MenuState();
        setScreen(canvas);
        // Two threads: the canvas frame loop, and run below for the server connection.
        new Thread(canvas).start();
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        exitFlag = true;
    }

    /** connects to the server and reads its lines into messages */
    public void run() {
        try {
            // The server address comes from the "server" application property.
            link = (StreamConnection) Connector.open(getProperty("server"));
            out = link.openOutputStream();
            InputStream in = link.openInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // Bytes are collected until a newline and carriage returns are dropped, so
            // "<tip>hi\r\n" queues "<tip>hi"; decoding as UTF-8 happens only on a complete line,
            // so multi-byte characters are never split.
            while ((b = in.read()) != -1) {
                if (b != '\n') {
                    if (b != '\r') line.write(b);
                    continue;
                }
                messages.addElement(new String(line.toByteArray(), "UTF-8"));
                line.reset();
                // Every complete line clears the world screen's outstanding requests and its busy
                // flag.
                controller.requests.removeAllElements();
                controller.busy = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any connection or read failure queues a <pmg> line, which dispatch shows as a panel
            // reporting the failure.
            messages.addElement("<pmg>无法连接服务器");
        }
    }

    /** writes a line to the server; an ESC line runs locally instead */
    public static synchronized void send(String line) {
        // ESC (27) marks a local command; runCommand queues it rather than writing it.
        if (line.length() > 0 && line.charAt(0) == 27) {
            runCommand(line);
            return;
        }
        // A line starting with character 28 is still sent, and the rest of it becomes the key
        // under which the next <menu reply is stored for resolveMenu.
        if (line.length() > 0 && line.charAt(0) == 28) {
            requestedKey = line.substring(1);
        }
        try {
            // Each line goes out as UTF-8 plus a newline and is flushed; the method is
            // synchronized, so calls from several threads do not interleave their bytes.
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            System.out.println("not sent: " + line);
        }
    }

    /** runs a command: ESC-prefixed ones locally once the screen that ran it is done, all others on the server */
    public static void runCommand(String cmd) {
        // Empty or non-ESC text goes straight to send; ESC text is queued and reaches runLocal,
        // without its ESC, during the next dispatch on the frame thread.
        if (cmd.length() == 0 || cmd.charAt(0) != 27) {
            send(cmd);
        } else {
            messages.addElement(cmd);
        }
    }

    /**
     * Runs one local command with its ESC already stripped: a "<" line is queued back as
     * server-style markup, "sell" and "map " go to the sell handler and the active widget, a few
     * words open screens, and anything else is sent to the server as plain text.
     */
    private static void runLocal(String cmd) {
        if (cmd.startsWith("<")) {
            messages.addElement(cmd);
        } else if (cmd.startsWith("sell")) {
            if (sellHandler != null) sellHandler.handleCommand(cmd);
        } else if (cmd.startsWith("map ")) {
            if (screenManager.activeWidget != null) {
                Vector v = new Vector();
                v.addElement(cmd);
                screenManager.activeWidget.handleMessages(v);
            }
        } else if (cmd.equals("back")) {
            // With an empty stack, level '\1' pops nothing and applyGroup asks the server with
            // "?". Otherwise the top's own level pops the top and every entry at or above it:
            // levels '1','2' leave '1', which is queued to show again.
            applyGroup("", groupItems.empty() ? '\1' : groupLevel((String) groupItems.peek()));
        } else if (cmd.equals("chat")) {
            if (TextUtil.textProcessor.tabTitles != null) {
                // Pushes the shared chat menu as a screen, only once the channel list has given it
                // tabs.
                screenManager.screens.addElement(TextUtil.textProcessor);
                screenManager.state = 1;
            }
        } else if (cmd.equals("photo")) {
            new PhotoUploader().startCamera();
        } else if (cmd.equals("quit")) {
            new QuitScreen();
        } else {
            send(cmd);
        }
    }

    /** hands each waiting line to the screen its tag names; called once a frame */
    public static void dispatch() {
        // The base screen sees the whole queue first; a negative result holds every line back
        // until a later frame.
        if (screen.handleMessages(messages) < 0) {
            return;
        }
        // Lines are taken from the head, oldest first, and lines queued while routing, such as a
        // "<" local command or a ranking panel, are handled in this same loop.
        while (messages.size() > 0) {
            Object line = messages.elementAt(0);
            messages.removeElementAt(0);
            try {
                route((String) line);
            } catch (Exception e) {
                // A line that throws is logged and dropped, so later lines still run.
                e.printStackTrace();
            }
        }
    }

    private static void route(String line) throws Exception {
        Vector screens = screenManager.screens;
        // Text after the first '>'; with no '>' indexOf gives -1 and rest is the whole line.
        String rest = line.substring(line.indexOf('>') + 1);
        // The checks run in this order and the first matching prefix wins; a line matching none is
        // dropped.
        if (line.startsWith("\u001b")) {
            runLocal(line.substring(1));
        } else if (line.startsWith("<pmg")) {
            MenuPanel panel = new MenuPanel();
            panel.parseMarkup(line);
            screens.addElement(panel);
        } else if (line.startsWith("<menu")) {
            // Only the first <menu after a character-28 request is stored, then the key is
            // cleared.
            if (requestedKey != null) {
                menusByKey.put(requestedKey, line);
                requestedKey = null;
            }
            // While a widget is active the menu is parked in pendingMenu, replacing any earlier
            // parked one, instead of opening at once.
            if (screenManager.activeWidget != null) {
                screenManager.pendingMenu = line;
            } else {
                screenManager.createMenu(line, true);
            }
        } else if (line.startsWith("<input")) {
            new ChatInputForm().buildForm(line);
        } else if (line.startsWith("<table")) {
            GridMenu grid = new GridMenu();
            // Added only if parseLayout accepts the line.
            if (grid.parseLayout(line)) screens.addElement(grid);
        } else if (line.startsWith("<attr")) {
            ItemListPanel list = new ItemListPanel();
            list.load(line);
            screens.addElement(list);
        } else if (line.startsWith("<talk")) {
            DialogMenu dialog = null;
            // Keeps the topmost DialogMenu already on the stack, so further <talk lines extend the
            // same dialog; a new one is pushed only when none exists.
            for (int i = 0; i < screens.size(); i++) {
                if (screens.elementAt(i) instanceof DialogMenu) dialog = (DialogMenu) screens.elementAt(i);
            }
            if (dialog == null) {
                dialog = new DialogMenu();
                screens.addElement(dialog);
            }
            dialog.parseMarkup(line);
        } else if (line.startsWith("<form")) {
            MenuPanel2 form = new MenuPanel2(Display.getDisplay(midlet));
            form.parseContent(line);
            screens.addElement(form);
        } else if (line.startsWith("<sell")) {
            sellHandler = new SellHandler();
            sellHandler.menuKey = "";
            sellHandler.parseMenu(line);
        } else if (line.startsWith("<mps>")) {
            new Widget().loadMap(rest);
        } else if (line.startsWith("<connect")) {
            LinkScreen link = new LinkScreen();
            link.parseTags(line);
            screens.addElement(link);
        } else if (line.startsWith("<lucky>")) {
            LuckyRollScreen roll = new LuckyRollScreen();
            // The first '|' part is the title and the rest are items: "<lucky>T|A|B" gives title T
            // and items A and B.
            String[] parts = split(rest, "|");
            for (int i = 0; i < parts.length; i++) {
                MenuItem item = new MenuItem();
                item.layout(parts[i], 0, 1000, '0', '0');
                if (i == 0) roll.titleItem = item;
                else roll.items.addElement(item);
            }
            screens.addElement(roll);
        } else if (line.startsWith("<chnl>")) {
            TextUtil.textProcessor.parseChannels(rest);
        } else if (line.startsWith("<chat")) {
            // The channel index comes from the line's header, and the optional "(i:" and "(n:"
            // texts are passed along, null when absent.
            TextUtil.textProcessor.addMessages(rest, '0', TextUtil.textProcessor.indexOfChannel(line),
                    option(line, "(i:"), option(line, "(n:"));
        } else if (line.startsWith("<smg>") || line.startsWith("<msg>")) {
            TextUtil.textProcessor.addMessages(rest, '9', 0, null, null);
            // System and plain messages go to chat channel 0 with colour code '9', and the whole
            // line is also passed to the world screen's status.
            controller.showStatus(line);
        } else if (line.startsWith("<tip>")) {
            canvas.tips.addElement(rest);
        } else if (line.startsWith("<rank>")) {
            RankingData rank = new RankingData();
            rank.parseRecords(rest.getBytes("UTF-8"), 0);
            // The ranking is saved to the "rank" record, then rebuilt as a <pmg> panel line:
            // title, character 29, note, then for each entry character 26 and "n. " with its
            // second and third fields.
            saveRecord("rank", rank.toBytes());
            StringBuffer text = new StringBuffer("<pmg>").append(rank.title).append('\u001d').append(rank.note);
            for (int i = 0; i < rank.entries.size(); i++) {
                String[] entry = (String[]) rank.entries.elementAt(i);
                text.append('\u001a').append(i + 1).append(". ").append(entry[1]).append(' ').append(entry[2]);
            }
            // Queued, so the same dispatch loop turns it into a panel.
            messages.addElement(text.toString());
        }
    }

    /** the text of a "(name:text)" option in a line's header, or null */
    private static String option(String line, String name) {
        // Only a match starting at or before TextUtil.headerEnd(line) counts, so text in the body
        // is ignored. With "(n:" inside the header of "<chat(n:Ann)>hi" the result is "Ann"; a
        // missing ')' makes substring throw, which dispatch logs.
        int at = line.indexOf(name);
        if (at < 0 || at > TextUtil.headerEnd(line)) return null;
        return line.substring(at + name.length(), line.indexOf(')', at));
    }

    /**
     * The character right after "(g:", compared as a char code so '2' ranks above '1'; text
     * without it gets '\0', the lowest level.
     */
    private static char groupLevel(String text) {
        int at = text.indexOf("(g:");
        return at < 0 ? '\0' : text.charAt(at + 3);
    }

    private static void dropGroups(char level) {
        // Pops from the top while the top's level is at or above level, stopping at the first
        // lower entry, so deeper entries are not examined.
        while (!groupItems.empty() && groupLevel((String) groupItems.peek()) >= level) {
            groupItems.pop();
        }
    }

    /** drops the entries at or above level and pushes text */
    public static void registerGroup(String text, char level) {
        // Levels '1','2','3' with a new '2' entry leave '1' and then the new text.
        dropGroups(level);
        groupItems.push(text);
    }

    /** goes back one group level: the new top is shown again, or the server is asked */
    public static void applyGroup(String prefix, char level) {
        dropGroups(level);
        // Nothing left to show, so the server is asked with prefix followed by "?".
        if (groupItems.empty()) {
            runCommand(prefix + "?");
        } else {
            messages.addElement(groupItems.peek());
        }
    }

    /** a menu command as it is run */
    public static String expand(String cmd) {
        return cmd == null ? "" : cmd;
    }

    /** the menu text that answered the request for key, or null */
    public static String resolveMenu(String key) {
        return (String) menusByKey.get(key);
    }

    public static String shortcutFor(String letter) {
        return getProperty("sc_" + letter);
    }

    /** runs the chosen option command */
    public static void runAction() {
        runCommand(lastPrefix + pendingArg);
    }

    /** the game action of a key; keypad 2, 4, 5, 6, 8 steer where the device maps them to none */
    public static int mapKey(int key) {
        int action = 0;
        try {
            // -1000 is the canvas's consumed-key marker and maps to no action; a code the device
            // rejects also yields 0.
            action = key == -1000 ? 0 : canvas.getGameAction(key);
        } catch (Exception e) {
        }
        // indexOf reads the key code as a character, so keypad codes '2','4','5','6','8' map in
        // order to up, left, fire, right and down; '4' with no device action gives Canvas.LEFT.
        int pad = "24568".indexOf(key);
        return action == 0 && pad >= 0 ? new int[]{Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN}[pad] : action;
    }

    public static void onKey(int key) {
        screen.handleKey(key);
    }

    public static boolean hitTest(int[] p, int x, int y, int w, int h) {
        // Half-open: x to x + w - 1 and y to y + h - 1; a null point never hits.
        return p != null && p[0] >= x && p[0] < x + w && p[1] >= y && p[1] < y + h;
    }

    public static boolean isLeftSoftKey(int[] p) {
        // The soft-key corners are 60 by 30 px at the bottom of the screen.
        return hitTest(p, 0, screenHeight - 30, 60, 30);
    }

    public static boolean isRightSoftKey(int[] p) {
        return hitTest(p, screenWidth - 60, screenHeight - 30, 60, 30);
    }

    /** a press in a soft-key corner works the screen's soft key */
    public static boolean handleCommonPointer(MenuScreen s) {
        // Tests where the press began, not where the pointer is now; -6 and -7 go to handleKey as
        // the left and right soft-key codes.
        if (isLeftSoftKey(pressPoint)) {
            s.handleKey(-6);
        } else if (isRightSoftKey(pressPoint)) {
            s.handleKey(-7);
        } else {
            return false;
        }
        // Clearing pointerPos makes the canvas skip the release, so the tap is not routed a second
        // time.
        pointerPos = null;
        return true;
    }

    public static int randomInt(int lo, int hi) {
        // Gives lo to hi - 1: randomInt(3, 7) takes a remainder from -3 to 3, its absolute value 0
        // to 3, so 3 to 6. hi equal to lo divides by zero.
        return lo + Math.abs(random.nextInt() % (hi - lo));
    }

    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int from = 0, at;
        // The separator is matched literally and empty pieces are kept: "a||b" on "|" gives "a",
        // "", "b", and a string without it gives one piece.
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    /** text with a black shadow */
    public static void drawText(Graphics g, int x, int y, String text, int rgb, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(rgb);
        g.drawString(text, x, y, anchor);
    }

    public static Image getImage(String name) {
        // Loaded once from "/name.png" among the application resources, then served from the
        // cache.
        Image img = (Image) images.get(name);
        if (img == null) {
            try {
                img = Image.createImage("/" + name + ".png");
                images.put(name, img);
            } catch (Exception e) {
                // A missing or unreadable image gives null, and nothing is cached.
                return null;
            }
        }
        return img;
    }

    public static String getProperty(String name) {
        return midlet.getAppProperty(name);
    }

    public static String getVersion(String name) {
        // A null name reads the MIDlet-Version attribute.
        return getProperty(name == null ? "MIDlet-Version" : name);
    }

    public static void setScreen(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    public static void initChannelSettings() {
        for (int i = 0; i < channelFlags.length; i++) {
            channelFlags[i] = true;
        }
    }

    /** the channel list as parseChannels reads it */
    public static byte[] getChannelSettings() {
        ChannelMenu chat = TextUtil.textProcessor;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chat.tabTitles.length; i++) {
            // Writes "title,id" pairs joined by '|': tabs World and Team with ids 0 and 3 give
            // "World,0|Team,3", in the platform default encoding that startApp also decodes with.
            sb.append(i == 0 ? "" : "|").append(chat.tabTitles[i]).append(',').append(chat.channelIds[i]);
        }
        return sb.toString().getBytes();
    }

    public static void saveData(byte[] data) {
        saveRecord("photo", data);
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Each store holds one record: the first save adds it, later saves overwrite record 1.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] loadRecord(String name) {
        try {
            // Opening without create throws when the store is missing, which returns null like any
            // other failure.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
