/*
 * Shows the world screen and routes the server lines that change it. The constructor registers the
 * instance as AppContext.controller and loads the ground tile once, and paint tiles that ground
 * under the soft keys. handleMessages scans the shared message queue. A combat line stores the
 * battle id, pushes a LoadingScreen and sets wipeRunning. From then on every line is held until
 * the "<r>rombat" marker comes first, and then a BattleMenu with a snapshot of the ground becomes
 * AppContext.screen. Walk and follow lines close any map-switch loading screen, and keys open
 * main-menu tabs by running a command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world screen: the ground, the main-menu keys, and the lines that start a battle or end a
 * map switch.
 */
public final class MenuState implements MenuScreen {
    /** the main-menu tab shown last, one of AppContext.keys */
    public static String selectedKey = AppContext.keys[0];

    /**
     * Pixel offsets subtracted from every tile position in paintGround, including the snapshot
     * taken for a battle background.
     */
    public int scrollX, scrollY;
    /** commands sent and not yet answered */
    public Vector requests = new Vector();
    public boolean busy;
    public Object target;

    /**
     * Null when "/d/0.til" loads empty; paintGround then draws only the flat fill.
     */
    private AutoTile ground;
    /**
     * The battle id parsed from the combat line, kept until the wipe marker builds the BattleMenu.
     */
    private int combatId;
    /**
     * True from a combat line until the "<r>rombat" marker; while it is set, handleMessages
     * consumes no other line.
     */
    private boolean wipeRunning;

    public MenuState() {
        AppContext.controller = this;
        byte[] tile = ResourceManager.loadResource("/d/0.til");
        // loadResource gives an empty array, not null, for a missing resource, so the length test
        // is the only guard needed.
        if (tile.length > 0) ground = new AutoTile(tile, 0, tile.length, 0);
    }

    public void showMessage(String panel) {
        AppContext.messages.addElement(panel);
    }

    /** a notice that moves across the top of the screen */
    public void showStatus(String line) {
        ScrollText notice = new ScrollText();
        // Drops a "<...>" header up to the first '>', so only the text after it scrolls.
        notice.text = line.startsWith("<") ? line.substring(line.indexOf('>') + 1) : line;
        notice.computeWidth();
        notice.posX = AppContext.screenWidth;
        // Rows cycle every three notices: with a font height of 12 the second notice goes to y =
        // 16, and the fourth (size 3) goes back to y = 2.
        notice.posY = 2 + (AppContext.fontHeight + 2) * (AppContext.canvas.notices.size() % 3);
        notice.targetX = -notice.textWidth;
        notice.targetY = notice.posY;
        notice.moving = 1;
        // The step count is the travel distance, screen width plus text width, divided by 3.
        notice.stepCount = (AppContext.screenWidth + notice.textWidth) / 3;
        AppContext.canvas.notices.addElement(notice);
    }

    /** a "<..." text is shown, anything else is run; wait keeps it as a request until the server answers */
    public void runCommand(String cmd, boolean wait) {
        if (cmd.startsWith("<")) {
            AppContext.messages.addElement(cmd);
        } else {
            AppContext.runCommand(cmd);
        }
        if (wait) {
            requests.addElement(cmd);
            busy = true;
        }
    }

    public byte handleMessages(Vector messages) {
        // i advances only past lines this screen ignores; removing a line shifts the next one into
        // position i.
        for (int i = 0; i < messages.size(); ) {
            String line = (String) messages.elementAt(i);
            if (wipeRunning) {
                // everything waits behind the closing wipe until its marker comes first
                if (!line.equals("<r>rombat")) return -2;
                messages.removeElementAt(i);
                wipeRunning = false;
                BattleMenu battle = new BattleMenu();
                battle.ownId = combatId;
                // The battle background is an off-screen image of the current ground, painted once
                // here with the present scroll offsets.
                battle.background = Image.createImage(AppContext.screenWidth, AppContext.screenHeight);
                paintGround(battle.background.getGraphics());
                AppContext.screen = battle;
                return -1;
            }
            if (line.startsWith("<r>combat")) {
                messages.removeElementAt(i);
                // Skips "<r>combat" and the space after it, so "<r>combat 101" gives 101; the
                // short cast keeps only the low 16 bits.
                combatId = (short) Integer.parseInt(line.substring("<r>combat".length() + 1).trim());
                wipeRunning = true;
                // The wipe screen goes on top of the stack; its mode is 3 plus twice a random
                // value.
                AppContext.screenManager.screens.addElement(new LoadingScreen(3 + 2 * AppContext.randomInt(0, 3)));
                return -1;
            }
            if (line.startsWith("<r>walk") || line.startsWith("<r>follow")) {
                messages.removeElementAt(i);
                endMapSwitch();
            } else {
                i++;
            }
        }
        return 0;
    }

    /** the new map is here: the loading screen fades out */
    private void endMapSwitch() {
        Vector screens = AppContext.screenManager.screens;
        // Walks from the top down so that a removal does not skip the next element; the
        // LoadingScreen(0) appended above i is never revisited.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.elementAt(i) instanceof LoadingScreen && ((LoadingScreen) screens.elementAt(i)).mode == 100) {
                screens.removeElementAt(i);
                screens.addElement(new LoadingScreen(0));
            }
        }
        AppContext.switchingMap = false;
        AppContext.targetMap = -1;
    }

    private void paintGround(Graphics g) {
        g.setColor(0x204020);
        g.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        if (ground == null) return;
        int cols = AppContext.screenWidth / 16, rows = AppContext.screenHeight / 16;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Edge bits are 1 for the top row, 2 for the left column, 4 for the bottom row and
                // 8 for the right column; on a 240x320 screen (15x20 cells) the top-left cell gets
                // 3 and the bottom-right cell gets 12.
                int type = (r == 0 ? 1 : 0) | (c == 0 ? 2 : 0) | (r == rows - 1 ? 4 : 0) | (c == cols - 1 ? 8 : 0);
                ground.draw(g, c * 16 - scrollX, r * 16 - scrollY, (byte) type, AppContext.frame);
            }
        }
        // Resets the clip to the whole screen before paint draws the soft keys.
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }

    public void paint(Graphics g) {
        paintGround(g);
        AppContext.canvas.drawSoftKeys(g, "{ok}菜单", "{del}退出", false);
    }

    public int handleKey(int key) {
        int action = AppContext.mapKey(key);
        for (int i = 0; i < AppContext.keys.length; i++) {
            // A key whose character equals one of AppContext.keys opens that tab directly, ahead
            // of the checks below.
            if (AppContext.keys[i].equals(String.valueOf((char) key))) {
                openMenu(AppContext.keys[i]);
                return -1000;
            }
        }
        if (key == -7) {
            new QuitScreen();
        } else if (key == -6 || action == Canvas.FIRE) {
            // Key code -6 or FIRE reopens the tab shown last, which is the first of
            // AppContext.keys until another is chosen.
            openMenu(selectedKey);
        }
        return -1000;
    }

    private static void openMenu(String key) {
        selectedKey = key;
        AppContext.runCommand("\u001c" + key);
    }

    public int[] handlePointer(int[] p) {
        if (p != null) AppContext.handleCommonPointer(this);
        return null;
    }
}
