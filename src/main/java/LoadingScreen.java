/*
 * Draws full-screen transitions and a map-loading screen that live in
 * AppContext.screenManager.screens. Each paint call draws one step for the current mode and then
 * advances frame. A screen removes itself from that list once its mode's end condition is met.
 * Modes 0 and 1 step through three images, modes 2, 4 and 6 uncover the screen with shrinking
 * bars, and modes 3, 5 and 7 cover it with growing bars. Mode 1 ends by queuing a mode-100 screen,
 * which picks a map id when it is built and draws a progress bar, an optional tip and a map
 * sprite. The static fields carry state from one instance to the next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements MenuScreen {
    /**
     * Tip drawn by mode-100 screens. A finishing mode-1 screen sets it, and a finishing mode-0
     * screen clears it.
     */
    public static MenuPanel tipPanel;
    /**
     * Paint count for this instance. It is zeroed by the constructor and increased at the end of
     * every paint. It selects the image in modes 0 and 1, sets bar sizes in the bar modes, and
     * sets the progress length in mode 100.
     */
    public int frame;
    /**
     * Set by every mode-100 paint, so the next mode-0 screen draws the progress bar once on its
     * black first frame and then clears this flag.
     */
    public static boolean showProgress;
    public static int tick;
    /**
     * True while a mode-3, 5 or 7 screen is drawing, and false again once it reaches frameLimit.
     */
    public static boolean transitioning;
    /**
     * Most recently constructed screen.
     */
    public static LoadingScreen instance;
    // map codes: id * 10 + variant, where variant 1..9 becomes a suffix letter a..i
    public int[] mapCodes;
    /**
     * Label passed to ButtonFactory.create in mode 100. It is assigned only when the type is 100.
     */
    public String mapId;
    /**
     * Ids parsed from the even-index elements of ButtonFactory.mapList, later sorted ascending.
     */
    public int[] sortedIds;
    /**
     * Map codes whose id matched. Only the first count entries are filled.
     */
    public int[] mapIds;

    /**
     * The type becomes mode. Only type 100 does extra work, which is choosing mapId.
     */
    public LoadingScreen(int type) {
        mapCodes = new int[]{1011, 1021, 1033, 1053, 1051, 1061, 1071, 1080, 1100, 1112, 1123, 1142, 1152, 1162, 1171, 1172, 1192, 1212, 1222, 1232, 1243, 1251, 1290, 1300, 1400, 1410, 1562, 1580, 1590, 1600, 1610, 1620, 1630, 1652, 1672, 1680, 1700, 1720, 1732, 1772, 1780, 1790, 1810, 2370, 2380, 2391, 2400, 2410, 2420, 2430, 2440, 2450, 2460, 2470, 2480, 2490, 2500, 2510, 2520, 2530, 2540, 2550, 2560, 3010, 3020, 3030, 3050, 3070, 3100, 20530};
        instance = this;
        mode = type;
        frame = 0;
        loadTicks = 0;
        if (type == 100) {
            int count = 0;
            if (ButtonFactory.mapList.size() > 0) {
                sortedIds = new int[ButtonFactory.mapList.size() / 2];
                // mapList is read in pairs, and only the element at each even index is parsed as
                // an id.
                for (int j = 0; j < ButtonFactory.mapList.size(); j += 2) {
                    sortedIds[j / 2] = Integer.parseInt((String) ButtonFactory.mapList.elementAt(j));
                }
                // selection sort, ascending
                int n = sortedIds.length;
                for (int j = 0; j < n - 1; j++) {
                    int minIndex = j;
                    int minValue = sortedIds[j];
                    for (int i = j + 1; i < n; i++) {
                        int value = sortedIds[i];
                        if (minValue > value) {
                            minValue = value;
                            minIndex = i;
                        }
                    }
                    if (j != minIndex) {
                        int tmp = sortedIds[j];
                        sortedIds[j] = sortedIds[minIndex];
                        sortedIds[minIndex] = tmp;
                    }
                }
                // collect the map codes whose id is among the sorted ids
                mapIds = new int[sortedIds.length + 4];
                int idIndex = 0;
                for (int i = 0; i < mapCodes.length; i++) {
                    if (mapCodes[i] / 10 <= sortedIds[idIndex]) {
                        if (mapCodes[i] / 10 == sortedIds[idIndex]) {
                            mapIds[count++] = mapCodes[i];
                        }
                    } else {
                        // Stepping i back makes the loop retry the same code against the next id
                        // instead of skipping it.
                        i--;
                        idIndex++;
                    }
                    // Stops as soon as every id has been used, so sortedIds is never read past its
                    // end.
                    if (idIndex >= sortedIds.length) {
                        break;
                    }
                }
            }
            if (count > 0) {
                // Picks one of the collected codes using an index from AppContext.randomInt(0,
                // count).
                int pick = AppContext.randomInt(0, count);
                int mapCode = mapIds[pick];
                if (mapCode % 10 != 0) {
                    // Example: 1053 becomes "105c", while 1080 has no variant and becomes "108".
                    mapId = mapCode / 10 + "" + (char) ('a' + (mapCode % 10 - 1));
                } else {
                    mapId = String.valueOf(mapCode / 10);
                }
            } else if (AppContext.frame % 2 == 0) {
                mapId = "54";
            } else {
                mapId = "53";
            }
        }
    }

    /**
     * Returns the key unchanged.
     */
    public final int handleKey(int key) {
        return key;
    }

    public final void paint(Graphics g) {
        // Resets the clip to the whole screen before drawing.
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        g.setColor(0);
        switch (mode) {
            case 0:
                // Mode 0 paints black first, then tou7, tou5 and tou3. On the fifth paint it
                // removes itself and drops the tip.
                if (frame == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                    if (showProgress) {
                        g.setColor(0xffffff);
                        g.drawRoundRect(30, AppContext.screenHeight - 20, AppContext.screenWidth - 60, 5, 5, 5);
                        g.setColor(0xff0000);
                        g.fillRoundRect(31, AppContext.screenHeight - 19, AppContext.screenWidth - 57, 4, 5, 5);
                    }
                    showProgress = false;
                } else if (frame == 1) {
                    AppContext.canvas.drawImage(g, "tou7", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
                } else if (frame == 2) {
                    AppContext.canvas.drawImage(g, "tou5", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
                } else if (frame == 3) {
                    AppContext.canvas.drawImage(g, "tou3", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
                } else {
                    AppContext.screenManager.screens.removeElement(this);
                    tipPanel = null;
                }
                break;
            case 2:
                // Mode 2 uses columns stepWidth wide. Column i narrows by stepOffset per frame
                // after frame i, and its left edge moves right by the same amount. With stepWidth
                // 60 and stepOffset 12, column 0 is 60 wide at frame 0, 12 wide at frame 4, and
                // clamped to 0 from frame 5.
                for (int i = 0; i < AppContext.screenWidth / stepWidth + 1; i++) {
                    g.fillRect(stepWidth * i + (frame - i) * stepOffset, 0, stepWidth - (frame - i) * stepOffset < 0 ? 0 : stepWidth - (frame - i) * stepOffset, AppContext.screenHeight);
                }
                // Removal happens at frameLimit, when column 1 is still 12 wide under the default
                // values.
                if (frame >= frameLimit) {
                    AppContext.screenManager.screens.removeElement(this);
                }
                break;
            case 4:
                // Same as mode 2, but with rows across the full screen width.
                for (int i = 0; i < AppContext.screenHeight / stepWidth + 1; i++) {
                    g.fillRect(0, stepWidth * i + (frame - i) * stepOffset, AppContext.screenWidth, stepWidth - (frame - i) * stepOffset < 0 ? 0 : stepWidth - (frame - i) * stepOffset);
                }
                if (frame >= frameLimit) {
                    AppContext.screenManager.screens.removeElement(this);
                }
                break;
            case 6:
                // Mode 6 pairs rows above and below the screen middle. Row i uses the same
                // shrinking height as mode 2. The upper row's top is shifted so it stays attached
                // to the middle side as it shrinks.
                for (int i = 0; i < AppContext.screenHeight / stepWidth / 2 + 1; i++) {
                    g.fillRect(0, AppContext.screenHeight / 2 - i * stepWidth + (frame - i) * stepOffset - (stepWidth - (stepWidth - (frame - i) * stepOffset < 0 ? 0 : stepWidth - (frame - i) * stepOffset)), AppContext.screenWidth, stepWidth - (frame - i) * stepOffset < 0 ? 0 : stepWidth - (frame - i) * stepOffset);
                    g.fillRect(0, AppContext.screenHeight / 2 + i * stepWidth + (frame - i) * stepOffset, AppContext.screenWidth, stepWidth - (frame - i) * stepOffset < 0 ? 0 : stepWidth - (frame - i) * stepOffset);
                }
                if (frame >= frameLimit) {
                    AppContext.screenManager.screens.removeElement(this);
                }
                break;
            case 100:
                // loadTicks counts mode-100 paints. On the 201st paint, the screen queues a
                // failure message, clears switchingMap, sets targetMap to -1, and swaps itself for
                // a mode-0 screen. It still finishes drawing this frame.
                loadTicks++;
                if (loadTicks > 200) {
                    AppContext.messages.addElement("<smg>切换地图未成功，请再次尝试。");
                    AppContext.switchingMap = false;
                    AppContext.screenManager.screens.removeElement(this);
                    AppContext.screenManager.screens.addElement(new LoadingScreen(0));
                    AppContext.targetMap = -1;
                }
                g.setColor(0);
                g.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                g.setColor(0xffffff);
                g.drawRect(0, 0, AppContext.screenWidth - 2, AppContext.screenHeight - 2);
                if (tipPanel != null) {
                    int y = 0;
                    // Centres the tip block vertically by its totalHeight. Items are stacked
                    // downward by their heights, and null items are skipped.
                    int offsetY = (AppContext.screenHeight - tipPanel.totalHeight) / 2;
                    g.setColor(0xffffff);
                    g.drawRoundRect(AppContext.screenWidth / 2 - 60, offsetY - 10, 120, tipPanel.totalHeight + 20, 10, 10);
                    for (int i = 0; i < tipPanel.items.size(); i++) {
                        MenuItem item = (MenuItem) tipPanel.items.elementAt(i);
                        if (item != null) {
                            item.draw(g, 0, AppContext.screenWidth / 2 - 50, offsetY + y, false);
                            y += item.height;
                        }
                    }
                }
                // Capping frame at 14 stops the bar short of full. Its fill is (screenWidth - 60)
                // / 15 * frame with integer division, so a 240-wide screen grows 12 per frame up
                // to 168 of 180.
                if (frame >= 15) {
                    frame = 14;
                }
                g.setColor(0xffffff);
                g.drawRoundRect(30, AppContext.screenHeight - 20, AppContext.screenWidth - 60, 5, 5, 5);
                g.setColor(0xff0000);
                g.fillRoundRect(31, AppContext.screenHeight - 19, (AppContext.screenWidth - 60) / 15 * frame, 4, 5, 5);
                // Lets the next mode-0 screen finish the bar at full width.
                showProgress = true;
                // No sprite is drawn when create returns null.
                Sprite sprite = ButtonFactory.create(mapId);
                if (sprite != null) {
                    sprite.draw(g, AppContext.screenWidth / 2 - 50, AppContext.screenHeight - 20, 5, AppContext.frame);
                }
                // Restores the full clip after the sprite draw, so the loading text is not cut
                // off.
                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                g.setColor(0xffffff);
                // The text is 11 characters long. Cutting it to 5 plus frame % 6 shows the
                // five-character label followed by 0 to 5 dots.
                g.drawString("装载地图中......".substring(0, 5 + AppContext.frame % 6), AppContext.screenWidth / 2 - 20, AppContext.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                // Modes 3, 5 and 7 set transitioning on every paint. Column i starts growing once
                // frame exceeds i, gaining stepOffset per frame up to stepWidth.
                transitioning = true;
                for (int i = 0; i < AppContext.screenWidth / stepWidth + 1; i++) {
                    if (frame - i > 0) {
                        g.fillRect(i * stepWidth, 0, (frame - i) * stepOffset < stepWidth ? (frame - i) * stepOffset : stepWidth, AppContext.screenHeight);
                    }
                }
                if (frame >= frameLimit) {
                    transitioning = false;
                    // Puts the message at the front of AppContext.messages when the cover
                    // completes.
                    AppContext.messages.insertElementAt("<r>rombat", 0);
                    AppContext.screenManager.screens.removeElement(this);
                }
                break;
            case 5:
                transitioning = true;
                // Same as mode 3, but with full-width rows.
                for (int i = 0; i < AppContext.screenHeight / stepWidth + 1; i++) {
                    if (frame - i > 0) {
                        g.fillRect(0, i * stepWidth, AppContext.screenWidth, (frame - i) * stepOffset < stepWidth ? (frame - i) * stepOffset : stepWidth);
                    }
                }
                if (frame >= frameLimit) {
                    transitioning = false;
                    AppContext.messages.insertElementAt("<r>rombat", 0);
                    AppContext.screenManager.screens.removeElement(this);
                }
                break;
            case 7:
                transitioning = true;
                // Rows grow outward from the middle in pairs. The upper row's top moves up as it
                // grows, so its bottom stays on the middle side.
                for (int i = 0; i < AppContext.screenHeight / stepWidth / 2 + 1; i++) {
                    if ((frame - i) * stepOffset > 0) {
                        g.fillRect(0, AppContext.screenHeight / 2 - i * stepWidth - (stepWidth - (stepWidth - (frame - i) * stepOffset < 0 ? 0 : stepWidth - (frame - i) * stepOffset)), AppContext.screenWidth, (frame - i) * stepOffset < stepWidth ? (frame - i) * stepOffset : stepWidth);
                        g.fillRect(0, AppContext.screenHeight / 2 + i * stepWidth, AppContext.screenWidth, (frame - i) * stepOffset < stepWidth ? (frame - i) * stepOffset : stepWidth);
                    }
                }
                if (frame >= frameLimit) {
                    transitioning = false;
                    AppContext.messages.insertElementAt("<r>rombat", 0);
                    AppContext.screenManager.screens.removeElement(this);
                }
                break;
            case 1:
                // Plays the images in the reverse order of mode 0. The fourth paint blacks the
                // screen and hands over.
                if (frame == 0) {
                    AppContext.canvas.drawImage(g, "tou3", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
                } else if (frame == 1) {
                    AppContext.canvas.drawImage(g, "tou5", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
                } else if (frame == 2) {
                    AppContext.canvas.drawImage(g, "tou7", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                    AppContext.screenManager.screens.removeElement(this);
                    // Mode 1 fades in and then hands over to the mode-100 loading screen.
                    // tipPanel is static, so a tip set here is what the new screen draws.
                    AppContext.screenManager.screens.addElement(new LoadingScreen(100));
                    int tipCount = AppContext.canvas.tips.size();
                    // A tip is shown only when tips exist and nothing is pending. It is picked by
                    // frame % tipCount.
                    if (tipCount > 0 && AppContext.messages.size() == 0) {
                        tipPanel = new MenuPanel();
                        tipPanel.layoutText((String) AppContext.canvas.tips.elementAt(AppContext.frame % tipCount), '0', 100);
                    }
                }
                break;
            default:
                break;
        }
        frame++;
    }

    public final int[] handlePointer(int[] point) {
        return null;
    }

    public final byte handleMessages(Vector messages) {
        return 0;
    }

    static {
        showProgress = false;
        transitioning = false;
    }

    /**
     * Field initialisers run before the constructor body, so these defaults hold until it assigns
     * mode. With stepOffset 12 and a frameLimit of 5, a bar grows the full stepWidth of 60 in five
     * frames.
     */
    public int mode = 5;
    public int stepWidth = 60;
    public int stepOffset = 12;
    public int frameLimit = 5;
    public int loadTicks = 0;

}
