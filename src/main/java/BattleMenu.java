/*
 * Runs a turn-based battle screen on a MIDP canvas: server lines prefixed "<r>" build a list of
 * Fighter records, open or close a five-cell action menu, and feed animation commands that are
 * advanced against AppContext.frame. Player input goes from handleKey and handlePointer through
 * two states, menuIndex for the menu and actionMode for picking a target, and ends in
 * AppContext.send with a command text plus a fighter id. paint draws in a fixed order: background,
 * fighters, queued commands, floating ScrollText effects, damage digits, hp bars, menu label,
 * speech bubbles, then the banner or countdown and menu. Each layer reads state that earlier
 * layers in the same paint may have changed. The static grid fields set by the constructor are
 * shared by every instance, and gridToScreen uses them to turn server grid cells into pixels. When
 * the player's turn ends, resetMenu may hand a second turn to the player's pet.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen. Server messages reach it through handleMessages; "<r>act" lines become queued
 * ScriptCommands, which are played one step per paint. selectedIndex is a position in the fighters
 * list, so the list order is the order in which targets are stepped through.
 */
public final class BattleMenu implements MenuScreen {
    /**
     * Set by each constructor and shared by every instance: the field is treated as a 22 by 26
     * grid of cells sized from the clamped view and centred on the real screen, and gridToScreen
     * turns cell numbers into pixels with these four values.
     */
    public static int gridOriginX;
    public static int gridOriginY;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Shared across battles. Command type '9' joins the elements at even indexes (0, 2, 4 ...)
     * with commas after "eft " and sends the result; odd indexes are not read here.
     */
    public static Vector effectQueue = new Vector(40);

    /**
     * -1 means no target is being picked. Other values come from the digit in "<r>select" or are
     * set to 1 by the attack cells; matchesTarget gives 0, 1, 5 and 6 a filter, 2 and 3 send at
     * once, and 7 takes the first fighter in the list.
     */
    public byte actionMode;
    /**
     * ScrollText overlays; paint steps each one once per frame and drops it when drawStep returns
     * true.
     */
    public Vector effects;

    /**
     * While true, paint animates every fighter's shown hp toward the real value, not just fighters
     * flagged hpChanging. It is raised when a turn opens and lowered, for example, when "<r>act"
     * arrives or a choice is sent.
     */
    public boolean actionReady;

    public byte selectedIndex;

    /**
     * Id of the player's own fighter, parsed from "<r>combat" and narrowed to short like Fighter
     * ids; it gets the double hp/mp bar and is the only match for target mode 5.
     */
    public int ownId;

    /**
     * Fighters in the order their "<r>person" lines arrived; findFighterById, target stepping and
     * painting all walk this order, and later fighters are painted over earlier ones.
     */
    public Vector fighters;
    /**
     * ScriptCommands still playing; each is run once per paint and removed when runAction returns
     * non-zero.
     */
    public Vector pendingActions;

    /**
     * -1 hides the action menu; 0 to 4 is the highlighted cell, which wraps from 4 to 0 and back
     * under left and right.
     */
    public byte menuIndex = -1;

    /**
     * Only copied to the next BattleMenu when "<r>combat" replaces this screen.
     */
    public int originY;
    public int originX;

    /**
     * Screen size clamped to at most 240 by 320; cell sizes, projectile end points and side-icon
     * paths use this, while gridOriginX and gridOriginY centre against the real screen size.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Command text ending in a space; the chosen fighter's id is appended when the target is
     * confirmed, so "attack " plus id 12 gives "attack 12".
     */
    public String pendingCommand;
    /**
     * The first "<r>quake" seen by each BattleMenu is consumed without shaking.
     */
    public boolean skipFirstQuake = true;
    /**
     * Set by "<r>endfight"; afterwards a type '9' command no longer schedules the menu to reopen.
     */
    public boolean fightEnded;

    /**
     * Command texts taken from "<r>skill", "<r>pets" and "<r>item"; null when the line carries
     * nothing after its prefix, which makes the matching menu cell show a message instead of
     * running a command.
     */
    public String skillName;
    public String petSkillName;

    public String itemName;

    /**
     * Drawn at the top-left each paint and handed on to the replacement screen on "<r>combat".
     */
    public Image background;

    /**
     * Paints left before the menu reopens after a round. Type '9' sets it to 6; paint counts down
     * only while auto fight is off and, on reaching 0, opens menu cell 0, restarts countdown at 25
     * and parks the timer at -1 so it fires once.
     */
    public byte countdownTimer;

    /**
     * Id of the player's pet from "<r>ownpet"; any value above 0 lets resetMenu give the pet a
     * turn after the player's.
     */
    public int ownPetId;
    /**
     * True while the menu is choosing the pet's action; it swaps the label shown and the command
     * each cell runs.
     */
    public boolean petMode;

    /**
     * One row per menu cell. paint shows the first entry outside pet mode and the last one in pet
     * mode, so rows with a single label read the same in both modes.
     */
    public String[][] menuLabels = new String[][]{
            {"普通攻击", "宠物攻击"},
            {"使用技能", "宠物技能"},
            {"使用物品"},
            {"进入自动战斗"},
            {"逃跑"}};

    /**
     * Turn counter drawn at the bottom. paint lowers it on frames divisible by 10, so 25 lasts
     * about 250 paints; dropping from 0 to -1 clears any target selection once, and any negative
     * value hides it.
     */
    public int countdown = 25;

    /**
     * Drawn while auto fight is on; a tap inside its 104 by 13 box at the same position acts like
     * the 9 key.
     */
    public Image autoBanner;

    public static boolean testMode = false;

    /**
     * Resets shared scroll, quake, list and request state in AppContext so the battle starts with
     * no camera offset, no shake and no outstanding request, then sizes the grid.
     */
    public BattleMenu() {
        AppContext.controller.scrollX = 0;
        AppContext.controller.scrollY = 0;
        viewWidth = AppContext.screenWidth;
        viewHeight = AppContext.screenHeight;
        if (viewWidth > 240) {
            viewWidth = 240;
        }
        if (viewHeight > 320) {
            viewHeight = 320;
        }
        // A 360 by 640 screen clamps to a 240 by 320 view, giving cells of 240/22 = 10 by 320/26 =
        // 12 pixels, and the grid is centred on the full screen at x (360 - 220)/2 = 70, y (640 -
        // 312)/2 = 164.
        cellWidth = viewWidth / 22;
        cellHeight = viewHeight / 26;
        gridOriginX = (AppContext.screenWidth - cellWidth * 22) >> 1;
        gridOriginY = (AppContext.screenHeight - cellHeight * 26) >> 1;
        // -1 in both quake fields means no screen shake is running; "<r>quake" and command type
        // 'q' set them later.
        AppContext.quakeDuration = -1;
        AppContext.quakeCounter = -1;
        AppContext.listOffset = 0;
        AppContext.listIndex = 0;
        // Queued "<pmg" messages are blanked in place rather than removed, so the loop's indexes
        // and its fixed count stay valid.
        int count = AppContext.messages.size();
        for (int i = 0; i < count; i++) {
            String msg = (String) AppContext.messages.elementAt(i);
            if (msg.startsWith("<pmg")) {
                AppContext.messages.setElementAt("", i);
            }
        }
        fighters = new Vector();
        pendingActions = new Vector();
        effects = new Vector();
        actionMode = -1;
        autoBanner = AppContext.getImage("auto");
        // Dropping pending requests and clearing busy, waiting and the pending timer lets the '*'
        // key, which only sends when the request list is empty, work at once.
        AppContext.controller.requests.removeAllElements();
        AppContext.controller.busy = false;
        AppContext.waiting = false;
        AppContext.pendingTimer = -1;
    }

    /**
     * Every path returns -1000. Keys 1, 3, 7 and 0 and the 9 toggle work at any time; direction
     * and confirm keys act on the menu when menuIndex is set, otherwise on target picking when
     * actionMode is set, and both are ignored during auto fight.
     */
    public final int handleKey(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        // The '*' key sends the mode request only while no request is outstanding.
        if (keyCode == Canvas.KEY_STAR) {
            if (AppContext.controller.requests.size() == 0) {
                AppContext.send("\u001cfModeSet");
            }
            return -1000;
        }

        // Digit value of the key; non-digit codes land outside 0 to 9 and fall through to the menu
        // and target branches, which use the mapped direction instead.
        int num = keyCode - Canvas.KEY_NUM0;
        int dir = AppContext.mapKey(keyCode);
        boolean auto = AppContext.autoFight;

        if (num == 1 || num == 3 || num == 7 || num == 0) {
            AppContext.send("\u001cf" + String.valueOf(num));
        } else if (num == 9) {
            AppContext.send("f9");
            AppContext.autoFight = !AppContext.autoFight;
            AppContext.controller.showStatus(
                    "<msg>正在" + (AppContext.autoFight ? "打开" : "关闭") + "自动战斗，请等待");
            if (!AppContext.autoFight) {
                menuIndex = -1;
                actionReady = false;
            }
        } else if (menuIndex >= 0 && !auto) {
            // Left from cell 0 wraps to 4; right from 4 wraps to 0.
            if (dir == Canvas.LEFT) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            } else if (dir == Canvas.RIGHT) {
                menuIndex++;
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
            } else if (dir == Canvas.FIRE || keyCode == -6) {
                // Pet turn: cell 0 starts picking a living side-1 target for "peta ", cells 1 and
                // 2 run the pet skill or item text, 3 sends "~f9" and 4 sends "pete". The menu
                // closes after any cell.
                if (petMode) {
                    if (menuIndex == 0) {
                        actionMode = 1;
                        actionReady = true;
                        // selectedIndex 0 plus a forward search checks fighters 1, 2 ... first and
                        // index 0 last, so with living side-1 fighters at indexes 0 and 1 the one
                        // at index 1 is highlighted first.
                        selectedIndex = 0;
                        pendingCommand = "peta ";
                        selectNextTarget(actionMode, true);
                    } else if (menuIndex == 2) {
                        if (itemName == null) {
                            AppContext.controller.showMessage(
                                    "<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                        } else {
                            // resolveMenu's result replaces the stored text when it is not null;
                            // otherwise the stored text runs as given.
                            String itemCmd = AppContext.resolveMenu(itemName);
                            if (itemCmd != null) {
                                AppContext.controller.runCommand(itemCmd, true);
                            } else {
                                AppContext.controller.runCommand(itemName, true);
                            }
                        }
                        menuIndex = -1;
                    } else if (menuIndex == 1) {
                        if (petSkillName == null) {
                            AppContext.controller.showMessage(
                                    "<pmg(g:z)>你的宠物还没有学会任何技能。");
                        } else {
                            String petCmd = AppContext.resolveMenu(petSkillName);
                            if (petCmd != null) {
                                AppContext.controller.runCommand(petCmd, true);
                            } else {
                                AppContext.controller.runCommand(petSkillName, true);
                            }
                        }
                    } else if (menuIndex == 4) {
                        AppContext.send("pete");
                    } else if (menuIndex == 3) {
                        AppContext.send("~f9");
                    }
                    menuIndex = -1;
                } else if (menuIndex == 0) {
                    actionMode = 1;
                    actionReady = true;
                    selectedIndex = 0;
                    pendingCommand = "attack ";
                    selectNextTarget(actionMode, true);
                    menuIndex = -1;
                } else if (menuIndex == 2) {
                    if (itemName == null) {
                        AppContext.controller.showMessage(
                                "<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                    } else {
                        // Unlike the pet branch, the item text is run without passing through
                        // resolveMenu.
                        AppContext.controller.runCommand(itemName, true);
                    }
                    menuIndex = -1;
                } else if (menuIndex == 1) {
                    if (skillName == null) {
                        AppContext.controller.showMessage(
                                "<pmg(g:z)>你当前没有可用的战斗技能。");
                    } else {
                        String skillCmd = AppContext.resolveMenu(skillName);
                        if (skillCmd != null) {
                            AppContext.controller.runCommand(skillCmd, true);
                        } else {
                            AppContext.controller.runCommand(skillName, true);
                        }
                    }
                    menuIndex = -1;
                } else if (menuIndex == 4) {
                    AppContext.send("escape");
                    resetMenu();
                } else if (menuIndex == 3) {
                    AppContext.send("~f9");
                }
                AppContext.registerGroup("<r>fmenu", 'a');
            }
        } else if (actionMode >= 0 && !auto) {
            // Confirming sends pendingCommand plus the id of the fighter at selectedIndex, ends
            // picking, empties groupItems and lets resetMenu start or end the pet's turn.
            if (dir == Canvas.FIRE || keyCode == -6) {
                Fighter fighter = (Fighter) fighters
                        .elementAt(selectedIndex);
                AppContext.send(pendingCommand + fighter.id);
                clearSelection();
                actionReady = false;
                AppContext.groupItems.removeAllElements();
                resetMenu();
            } else if (dir == Canvas.UP) {
                selectNextTarget(actionMode, false);
            } else if (dir == Canvas.DOWN) {
                selectNextTarget(actionMode, true);
            } else if (keyCode == -7) {
                actionReady = false;
                clearSelection();
                try {
                    AppContext.messages
                            .addElement(AppContext.groupItems.peek());
                } catch (Exception e) {
                    menuIndex = -1;
                }
                pendingCommand = "";
            }
        }
        return -1000;
    }

    /**
     * Taps map soft keys to -6 and -7, then test menu cells, then fighters during target picking,
     * then the auto banner, then AppContext's shared handling; each hit returns at once. A null
     * point means the pointer is held, and only long presses on menu cells are checked. Always
     * returns null.
     */
    public final int[] handlePointer(int[] point) {
        if (point != null) {
            if (AppContext.isLeftSoftKey(point)) {
                handleKey(-6);
                return null;
            }
            if (AppContext.isRightSoftKey(point)) {
                handleKey(-7);
                return null;
            }
            if (menuIndex != -1) {
                // Menu hit cells are 34 pixels square starting 3 pixels right of a 172-pixel strip
                // centred on screen; at 240 by 320 they start at x 37, 71, 105, 139 and 173 with
                // their tops at y 240.
                int startX = AppContext.screenWidth / 2 - 86 + 3;
                int y = AppContext.screenHeight * 3 / 4;
                for (int i = 0; i < 5; i++) {
                    if (AppContext.hitTest(point, startX + i * 34, y, 34, 34)) {
                        // A first tap only highlights a cell; tapping the highlighted cell again
                        // confirms it.
                        if (menuIndex != i) {
                            menuIndex = (byte) i;
                        } else {
                            handleKey(-6);
                        }
                        return null;
                    }
                }
            }
            // Hit boxes use each fighter's home position and sprite size: left edge homeX + 8 -
            // width/2, bottom edge homeY. The sprite falls back to "54" when none is found, and a
            // fighter without spriteId keeps the previous iteration's sprite.
            if (actionMode >= 0 && !AppContext.autoFight) {
                Sprite sprite = null;
                int count = fighters.size();
                for (int i = 0; i < count; i++) {
                    Fighter fighter = (Fighter) fighters
                            .elementAt(i);
                    if (fighter.spriteId != null) {
                        sprite = Fighter.findSprite(fighter.spriteId);
                    }
                    if (sprite == null) {
                        sprite = Fighter.findSprite("54");
                    }
                    if (AppContext.hitTest(point, fighter.homeX + 8 - sprite.width
                            / 2, fighter.homeY - sprite.height, sprite.width,
                            sprite.height)) {
                        // The tapped fighter's category is the first rule that fits: living side 0
                        // gives 0, living side 1 gives 1, the player's own fighter 5 only when
                        // neither of those fits, dead side 0 gives 6, and anything else 10000,
                        // which no mode equals. So in mode 0 only living side-0 fighters respond
                        // to taps.
                        int type = 10000;
                        if (fighter.side == 0 && !fighter.dead) {
                            type = 0;
                        } else if (fighter.side == 1 && !fighter.dead) {
                            type = 1;
                        } else if (fighter.id == ownId) {
                            type = 5;
                        } else if (fighter.side == 0 && fighter.dead) {
                            type = 6;
                        }
                        if (type == actionMode) {
                            // Tapping a new target moves the highlight; tapping the highlighted
                            // one again confirms through handleKey(-6).
                            if (selectedIndex != i) {
                                ((Fighter) fighters
                                        .elementAt(selectedIndex)).selected = false;
                                selectedIndex = (byte) i;
                                fighter.selected = true;
                            } else {
                                handleKey(-6);
                            }
                            return null;
                        }
                    }
                }
            }
            // '9' equals Canvas.KEY_NUM9, so the tap runs the same toggle as the 9 key.
            if (AppContext.autoFight
                    && AppContext.hitTest(point, AppContext.screenWidth / 2 - 52,
                    AppContext.fontHeight, 104, 13)) {
                handleKey('9');
                return null;
            }
            if (AppContext.handleCommonPointer(this)) {
                return null;
            }
        } else if (AppContext.pointerPos != null) {
            if (menuIndex != -1) {
                int startX = AppContext.screenWidth / 2 - 86 + 3;
                int y = AppContext.screenHeight * 3 / 4;
                for (int i = 0; i < 5; i++) {
                    if (AppContext.hitTest(AppContext.pointerPos, startX
                            + i * 34, y, 34, 34)) {
                        // A long press (pressCount over 7) on a menu cell confirms it, and
                        // pointerPos is cleared so it fires once.
                        if (AppContext.pressCount > 7) {
                            handleKey(-6);
                            AppContext.pointerPos = null;
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the list in place: a result of 0 leaves the entry and moves on, a non-zero result
     * removes it without advancing so the next entry slides into index i, -2 leaves it in the
     * list, and any negative result stops the walk. Array entries count as unhandled, and removal
     * only happens while index i still exists. Example: ["<r>fight", "<r>walk 3"] removes the
     * first, keeps the second and returns -2.
     */
    public final byte handleMessages(Vector messages) {
        for (int i = 0; i < messages.size();) {
            byte result = 0;
            Object item = messages.elementAt(i);
            if (!item.getClass().isArray()) {
                result = handleMessage((String) item);
            }
            if (result != 0) {
                if (result != -2 && messages.size() > i) {
                    messages.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    /**
     * Later layers draw over earlier ones, and hp bars, bubbles and menus read state that queued
     * commands changed earlier in the same paint. Any exception is printed and the rest of that
     * frame is skipped.
     */
    public final void paint(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            if (countdownTimer > 0 && !AppContext.autoFight) {
                countdownTimer--;
                if (countdownTimer == 0) {
                    menuIndex = 0;
                    countdown = 25;
                    actionReady = true;
                    countdownTimer = -1;
                }
            }
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            paintFighters(g, fighters);
            // Fighters are painted before visible is reset and before script actions run. See the
            // note on '%' in drawFrameScript.
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            int count = fighters.size();
            for (int i = 0; i < count; i++) {
                Fighter fighter = (Fighter) fighters
                        .elementAt(i);
                fighter.visible = true;
            }
            paintPendingActions(g);
            int effectCount = effects.size();
            // Walks backwards so removing a finished effect does not shift effects not yet
            // stepped.
            for (int i = effectCount - 1; i >= 0; i--) {
                ScrollText fx = (ScrollText) effects
                        .elementAt(i);
                if (fx.drawStep(g, AppContext.frame)) {
                    effects.removeElementAt(i);
                }
            }
            for (int i = 0; i < fighters.size(); i++) {
                Fighter fighter = (Fighter) fighters
                        .elementAt(i);
                int hpX = fighter.x;
                int hpY = fighter.y;
                // Digits hang for 15 paints, drawn at damageY + damageTimer so they rise one pixel
                // per paint. damageSum collects every hit in that window and resets only after it
                // lapses: hits of -30 and -12 within 15 paints show "-42", a heal of 25 shows
                // "+25".
                if (fighter.damageTimer > 0) {
                    paintDamageDigits(g, fighter.damageX, fighter.damageY
                            + fighter.damageTimer, "" + (fighter.damageSum > 0 ? "+" : "")
                            + fighter.damageSum);
                    fighter.damageTimer--;
                } else {
                    fighter.damageSum = 0;
                }
                // Shown hp moves hpStep per paint toward hp, then waits hpPause paints before
                // hpChanging drops; this runs for every fighter while actionReady is set,
                // otherwise only for fighters flagged hpChanging.
                if (actionReady || fighter.hpChanging) {
                    // shown hp moves toward the real hp, then pauses before the bar hides
                    if (fighter.hpRising) {
                        if (fighter.shownHp < fighter.hp) {
                            fighter.shownHp += fighter.hpStep;
                        } else if (fighter.hpPause > 0) {
                            fighter.hpPause--;
                        } else {
                            fighter.hpChanging = false;
                        }
                    } else if (fighter.shownHp > fighter.hp) {
                        fighter.shownHp -= fighter.hpStep;
                    } else if (fighter.hpPause > 0) {
                        fighter.hpPause--;
                    } else {
                        fighter.hpChanging = false;
                    }
                    // Dead fighters still finish the shown-hp animation above but get no bar.
                    if (fighter.dead) {
                        continue;
                    }
                    // Bars show for everyone when options[2] is set; otherwise only for the
                    // selected, animating, own and own-pet fighters.
                    if (AppContext.options[2]
                            || (!AppContext.options[2] && fighter.selected)
                            || fighter.hpChanging
                            || fighter.id == ownId
                            || fighter.id == ownPetId) {
                        // Bars are 20 pixels wide and filled to (hp + 4) / 5, so hp 100 fills all
                        // 20 and hp 37 fills 8. The own fighter and pet get a 2-pixel hp bar with
                        // an mp bar under it; others get a 3-pixel hp bar only.
                        int barW = 20;
                        if (fighter.id == ownId || fighter.id == ownPetId) {
                            g.setColor(0);
                            g.drawRect(hpX - 1, hpY - 1, barW + 1, 3);
                            g.setColor(0x651832);
                            g.fillRect(hpX, hpY, barW, 2);
                            if (fighter.hpRising) {
                                g.setColor(0xff9d33);
                                g.fillRect(hpX, hpY, (fighter.shownHp + 4) / 5, 2);
                            } else {
                                // While hp falls, the pink shownHp layer is drawn first and the
                                // orange real hp over it, so the lost part shows as a pink tail
                                // that shrinks as shownHp catches up; while hp rises only the
                                // growing orange shownHp is drawn.
                                g.setColor(0xf60058);
                                g.fillRect(hpX, hpY, (fighter.shownHp + 4) / 5, 2);
                                g.setColor(0xff9d33);
                                g.fillRect(hpX, hpY,
                                        (fighter.hp + 4) / 5, 2);
                            }
                            g.setColor(0);
                            g.drawRect(hpX - 1, hpY + 2, barW + 1, 3);
                            g.setColor(0x4a54ff);
                            g.fillRect(hpX, hpY + 3, barW, 2);
                            g.setColor(0x2afbff);
                            g.fillRect(hpX, hpY + 3, (fighter.mp + 4) / 5, 2);
                        } else {
                            g.setColor(0);
                            g.drawRect(hpX - 1, hpY - 1, barW + 1, 4);
                            g.setColor(0x651832);
                            g.fillRect(hpX, hpY, barW, 3);
                            if (fighter.hpRising) {
                                g.setColor(0xff9d33);
                                g.fillRect(hpX, hpY, (fighter.shownHp + 4) / 5, 3);
                            } else {
                                g.setColor(0xf60058);
                                g.fillRect(hpX, hpY, (fighter.shownHp + 4) / 5, 3);
                                g.setColor(0xff9d33);
                                g.fillRect(hpX, hpY,
                                        (fighter.hp + 4) / 5, 3);
                            }
                        }
                    }
                }
            }
            if (menuIndex >= 0) {
                int i;
                // The row entry picks the label: last in pet mode, first otherwise. It is drawn
                // twice, black then white one pixel up and left, for a shadow.
                if (petMode) {
                    i = menuLabels[menuIndex].length - 1;
                } else {
                    i = 0;
                }
                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                g.setColor(0);
                g.drawString(menuLabels[menuIndex][i], AppContext.screenWidth >> 1,
                        AppContext.screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString(menuLabels[menuIndex][i],
                        (AppContext.screenWidth >> 1) - 1,
                        AppContext.screenHeight / 4 - 1, Graphics.TOP | Graphics.HCENTER);
            }
            for (int i = 0; i < fighters.size(); i++) {
                Fighter fighter = (Fighter) fighters
                        .elementAt(i);
                int by = fighter.y - 16;
                // A bubble shows while bubbleLines exists and bubbleTimer is positive; once the
                // timer runs out the lines are dropped, so setEmotion has to build them again.
                if (fighter.bubbleLines != null && fighter.bubbleTimer > 0) {
                    int offset = 0;
                    // The default spot centres the first line over the fighter (x - width/2 + 8);
                    // a pinned bubbleX/bubbleY from an "<r>emotion" flag "n" overrides it. x is
                    // then kept between 5 and screenWidth - width - 9, which is 131 for a
                    // 100-pixel bubble on a 240-pixel screen.
                    int bubbleW = fighter.bubbleLines[0].width;
                    int bx = fighter.x - bubbleW / 2 + 8;
                    if (fighter.bubbleX > -1) {
                        bx = fighter.bubbleX;
                        by = fighter.bubbleY;
                    }
                    if (bx < 5) {
                        bx = 5;
                    }
                    if (bx > AppContext.screenWidth - bubbleW - 9) {
                        bx = AppContext.screenWidth - bubbleW - 9;
                    }
                    fighter.bubbleTimer--;
                    g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                    int bubbleH = 0;
                    // One line uses that line's own height; two lines use a fixed two rows of
                    // fontHeight + 4.
                    if (fighter.bubbleLines[1] == null) {
                        bubbleH = fighter.bubbleLines[0].height;
                    } else {
                        bubbleH = (AppContext.fontHeight + 4) * 2;
                    }
                    g.setColor(0xFFFFFF);
                    g.fillRoundRect(bx - 4, by - fighter.height - bubbleH - 4,
                            bubbleW + 8, bubbleH + 4, 8, 8);
                    g.setColor(0);
                    g.drawRoundRect(bx - 4, by - fighter.height - bubbleH - 4,
                            bubbleW + 8, bubbleH + 4, 8, 8);
                    for (int line = 0; line < 2; line++) {
                        if (fighter.bubbleLines[line] == null) {
                            break;
                        }
                        fighter.bubbleLines[line].draw(g, 0xffffff, bx,
                                by - fighter.height - bubbleH + offset, false);
                        offset += fighter.bubbleLines[line].height;
                    }
                    // The "sa" pointer aims at the fighter's centre but is kept at least 20 pixels
                    // inside each end of the bubble.
                    int arrowX = fighter.x + 8;
                    if (arrowX < bx + 20) {
                        arrowX = bx + 20;
                    } else if (arrowX > bx + bubbleW - 20) {
                        arrowX = bx + bubbleW - 20;
                    }
                    Image img = AppContext.getImage("sa");
                    if (img != null) {
                        g.drawImage(img, arrowX, by - fighter.height, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    fighter.bubbleLines = null;
                }
            }
            if (AppContext.autoFight) {
                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                g.drawImage(autoBanner, AppContext.screenWidth / 2 - 52,
                        AppContext.fontHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                // Dropping below 0 clears the selection once; from then on countdown >= 0 fails
                // and the block is skipped until "<r>fight" or the countdown timer sets 25 again.
                if (countdown >= 0) {
                    g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                    AppContext.canvas.drawIcon(g, (AppContext.screenWidth / 2)
                            - 17, AppContext.screenHeight - 16, 36
                            + AppContext.frame % 4, false);
                    AppContext.canvas.drawNumber(g, AppContext.screenWidth / 2,
                            AppContext.screenHeight - 13, "" + countdown, 0, -1);
                    if (AppContext.frame % 10 == 0) {
                        countdown--;
                    }
                    if (countdown < 0) {
                        clearSelection();
                    }
                }
                // The menu is drawn at (screenWidth - 172)/2 and 16 pixels above the three-quarter
                // line, while handlePointer's hit cells start 3 pixels further right and at the
                // three-quarter line itself.
                if (menuIndex >= 0 && menuIndex <= 4) {
                    paintActionMenu(g, (AppContext.screenWidth - 172)
                            / 2, AppContext.screenHeight * 3 / 4 - 16, menuIndex);
                    AppContext.leftKeyIcon = 34;
                    AppContext.canvas.drawSoftKeys(g, "确定", null, false);
                    if (petMode) {
                        AppContext.drawText(g, 0, 0, "选择宠物的动作",
                                0xffffff, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Target picking shows both soft keys, matching -6 to confirm and -7 to cancel in
                // handleKey.
                if (actionMode >= 0) {
                    AppContext.leftKeyIcon = 34;
                    AppContext.rightKeyIcon = 35;
                    AppContext.canvas.drawSoftKeys(g, "确定", "返回", false);
                }
                if (actionMode == 1 || actionMode == 3) {
                    AppContext.drawText(g, 0, 0, "请选择目标",
                            0xffffff, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every queued command is run each paint, so several can animate in the same frame; commands
     * not yet at their start frame return 0 and wait. Results are gathered first and removals made
     * afterwards from the end, so indexes stay aligned with the states array.
     */
    private void paintPendingActions(Graphics g) {
        ScriptCommand command;
        int count = pendingActions.size();
        byte[] states = new byte[count];
        for (int i = 0; i < count; i++) {
            command = (ScriptCommand) pendingActions
                    .elementAt(i);
            states[i] = runAction(g, command);
        }
        for (int i = count - 1; i >= 0; i--) {
            if (states[i] != 0) {
                pendingActions.removeElementAt(i);
            }
        }
    }

    /**
     * Both images are used as sheets shown through clip windows: the strip is clipped to 172 by
     * 30, and the selected cell redraws "fmenu" shifted so the wanted region lands in a smaller
     * clip. For cell 2 the 40-pixel highlight clip starts at x + 66 with the sheet at x - 109,
     * showing sheet columns from 175; the 20-pixel icon clip at x + 77 shows sheet columns from 40
     * and rows from 48.
     */
    private static void paintActionMenu(Graphics g, int x, int y, int index) {
        Image img = AppContext.getImage("fmenu");
        g.setClip(x, y + 1, 172, 30);
        g.drawImage(AppContext.getImage("tou7"), x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 5; i++) {
            if (i == index) {
                g.setClip(x - 2 + i * 34, y - 3, 40, 40);
                g.drawImage(img, x - 2 + 3 + i * 34 - 178, y + 1 - 3, Graphics.TOP | Graphics.LEFT);
                g.setClip(x + 9 + i * 34, y + 6, 20, 20);
                g.drawImage(img, x + 9 + i * 34 - 20 * i, y + 5 - 47, Graphics.TOP | Graphics.LEFT);
                AppContext.canvas.drawMenuHint(g, x + 19 + i * 34, y - 17, index);
            }
        }
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }

    /**
     * Returns 1 when consumed, 0 when not handled (the line stays in the list), and -2 when a walk
     * or follow line replaced the screen. Prefixes are tested with startsWith in this order, so a
     * longer prefix placed after a shorter one it begins with would never be reached.
     */
    private byte handleMessage(String msg) {
        // "<r>act" ends the choice phase: menu closed, countdown hidden at -1, and the line parsed
        // into a command whose timing is based on the current frame.
        if (msg.startsWith("<r>act")) {
            actionReady = false;
            AppContext.pendingTimer = -1;
            menuIndex = -1;
            countdown = -1;
            ScriptCommand command = new ScriptCommand();
            command.parseFields(msg, AppContext.frame);
            pendingActions.addElement(command);
            if (actionMode != -1) {
                clearSelection();
            }
            return 1;
        }
        // "<r>fight" opens a turn: countdown restarts at 25 and, unless auto fight is on, menu
        // cell 0 is shown.
        if (msg.equals("<r>fight")) {
            countdown = 25;
            if (!AppContext.autoFight) {
                menuIndex = 0;
                actionReady = true;
            }
            return 1;
        }
        // A new battle replaces this screen: the id after "<r>combat" and one separator character
        // becomes the new ownId, background and origin carry over, and pending requests are
        // dropped. No branch below matches, so the line is returned as unhandled and stays in the
        // list.
        if (msg.startsWith("<r>combat")) {
            BattleMenu menu = new BattleMenu();
            menu.background = background;
            menu.originX = originX;
            menu.originY = originY;
            AppContext.controller.target = null;
            menu.ownId = (short) Integer
                    .parseInt(msg.substring("<r>combat".length() + 1));
            AppContext.screen = menu;
            AppContext.controller.requests
                    .removeAllElements();
        }
        // "<r>fmenu" reopens the menu without restarting the countdown and empties groupItems.
        if (msg.startsWith("<r>fmenu")) {
            if (!AppContext.autoFight) {
                menuIndex = 0;
                actionReady = true;
            }
            AppContext.groupItems.removeAllElements();
            return 1;
        }
        if (msg.startsWith("<r>cnt")) {
            AppContext.waiting = false;
            AppContext.pendingTimer = -1;
            return 1;
        }
        // Layout is "<r>select", a mode digit, one separator, then the command, so "<r>select1
        // attack" gives mode 1 and pendingCommand "attack ". Modes 2 and 3 send the command as is
        // and pass the turn on; 7 fires at the first fighter in the list; other modes start
        // stepping and, with no match, reopen the menu and post a notice.
        if (msg.startsWith("<r>select")) {
            int prefixLen = "<r>select".length();
            actionMode = (byte) (msg.charAt(prefixLen) - '0');
            if (actionMode == 2 || actionMode == 3) {
                AppContext.send(msg.substring(prefixLen + 2));
                actionMode = -1;
                resetMenu();
            } else if (actionMode == 7) {
                pendingCommand = msg.substring(prefixLen + 2) + " ";
                actionReady = true;
                selectedIndex = 0;
                Fighter fighter = (Fighter) fighters
                        .elementAt(selectedIndex);
                AppContext.send(pendingCommand + fighter.id);
                clearSelection();
                actionReady = false;
                AppContext.groupItems.removeAllElements();
                resetMenu();
            } else {
                pendingCommand = msg.substring(prefixLen + 2) + " ";
                actionReady = true;
                selectedIndex = 0;
                if (selectNextTarget(actionMode, true) == null) {
                    menuIndex = 0;
                    pendingCommand = null;
                    AppContext.messages
                            .addElement("<pmg>没有合适的对象");
                }
            }
            return 1;
        }
        // Puts the fighter 16 pixels out from home: right for facing 1, left for facing 0.
        if (msg.startsWith("<r>step")) {
            int prefixLen = "<r>step".length();
            Fighter fighter = findFighterById(Integer.parseInt(msg
                    .substring(prefixLen + 1)));
            if (fighter != null) {
                fighter.x = fighter.homeX + (fighter.facing * 2 - 1) * 16;
            }
            return 1;
        }
        // Layout "<r>lm id,hp,mp", tokens starting after one separator. shownHp is left as it was,
        // so the bar catches up only while paint animates this fighter.
        if (msg.startsWith("<r>lm")) {
            AppContext.canvas.tokenize(msg, "<r>lm".length() + 1, ",");
            Fighter fighter = findFighterById(Integer.parseInt(AppContext.canvas
                    .nextToken()));
            if (fighter != null) {
                fighter.hp = Integer.parseInt(AppContext.canvas.nextToken());
                fighter.mp = Integer.parseInt(AppContext.canvas.nextToken());
            }
            return 1;
        }
        // The flag character sits at index 8, after the 7-character prefix and one separator; '1'
        // turns auto fight on and drops any menu and selection, anything else turns it off.
        if (msg.startsWith("<r>auto")) {
            if (msg.charAt(7 + 1) == '1') {
                AppContext.autoFight = true;
                AppContext.controller.showStatus("<msg>开始自动战斗");
                menuIndex = -1;
                actionMode = -1;
                clearSelection();
            } else {
                AppContext.autoFight = false;
                AppContext.controller.showStatus("<msg>自动战斗已经关闭");
            }
            return 1;
        }
        // "<r>walk" or "<r>follow" leaves the battle for a MenuState; -2 makes handleMessages stop
        // and keep the line in the list.
        if (!msg.startsWith("<r>walk") && !msg.startsWith("<r>follow")) {
            if (msg.startsWith("<r>person")) {
                Fighter fighter = parseFighter(msg);
                fighters.addElement(fighter);
                return 1;
            }
            if (msg.startsWith("<r>skill")) {
                // "<r>skill" is 8 characters plus one separator, so a line shorter than 10 carries
                // no text and clears skillName.
                if (msg.length() < 10) {
                    skillName = null;
                } else {
                    skillName = msg.substring(9);
                }
                return 1;
            }
            if (msg.startsWith("<r>item")) {
                // "<r>item" is 7 characters; text starts at index 8 after one separator, and
                // shorter lines clear itemName.
                if (msg.length() < 9) {
                    itemName = null;
                } else {
                    itemName = msg.substring(8);
                }
                return 1;
            }
            if (msg.startsWith("<r>ownpet")) {
                // The id is parsed from right after the prefix, with no separator skipped.
                ownPetId = Integer.parseInt(msg.substring("<r>ownpet".length()));
                return 1;
            }
            if (msg.startsWith("<r>peti")) {
                if (msg.length() >= 8) {
                    msg.substring(7);
                }
                return 1;
            }
            // Pet skill text also starts right after the prefix, with no separator skipped.
            if (msg.startsWith("<r>pets")) {
                if (msg.length() < 8) {
                    petSkillName = null;
                } else {
                    petSkillName = msg.substring("<r>pets".length());
                }
                return 1;
            }
            if (msg.startsWith("<r>endfight")) {
                fightEnded = true;
                return 1;
            }
            // Layout "<r>quake counter,duration", tokens from index 9; both values go to
            // AppContext's shake fields.
            if (msg.startsWith("<r>quake")) {
                if (skipFirstQuake) {
                    skipFirstQuake = false;
                    return 1;
                }
                AppContext.canvas.tokenize(msg, 9, ",");
                AppContext.quakeCounter = Integer.parseInt(AppContext.canvas
                        .nextToken());
                AppContext.quakeDuration = Integer.parseInt(AppContext.canvas
                        .nextToken());
                return 1;
            }
            // Layout "<r>dXYZ id,gridX,gridY[,restPose]". Home is set to the raw gridToScreen
            // point, without the sprite-size shift parseFighter applies. A fourth token that fails
            // to parse gives restPose 11 for side 0 and 10 otherwise.
            if (msg.startsWith("<r>dXYZ")) {
                AppContext.canvas.tokenize(msg, 8, ",");
                Fighter fighter = findFighterById(Integer.parseInt(AppContext.canvas
                        .nextToken()));
                int posX = Integer.parseInt(AppContext.canvas.nextToken());
                int posY = Integer.parseInt(AppContext.canvas.nextToken());
                if (fighter != null) {
                    fighter.homeX = gridToScreen(posX, posY)[0];
                    fighter.homeY = gridToScreen(posX, posY)[1];
                }
                try {
                    fighter.restPose = Integer.parseInt(AppContext.canvas.nextToken());
                } catch (NumberFormatException e) {
                    fighter.restPose = fighter.side == 0 ? 11 : 10;
                }
                return 1;
            }
            // Layout "<r>emotion id,timer,emotion,flag" from index 11. findFighterById returns
            // null only for an empty fighter list, so an emotion before any "<r>person" returns 0
            // and stays queued. Flag "n" pins the bubble at the fighter's current spot, so later
            // moves leave it behind.
            if (msg.startsWith("<r>emotion")) {
                AppContext.canvas.tokenize(msg, 11, ",");
                Fighter fighter = findFighterById(Integer.parseInt(AppContext.canvas
                        .nextToken()));
                if (fighter == null) {
                    return 0;
                }
                fighter.bubbleTimer = Integer.parseInt(AppContext.canvas.nextToken());
                fighter.setEmotion(AppContext.canvas.nextToken());
                if ("n".equals(AppContext.canvas.nextToken())) {
                    fighter.bubbleX = fighter.x - fighter.bubbleLines[0].width
                            / 2 + 8;
                    fighter.bubbleY = fighter.y - 16;
                }
                return 1;
            }
        } else {
            AppContext.screen = new MenuState();
            System.gc();
            return -2;
        }
        return 0;
    }

    /**
     * Switches between the player's turn and the pet's turn. After the player acts, a known pet
     * (ownPetId > 0) reopens the menu in pet mode. After the pet acts, pet mode ends.
     */
    private void resetMenu() {
        if (petMode) {
            petMode = false;
            actionMode = -1;
        } else if (ownPetId > 0) {
            petMode = true;
            pendingCommand = null;
            menuIndex = 0;
        }
    }

    /**
     * Reads a "<r>person" line by fixed positions: side digit at index 10, facing digit at index
     * 12, then comma tokens from index 15: name, skin, id, hp, mp, dead flag ("1" means dead), x,
     * y. shownHp starts equal to hp so no bar animates on arrival.
     */
    private Fighter parseFighter(String msg) {
        Fighter fighter = new Fighter();
        fighter.visible = true;
        int skinId = 0;
        AppContext.canvas.tokenize(msg, 15, ",");
        String name = AppContext.canvas.nextToken();
        skinId = Integer.parseInt(AppContext.canvas.nextToken());
        // Skin number to sprite id: the tens give the base and units 1 to 9 add a letter, so 540
        // gives "54" and 542 gives "54b".
        if (skinId % 10 == 0) {
            fighter.spriteId = "" + skinId / 10;
        } else {
            fighter.spriteId = "" + skinId / 10
                    + (char) ((skinId % 10 - 1) + 'a');
        }
        fighter.id = (short) Integer
                .parseInt(AppContext.canvas.nextToken());
        fighter.hp = Integer.parseInt(AppContext.canvas.nextToken());
        fighter.shownHp = fighter.hp;
        fighter.mp = Integer.parseInt(AppContext.canvas.nextToken());
        fighter.dead = "1".equals(AppContext.canvas.nextToken());
        boolean onGrid = false;
        String xStr = AppContext.canvas.nextToken();
        String yStr = AppContext.canvas.nextToken();
        // Empty or "0" coordinates count as absent. Only a present y marks the fighter as placed;
        // side, pose, size and screen position are filled in only then.
        if (xStr != null && !"".equals(xStr) && !"0".equals(xStr)) {
            fighter.homeX = Integer.parseInt(xStr);
        }
        if (yStr != null && !"".equals(yStr) && !"0".equals(yStr)) {
            fighter.homeY = Integer.parseInt(yStr);
            onGrid = true;
        }
        fighter.setName(name, 1000);
        if (fighter.names[0].startsWith(":")) {
            fighter.names[0] = fighter.names[0].substring(1);
        }
        fighter.facing = (byte) (msg.charAt(12) - '0');
        if (onGrid) {
            if (msg.charAt(10) == '0') {
                fighter.side = 0;
            } else {
                fighter.side = 1;
            }
            // Facing 0 starts in pose 10, any other facing in 11, and restPose keeps it for
            // command type 'r' to restore.
            if (fighter.facing == 0) {
                fighter.pose = 10;
            } else {
                fighter.pose = 11;
            }
            fighter.restPose = fighter.pose;
            Sprite s = Fighter.findSprite(fighter.spriteId);
            if (s != null) {
                fighter.width = s.width;
                fighter.height = s.height;
            } else {
                fighter.width = 0;
                fighter.height = 0;
            }
            // Converts the cell to pixels, shifts by sprite size and stores the result back as
            // home: at 240 by 320, cell (3,5) maps to (45,70), and a 32 by 48 sprite gives x 45 +
            // 16 - 8 = 53 and y 70 + 24 = 94.
            fighter.x = gridToScreen(fighter.homeX, fighter.homeY)[0]
                    + fighter.width / 2 - 8;
            fighter.y = gridToScreen(fighter.homeX, fighter.homeY)[1]
                    + (fighter.height + 1) / 2;
            fighter.homeX = fighter.x;
            fighter.homeY = fighter.y;
        }
        return fighter;
    }

    /**
     * Draws each visible fighter: optional name (options[0]) with a one-pixel shadow, sprite
     * frame, an icon over dead fighters, a marker and name for the selected one, and a charm
     * sprite (options[1]). A fighter whose sprite cannot be found shows only its name.
     */
    private static void paintFighters(Graphics g, Vector fighters) {
        for (int i = 0; i < fighters.size(); i++) {
            Fighter fighter = (Fighter) fighters.elementAt(i);
            int x = fighter.x;
            int y = fighter.y;
            if (fighter.visible) {
                String title = fighter.names[0];
                if (AppContext.options[0]) {
                    g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                    g.setColor(0);
                    g.drawString(title, x + 8 + 1, fighter.y - fighter.height
                            - AppContext.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(fighter.nameColors[0]);
                    g.drawString(title, x + 8, fighter.y - fighter.height
                            - AppContext.fontHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    title = null;
                }
                Sprite sprite = null;
                if (fighter.spriteId != null) {
                    sprite = Fighter.findSprite(fighter.spriteId);
                }
                if (sprite == null) {
                    continue;
                }
                sprite.drawFighter(g, fighter, x, y, AppContext.frame);
                if (fighter.dead) {
                    AppContext.canvas.drawIcon(g, x, y - 16, 32, false);
                }
                // The marker sits 20 pixels ahead of the fighter in its facing direction and two
                // pixels above half its height. Both sides pick icon 40 for facing 1 and 41 for
                // facing 0; side 0 adds 10 pixels to x.
                if (fighter.facing == 1) {
                    x += 20;
                } else {
                    x -= 20;
                }
                y -= fighter.height / 2;
                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                if (fighter.selected) {
                    y -= 2;
                    if (fighter.side == 0) {
                        if (fighter.facing == 1) {
                            AppContext.canvas.drawIcon(g, x + 10, y, 40, false);
                        } else {
                            AppContext.canvas.drawIcon(g, x + 10, y, 41, false);
                        }
                    } else {
                        if (fighter.facing == 0) {
                            AppContext.canvas.drawIcon(g, x, y, 41, false);
                        } else {
                            AppContext.canvas.drawIcon(g, x, y, 40, false);
                        }
                    }
                }
                if (fighter.selected) {
                    int nameX = fighter.x + 8;
                    int nameY = fighter.y - fighter.height - AppContext.fontHeight;
                    AppContext.drawText(g, nameX + 1, nameY + 1, fighter.names[0], 0, Graphics.TOP | Graphics.HCENTER);
                    AppContext.drawText(g, nameX, nameY, fighter.names[0], fighter.nameColors[0], Graphics.TOP | Graphics.HCENTER);
                }
                // The charm is drawn at head height, raised one font line when a name was drawn
                // above the sprite.
                if (AppContext.options[1] && fighter.charmId != null) {
                    int nameY = fighter.y - fighter.height;
                    if (title != null && !"".equals(title)) {
                        nameY -= AppContext.fontHeight;
                    }
                    Sprite charmSprite = Fighter.findSprite(fighter.charmId);
                    if (charmSprite != null) {
                        charmSprite.draw(g, fighter.x, nameY, 0,
                                AppContext.frame);
                    }
                }
            }
        }
    }

    /**
     * Clears every highlight, then searches from the slot after selectedIndex to the end and wraps
     * to the start, ending at selectedIndex itself, so the current fighter is chosen again only
     * when no other matches. With 4 fighters and selectedIndex 2, forward order is 3, 0, 1, 2 and
     * backward order is 1, 0, 3, 2. Returns null with nothing highlighted when none match; mode 7
     * returns null at once and leaves highlights unchanged.
     */
    private Fighter selectNextTarget(int mode,
                                     boolean forward) {
        Fighter fighter = null;
        if (mode == 7) {
            return null;
        }
        int count = fighters.size();
        for (int i = 0; i < count; i++) {
            fighter = (Fighter) fighters.elementAt(i);
            fighter.selected = false;
        }
        if (forward) {
            int i;
            for (i = selectedIndex + 1; i < count; i++) {
                fighter = (Fighter) fighters.elementAt(i);
                if (matchesTarget(mode, fighter)) {
                    selectedIndex = (byte) i;
                    fighter.selected = true;
                    return fighter;
                }
            }
            for (i = 0; i <= selectedIndex; i++) {
                fighter = (Fighter) fighters.elementAt(i);
                if (matchesTarget(mode, fighter)) {
                    selectedIndex = (byte) i;
                    fighter.selected = true;
                    return fighter;
                }
            }
        } else {
            int i;
            for (i = selectedIndex - 1; i >= 0; i--) {
                fighter = (Fighter) fighters.elementAt(i);
                if (matchesTarget(mode, fighter)) {
                    selectedIndex = (byte) i;
                    fighter.selected = true;
                    return fighter;
                }
            }
            for (i = count - 1; i >= selectedIndex; i--) {
                fighter = (Fighter) fighters.elementAt(i);
                if (matchesTarget(mode, fighter)) {
                    selectedIndex = (byte) i;
                    fighter.selected = true;
                    return fighter;
                }
            }
        }
        return null;
    }

    /**
     * Mode 0 accepts any side-0 fighter, dead or alive; 1 living side-1 fighters; 5 only the
     * player's own fighter; 6 dead side-0 fighters; every other mode nothing.
     */
    private boolean matchesTarget(int mode, Fighter fighter) {
        if (mode == 0) {
            if (fighter.side == 0) {
                return true;
            }
        } else if (mode == 1) {
            if (fighter.side == 1 && !fighter.dead) {
                return true;
            }
        } else if (mode == 5) {
            if (fighter.id == ownId) {
                return true;
            }
        } else if (mode == 6) {
            if (fighter.side == 0 && fighter.dead) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 to keep a command queued, 1 when it is done, and 2 for the round-ending type '9';
     * paintPendingActions removes any non-zero. Each branch is re-entered every paint, so helpers
     * that add effects null the command field they used and fire once.
     */
    private byte runAction(Graphics g, ScriptCommand cmd) {
        // A command waits, returning 0, until its start frame. After that, elapsed counts the
        // frames since the start.
        if (AppContext.frame >= cmd.startFrame) {
            Fighter actor = null;
            Fighter target = null;
            int scriptState = 0;
            int elapsed = AppContext.frame - cmd.startFrame;
            // Type '0', reacting to a hit: hp is set, the actor is pushed 8 pixels backward on
            // each of the first two frames, effects are queued, and from frame 4 it stands 16
            // pixels forward of home. Without a frame script the command ends at frame 2, before
            // that last step can run.
            if (cmd.type == '0') {
                actor = findFighterById(cmd.actorId);
                actor.hp = cmd.value;
                if (elapsed < 2) {
                    if (actor.facing == 1) {
                        actor.x -= 8;
                    } else {
                        actor.x += 8;
                    }
                }
                if (cmd.damageText != null) {
                    addDamageNumber(actor, cmd);
                }
                if (cmd.statusText != null) {
                    addSpeechBubble(actor, cmd);
                }
                if (cmd.payload != null) {
                    addStaticIcon(actor, cmd);
                }
                if (elapsed >= 4) {
                    actor.x = actor.homeX + (actor.facing * 2 - 1) * 16;
                    actor.y = actor.homeY;
                }
                if (cmd.frames != null) {
                    scriptState = drawFrameScript(g, cmd, actor.x,
                            actor.y, actor.x, actor.y,
                            cmd.startFrame, AppContext.frame);
                    if (scriptState > 0) {
                        return 1;
                    }
                } else if (elapsed >= 2) {
                    return 1;
                }
            } else if (cmd.type == '1') {
                actor = findFighterById(cmd.actorId);
                target = findFighterById(cmd.value);
                if (elapsed < 4) {
                    actor.x = actor.x
                            + (target.x - actor.x) / 4;
                    actor.y = actor.y
                            + (target.y - actor.y) / 4;
                } else {
                    if (actor.side == 0) {
                        actor.x = target.x - 4;
                    } else {
                        actor.x = target.x + 4;
                    }
                    actor.y = target.y;
                }
                if (cmd.payload != null) {
                    addSideIcon(actor, cmd);
                }
                if (elapsed > 4) {
                    actor.x = actor.homeX
                            + (actor.side * -2 + 1) * 16;
                    actor.y = actor.homeY;
                    return 1;
                }
            } else if (cmd.type == '2') {
                actor = findFighterById(cmd.actorId);
                actor.hp = cmd.value;
                if (cmd.payload != null) {
                    addStaticIcon(actor, cmd);
                }
                if (elapsed > 2 && cmd.damageText != null) {
                    addDamageNumber(actor, cmd);
                }
                if (cmd.statusText != null) {
                    addSpeechBubble(actor, cmd);
                }
                scriptState = drawFrameScript(g, cmd, actor.x, actor.y,
                        actor.x, actor.y, cmd.startFrame,
                        AppContext.frame);
                if (scriptState > 0) {
                    return 1;
                }
            } else if (cmd.type == '3') {
                actor = findFighterById(cmd.actorId);
                int startX = actor.x;
                int startY = actor.y;
                int targetX = 0;
                int targetY = 0;
                // value -1 / 0 send the projectile across the field instead of at a fighter
                if (cmd.value == -1) {
                    targetY = startY = viewHeight / 2;
                    if (actor.side == 0) {
                        targetX = 32;
                    } else {
                        targetX = viewWidth - 32;
                    }
                } else if (cmd.value == 0) {
                    targetY = startY = viewHeight / 2;
                    if (actor.side == 0) {
                        targetX = viewWidth - 32;
                    } else {
                        targetX = 32;
                    }
                } else {
                    target = findFighterById(cmd.value);
                    targetX = target.x;
                    targetY = target.y;
                }
                if (cmd.payload != null) {
                    addSideIcon(actor, cmd);
                }
                scriptState = drawFrameScript(g, cmd, startX, startY, targetX,
                        targetY, cmd.startFrame, AppContext.frame);
                if (scriptState > 0) {
                    return 1;
                }
            } else if (cmd.type == '4') {
                actor = findFighterById(cmd.actorId);
                actor.dead = true;
                return 1;
            } else if (cmd.type == '5') {
                actor = findFighterById(cmd.actorId);
                actor.dead = false;
                return 1;
            } else if (cmd.type == '6') {
                actor = findFighterById(cmd.actorId);
                if (actor != null) {
                    actor.x = actor.homeX + 16 * (actor.side * 2 - 1);
                }
                return 1;
            } else if (cmd.type == '7') {
                addCenterIcon(cmd);
                cmd.payload = null;
                return 1;
            } else if (cmd.type == '8') {
                AppContext.messages.addElement(cmd.payload);
                cmd.payload = null;
                return 1;
            } else if (cmd.type == '9') {
                int count = fighters.size();
                for (int i = 0; i < count; i++) {
                    actor = (Fighter) fighters.elementAt(i);
                    actor.x = actor.homeX;
                    actor.y = actor.homeY;
                }
                if (!fightEnded) {
                    countdownTimer = 6;
                    actionReady = true;
                }
                StringBuffer echo = new StringBuffer("eft ");
                for (int i = 0; i < effectQueue.size(); i += 2) {
                    echo
                            .append(effectQueue.elementAt(i) + ",");
                }
                AppContext.send(echo.toString());
                return 2;
            } else if (cmd.type == 'a') {
                int countWide = AppContext.screenWidth / cmd.tileSize;
                int countTall = AppContext.screenHeight / cmd.tileSize;
                int startX = (AppContext.screenWidth - countWide * cmd.tileSize) >> 1;
                int startY = (AppContext.screenHeight - countTall * cmd.tileSize) >> 1;
                for (int i = 0; i < countWide; i++) {
                    for (int j = 0; j < countTall; j++) {
                        scriptState |= drawFrameScript(g, cmd, startX + i
                                * cmd.tileSize, startY + j * cmd.tileSize
                                + cmd.tileSize, startX + i * cmd.tileSize, startY
                                + j * cmd.tileSize + cmd.tileSize, cmd.startFrame,
                                AppContext.frame);
                    }
                }
                if (scriptState > 0) {
                    return 1;
                }
            } else if (cmd.type == 'b') {
                if (AppContext.frame == cmd.startFrame) {
                    int[] xy = gridToScreen(cmd.posX,
                            cmd.posY);
                    cmd.posX = xy[0];
                    cmd.posY = xy[1];
                }
                scriptState = drawFrameScript(g, cmd, cmd.posX, cmd.posY,
                        cmd.posX, cmd.posY, cmd.startFrame,
                        AppContext.frame);
                if (scriptState > 0) {
                    return 1;
                }
            } else if (cmd.type == 'c') {
                return 1;
            } else if (cmd.type == 's') {
                int[] xy = gridToScreen(cmd.posX,
                        cmd.posY);
                addIconAt(cmd, xy[0], xy[1]);
                return 1;
            } else if (cmd.type == 'z') {
                findFighterById(cmd.actorId);
                int delim = cmd.payload.indexOf('\u001e');
                if (delim > 0) {
                    cmd.payload.substring(0, delim);
                    Integer.parseInt(cmd.payload.substring(delim + 1), 16);
                }
                return 1;
            } else if (cmd.type == 'x') {
                Fighter fighter = findFighterById(cmd.actorId);
                int[] xy = gridToScreen(cmd.posX,
                        cmd.posY);
                Sprite sprite = Fighter.findSprite(fighter.spriteId);
                if (sprite != null) {
                    fighter.width = sprite.width;
                    fighter.height = sprite.height;
                } else {
                    fighter.width = 0;
                    fighter.height = 0;
                }
                xy[0] = xy[0] + fighter.width / 2 - 8;
                xy[1] = xy[1] + (fighter.height + 1) / 2;
                if (cmd.startFrame == AppContext.frame) {
                    fighter.stepX = (xy[0] - fighter.x) / cmd.duration;
                    fighter.stepY = (xy[1] - fighter.y) / cmd.duration;
                }
                // Letter directions d, u, l and r set poses 1, 3, 5 and 7 when the sprite exists,
                // other letters leave the pose; a non-letter direction is parsed as the pose
                // number. Arrival lowers the pose by one.
                if (cmd.direction.charAt(0) >= 'a'
                        && cmd.direction.charAt(0) <= 'z') {
                    if (sprite != null) {
                        switch (cmd.direction.charAt(0)) {
                            case 'd':
                                fighter.pose = 1;
                                break;
                            case 'u':
                                fighter.pose = 3;
                                break;
                            case 'l':
                                fighter.pose = 5;
                                break;
                            case 'r':
                                fighter.pose = 7;
                                break;
                        }
                    }
                } else {
                    fighter.pose = (byte) Integer
                            .parseInt(cmd.direction);
                }
                if (AppContext.frame >= cmd.startFrame + cmd.duration) {
                    fighter.x = xy[0];
                    fighter.y = xy[1];
                    fighter.pose--;
                    return 1;
                } else {
                    fighter.x += fighter.stepX;
                    fighter.y += fighter.stepY;
                }
            } else if (cmd.type == 'r') {
                Vector targets = new Vector();
                if (cmd.actorId > -1) {
                    targets.addElement(findFighterById(cmd.actorId));
                } else {
                    targets = fighters;
                }
                for (int i = 0; i < targets.size(); i++) {
                    Fighter fighter = (Fighter) targets
                            .elementAt(i);
                    if (cmd.startFrame == AppContext.frame) {
                        fighter.stepX = (fighter.homeX - fighter.x)
                                / cmd.duration;
                        fighter.stepY = (fighter.homeY - fighter.y)
                                / cmd.duration;
                        if (Fighter.findSprite(fighter.spriteId) != null) {
                            fighter.pose++;
                        }
                    }
                    if (AppContext.frame >= cmd.startFrame + cmd.duration) {
                        fighter.x = fighter.homeX;
                        fighter.y = fighter.homeY;
                        fighter.pose = (byte) fighter.restPose;
                    } else {
                        fighter.x += fighter.stepX;
                        fighter.y += fighter.stepY;
                    }
                }
                if (AppContext.frame >= cmd.startFrame + cmd.duration) {
                    return 1;
                }
            } else if (cmd.type == 'y') {
                actor = findFighterById(cmd.actorId);
                actor.hp = cmd.value;
                if (cmd.damageText != null) {
                    addDamageNumber(actor, cmd);
                }
                if (cmd.statusText != null) {
                    addSpeechBubble(actor, cmd);
                }
                return 1;
            } else if (cmd.type == 'q') {
                AppContext.quakeCounter = 0;
                AppContext.quakeDuration = cmd.posX;
                return 1;
            } else if (cmd.type == 'e') {
                AppContext.messages.addElement("<r>emotion "
                        + cmd.payload);
                return 1;
            } else if (cmd.type == 'h') {
                Fighter fighter = findFighterById(cmd.actorId);
                if (cmd.payload == null || cmd.payload.equals("")) {
                    fighter.charmId = null;
                } else {
                    fighter.charmId = cmd.payload;
                }
                return 1;
            }
        }
        return 0;
    }

    // Frame script: '$' separates steps, "name_" picks a sprite ("*_" the actor's own),
    // then 4-char groups give frame number and x/y offset letters.
    private byte drawFrameScript(Graphics g,
                                ScriptCommand cmd,
                                int startX,
                                int startY,
                                int endX,
                                int endY,
                                int frameStart,
                                int currentFrame) {
        // Returns -1 before the start frame, 1 once the frame count passes the number of '$'
        // marks, and 0 otherwise. When the frame count equals the number of marks, no text is left
        // after the last one, so that frame draws nothing and the next one finishes the command.
        if (cmd.frames == null) {
            return 0;
        }
        Sprite sprite = null;
        StringBuffer token = new StringBuffer();
        boolean drawing = false;
        boolean actorSprite = false;
        int groupLength = 0;
        int total = currentFrame - frameStart;
        if (total < 0) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < cmd.frames.length(); i++) {
            if (cmd.frames.charAt(i) == '$') {
                count++;
            }
        }
        if (total > count) {
            return 1;
        }
        // Position for this frame is start + (end - start) / (count - total), with the last frame
        // at the end point. That is not linear in total: with 4 marks from x 0 to 120, frames 0 to
        // 4 give 30, 40, 60, 120, 120.
        int interpX = startX;
        int interpY = startY;
        if (total != count) {
            interpX = startX + (endX - startX) / (count - total);
            interpY = startY + (endY - startY) / (count - total);
        } else {
            interpX = endX;
            interpY = endY;
        }
        int actorFrame = 0;
        for (int i = 0; i < cmd.frames.length(); i++) {
            char ch = cmd.frames.charAt(i);
            // Skips characters until total+1 '$' marks have been passed. The first '$' reached
            // after that ends the current step, below.
            if (total > -1) {
                if (ch == '$') {
                    total--;
                    continue;
                } else {
                    continue;
                }
            }
            // '_' ends a sprite name and starts reading 4-character groups; after '*' the actor's
            // own sprite is used instead, and its base frame gives actorFrame: base 3 gives 6,
            // base 130 gives (130 - 128) * 2 + 1 = 5.
            if (ch == '_') {
                if (actorSprite) {
                    Fighter fighter = findFighterById(cmd.actorId);
                    sprite = Fighter.findSprite(fighter.spriteId);
                    if (sprite != null) {
                        int baseFrame = sprite.baseFrame;
                        if (baseFrame >= 128) {
                            actorFrame = (baseFrame - 128) * 2 + 1;
                        } else {
                            actorFrame = baseFrame * 2;
                        }
                    }
                    actorSprite = false;
                } else {
                    sprite = Fighter.findSprite(token.toString());
                }
                drawing = true;
                groupLength = 0;
                token.delete(0, token.length());
                continue;
            }
            // '|' ends the current run of groups; the characters that follow form a new sprite
            // name.
            if (ch == '|') {
                drawing = false;
                token.delete(0, token.length());
                continue;
            }
            if (ch == '*') {
                actorSprite = true;
                continue;
            }
            if (ch == '$') {
                return 0;
            }
            // '%' hides the actor and '!' every other fighter. paint draws fighters and resets
            // visible before running commands, so the hiding shows on the next paint and lasts
            // only while consecutive steps keep the mark.
            if (ch == '%') {
                Fighter fighter = findFighterById(cmd.actorId);
                fighter.visible = false;
            } else if (ch == '!') {
                for (int j = 0; j < fighters.size(); j++) {
                    Fighter fighter = (Fighter) fighters
                            .elementAt(j);
                    if (fighter.id != cmd.actorId) {
                        fighter.visible = false;
                    }
                }
            } else if (drawing) {
                token.append(ch);
                groupLength++;
                // A complete group is two frame digits, or "DQ" for actorFrame, plus x and y
                // offset letters; "05Cb" draws frame 5 at x + 8 + 8 and y - 4 from the
                // interpolated point.
                if (groupLength == 4) {
                    String frameRef = token.toString().substring(0, 2);
                    int frameNo;
                    boolean isActorFrame;
                    if (frameRef.equals("DQ")) {
                        frameNo = actorFrame;
                        isActorFrame = true;
                    } else {
                        isActorFrame = false;
                        frameNo = Integer.parseInt(frameRef);
                    }
                    int offsetX = 8 + letterOffset(token.toString().charAt(
                            2));
                    int offsetY = letterOffset(token.toString().charAt(
                            3));
                    token.delete(0, token.length());
                    groupLength = 0;
                    int x = interpX + offsetX;
                    int y = interpY + offsetY;
                    if (sprite != null) {
                        sprite.drawFrame(g, x, y, frameNo, isActorFrame);
                    }
                }
            } else {
                token.append(ch);
            }
        }
        return 0;
    }

    // Upper-case letters give positive, lower-case negative offsets in steps of 4 pixels.
    private static int letterOffset(char ch) {
        // 'A' and 'a' both give 0, 'D' gives 12 and 'd' gives -12; any other character gives 0.
        if (ch <= 'Z' && ch >= 'A') {
            return (ch - 'A') * 4;
        }
        if (ch <= 'z' && ch >= 'a') {
            return ('a' - ch) * 4;
        }
        return 0;
    }

    /**
     * damageText is "text" or "text|imageIndex"; without an index one of 0 to 2 is picked at
     * random. Besides the floating ScrollText this sets up the hp bar animation and the digit
     * counter paint draws, and nulls damageText so the per-frame caller adds it once.
     */
    private void addDamageNumber(Fighter fighter,
                                 ScriptCommand cmd) {
        fighter.hpChanging = true;
        ScrollText fx = new ScrollText();
        fx.animIndex = 2;
        int delim = cmd.damageText.indexOf('|');
        if (delim == -1) {
            fx.text = cmd.damageText;
            fx.imageIndex = (byte) (Math.abs(AppContext.random
                    .nextInt()) % 3);
        } else {
            fx.text = cmd.damageText.substring(0, delim);
            fx.imageIndex = Byte.parseByte(cmd.damageText.substring(
                    delim + 1, cmd.damageText.length()));
        }
        fx.stepCount = 0;
        fx.reversed = fighter.side == 0;
        fx.posX = fighter.x - 8;
        fx.posY = fighter.y - fighter.height - 8;
        fx.targetY = fx.posY - 4;
        fx.targetX = fx.posX;
        fx.moving = 2;
        // Direction is decided against shownHp before hpStep is computed, so hp must already hold
        // the new value, as each runAction caller sets it first.
        if (fighter.hp > fighter.shownHp) {
            fighter.hpRising = true;
        } else {
            fighter.hpRising = false;
        }
        fighter.hpPause = 4;
        // The shown hp closes the gap in four steps of at least 1. From shownHp 80 to hp 50 the
        // step is 7, so the shown value can finish up to one step past hp.
        fighter.hpStep = Math.max(Math.abs(fighter.shownHp
                - fighter.hp)
                / fighter.hpPause, 1);
        effects.addElement(fx);
        cmd.damageText = null;
        fighter.damageTimer = 15;
        // The '+' is stripped before parseInt; since fx is already queued, the floating text loses
        // it too.
        if (fx.text.charAt(0) == '+') {
            fx.text = fx.text.substring(1);
        }
        fighter.damageSum += Integer.parseInt(fx.text);
        // Digits are centred 30 pixels above the fighter's y at the moment of the hit.
        fighter.damageX = fighter.x;
        fighter.damageY = fighter.y - 30;
    }

    /**
     * Same parsing and placement as addDamageNumber, applied to statusText with animIndex 1,
     * without touching hp or the digit counter.
     */
    private void addSpeechBubble(Fighter fighter,
                                 ScriptCommand cmd) {
        ScrollText fx = new ScrollText();
        fx.animIndex = 1;
        int delim = cmd.statusText.indexOf('|');
        if (delim == -1) {
            fx.text = cmd.statusText;
            fx.imageIndex = (byte) (Math.abs(AppContext.random
                    .nextInt()) % 3);
        } else {
            fx.text = cmd.statusText.substring(0, delim);
            fx.imageIndex = Byte.parseByte(cmd.statusText.substring(
                    delim + 1, cmd.statusText.length()));
        }
        fx.stepCount = 0;
        fx.reversed = fighter.side == 0;
        fx.posX = fighter.x - 8;
        fx.posY = fighter.y - fighter.height - 8;
        fx.targetY = fx.posY - 4;
        fx.targetX = fx.posX;
        fx.moving = 2;
        effects.addElement(fx);
        cmd.statusText = null;
    }

    /**
     * Payload image pinned at the actor's head height, at the left edge for side 0, otherwise at
     * the right edge with a 10-pixel margin.
     */
    private void addStaticIcon(Fighter fighter,
                               ScriptCommand cmd) {
        ScrollText fx = new ScrollText();
        fx.imageName = cmd.payload;
        fx.computeWidth();
        if (fighter.side == 0) {
            fx.posX = 0;
        } else {
            fx.posX = AppContext.screenWidth - fx.textWidth - 10;
        }
        fx.posY = fighter.y - fighter.height;
        fx.stepCount = 4;
        effects.addElement(fx);
        cmd.payload = null;
    }

    /**
     * Slides payload between the thirds of the view, left to right for side 0: at width 240 from
     * 80 to 160, and from 160 to 80 for the other side.
     */
    private void addSideIcon(Fighter fighter,
                             ScriptCommand cmd) {
        ScrollText fx = new ScrollText();
        fx.imageName = cmd.payload;
        fx.computeWidth();
        if (fighter.side == 0) {
            fx.posX = viewWidth / 3;
            fx.targetX = viewWidth / 3 * 2;
        } else {
            fx.posX = viewWidth / 3 * 2;
            fx.targetX = viewWidth / 3;
        }
        fx.moving = 3;
        fx.stepCount = 4;
        effects.addElement(fx);
        cmd.payload = null;
    }

    /**
     * Payload centred horizontally at a quarter of the view height and held still for cmd.duration
     * steps.
     */
    private void addCenterIcon(ScriptCommand cmd) {
        ScrollText fx = new ScrollText();
        fx.imageName = cmd.payload;
        fx.computeWidth();
        fx.posX = viewWidth / 2 - fx.textWidth / 2;
        fx.targetX = fx.posX;
        fx.posY = viewHeight / 4;
        fx.targetY = fx.posY;
        fx.moving = 0;
        fx.stepCount = cmd.duration;
        effects.addElement(fx);
        cmd.payload = null;
    }

    // Negative gridX anchors on fighter gridY; 0..21 is a cell centre, 22..43 a cell corner.
    private int[] gridToScreen(int gridX, int gridY) {
        // At 240 by 320 (origin 10,4; cells 10 by 12), (3,5) gives the cell centre (45,70) and
        // (22,26) gives the grid's top-left corner (10,4), since corner mode drops 22 from x and
        // 26 from y. -1 gives the fighter's top, -2 its middle, other negatives its feet; gridX 44
        // or more leaves (0,0).
        int[] r = new int[2];
        if (gridX < 0) {
            Fighter fighter = findFighterById(gridY);
            r[0] = fighter.x - fighter.width / 2;
            if (gridX == -1) {
                r[1] = fighter.y - fighter.height;
            } else if (gridX == -2) {
                r[1] = fighter.y - fighter.height / 2;
            } else {
                r[1] = fighter.y;
            }
        } else if (gridX < 22) {
            r[0] = gridOriginX + cellWidth * gridX + (cellWidth >> 1);
            r[1] = gridOriginY + cellHeight * gridY + (cellHeight >> 1);
        } else if (gridX < 44) {
            r[0] = gridOriginX + cellWidth * (gridX - 22);
            r[1] = gridOriginY + cellHeight * (gridY - 26);
        }
        return r;
    }

    /**
     * Centres payload on the point: half its width to the left and half a font height up.
     */
    private void addIconAt(ScriptCommand cmd, int x, int y) {
        ScrollText fx = new ScrollText();
        fx.imageName = cmd.payload;
        fx.computeWidth();
        fx.posX = x - (fx.textWidth >> 1);
        fx.posY = y - (AppContext.fontHeight >> 1);
        fx.targetX = fx.posX;
        fx.targetY = fx.posY;
        fx.moving = 0;
        fx.stepCount = 4;
        effects.addElement(fx);
        cmd.payload = null;
    }

    // Falls back to the last fighter when no id matches.
    private Fighter findFighterById(int id) {
        // Returns the first fighter with the id, and null only when fighters is empty.
        int count = fighters.size();
        Fighter fighter = null;
        for (int i = 0; i < count; i++) {
            fighter = (Fighter) fighters.elementAt(i);
            if (id == fighter.id) {
                break;
            }
        }
        return fighter;
    }

    /**
     * Ends target picking and removes every highlight; menuIndex is left alone.
     */
    private void clearSelection() {
        actionMode = -1;
        Fighter fighter = null;
        int count = fighters.size();
        for (int i = 0; i < count; i++) {
            fighter = (Fighter) fighters.elementAt(i);
            fighter.selected = false;
        }
    }

    /**
     * The "damage" image is a strip of 13 by 16 glyphs, digits 0 to 9 then '+' in slot 10 and '-'
     * in slot 11, shown one cell at a time through the clip. Text is centred on x: "-42" is 39
     * pixels wide and starts at x - 19; any other character leaves a blank cell.
     */
    private static void paintDamageDigits(Graphics g, int x,
                                          int y, String digits) {
        Image img = AppContext.getImage("damage");
        int startX = x - digits.length() * 13 / 2;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            g.setClip(startX, y, 13, 16);
            if (c >= '0' && c <= '9') {
                g.drawImage(img, startX - 13 * (c - '0'), y, Graphics.TOP | Graphics.LEFT);
            } else if (c == '-') {
                g.drawImage(img, startX - 13 * 11, y, Graphics.TOP | Graphics.LEFT);
            } else if (c == '+') {
                g.drawImage(img, startX - 13 * 10, y, Graphics.TOP | Graphics.LEFT);
            }
            startX += 13;
        }
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }
}
