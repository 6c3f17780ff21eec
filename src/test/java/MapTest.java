/*
 * Each test starts or resets the shared game through Game, feeds protocol lines with serverSends,
 * and steers with key codes. It then checks the widget left on AppContext.screenManager, the
 * LoadingScreen entries on its stack, and the lines sent back. map and loading read that shared
 * state live, so they show whatever the game thread set last.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The node map, the map switch with its loading screens, and the link screen. */
public class MapTest {
    /**
     * The tests depend on this message putting the cursor on 湖泊 first, with 山洞 one step left of
     * it.
     */
    static final String MAP = "<mps>m1\u0017小镇|4,1100000A村庄$村里很安静,3100000B森林,5305000C山洞,3500000D湖泊|11313153|"
            + "\u001610|13|town|||";
    /**
     * The game keeps this as pendingMenu; -6 opens it and '1' picks its first entry, map move.
     */
    static final String ACTIONS = "<menu(x:\u001b)>地点|[map move]前往|[map look]查看";

    static Widget map() {
        return AppContext.screenManager.activeWidget;
    }

    /**
     * Returns the LoadingScreen of that mode on the stack, or null; mode 100 is the one that
     * appears after a move here.
     */
    static LoadingScreen loading(int mode) {
        for (Object s : AppContext.screenManager.screens) {
            if (s instanceof LoadingScreen && ((LoadingScreen) s).mode == mode) return (LoadingScreen) s;
        }
        return null;
    }

    @Test
    public void mapMoveSendsTheNodeAndSwitchesMaps() throws Exception {
        Game.start();
        AppContext.canvas.tips.addElement("按0键切换聊天频道");
        Game.serverSends(MAP);
        Game.serverSends(ACTIONS);
        Game.waitFor(() -> map() != null && AppContext.screenManager.pendingMenu != null);
        assertEquals("湖泊", map().nodeNames[map().cursor]);
        Game.key(AppContext.canvas.getKeyCode(Canvas.RIGHT));
        // One step right from 湖泊 lands on index 0.
        assertEquals(0, map().cursor);
        Game.key('*');
        assertFalse(map().infoVisible);
        // -6 and -7 are the soft keys that MenusTest names LEFT_SOFT and RIGHT_SOFT.
        Game.key(-6);
        Game.key('1');
        assertEquals("~map move town 10", Game.received());
        Game.waitFor(() -> loading(100) != null);
        Game.serverSends("<r>walk");
        // The server's reply removes both loading modes and ends switchingMap.
        Game.waitFor(() -> loading(100) == null && loading(0) == null);
        assertFalse(AppContext.switchingMap);
    }

    @Test
    public void unexploredNodeIsRefusedAndTheSwitchGivesUpLate() throws Exception {
        Game.start();
        Game.serverSends(MAP);
        Game.serverSends(ACTIONS);
        Game.waitFor(() -> map() != null && AppContext.screenManager.pendingMenu != null);
        Game.key(AppContext.canvas.getKeyCode(Canvas.LEFT));
        assertEquals("山洞", map().nodeNames[map().cursor]);
        Game.key(-6);
        Game.key('1');
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        // The refused node opens a panel and nothing goes out.
        assertTrue(Game.sent.isEmpty());
        // '5' closes the panel; one more step left reaches a node the game does send.
        Game.key('5');
        Game.key(AppContext.canvas.getKeyCode(Canvas.LEFT));
        Game.key(-6);
        Game.key('1');
        assertEquals("~map move town 11", Game.received());
        Game.waitFor(() -> loading(100) != null);
        // With no server reply, setting loadTicks to 200 by hand makes the game drop the loading
        // screen and post the failure notice checked below.
        loading(100).loadTicks = 200;
        Game.waitFor(() -> loading(100) == null);
        Game.waitFor(() -> AppContext.canvas.notices.size() > 0
                && ((ScrollText) AppContext.canvas.notices.lastElement()).text.startsWith("切换地图未成功"));
        Game.key(-7);
        assertTrue(map() == null);
    }

    @Test
    public void mapWithoutKeyComesFromTheCacheOrIsAskedFor() throws Exception {
        Game.start();
        Game.serverSends(MAP);
        Game.waitFor(() -> map() != null);
        Game.key(-7);
        // This message lacks the map body: m1 is already known, so it reopens with its title,
        // while unknown m7 is requested instead.
        Game.serverSends("<mps>m1\u001610|13|town|||");
        Game.waitFor(() -> map() != null);
        assertEquals("小镇", map().title);
        Game.key(-7);
        Game.serverSends("<mps>m7\u001610|13|town|||");
        assertEquals("mps e m7", Game.received());
        Game.serverSends("<mps>m2\u0017湖边|2,11A0000A村庄,3100000B森林|1131|\u001610|13|town|||");
        Game.waitFor(() -> map() != null && "湖边".equals(map().title));
        // Painting once checks that the new map draws without throwing.
        map().paint(javax.microedition.lcdui.Image.createImage(AppContext.screenWidth, AppContext.screenHeight).getGraphics());
    }

    @Test
    public void linkScreenPassesKeysAndItsButtonsOn() throws Exception {
        Game.start();
        Game.serverSends("<connect(t:3)(name:好友)>");
        Game.waitFor(() -> Game.top() instanceof LinkScreen);
        // A tap near the top right goes out as a link line, and digit keys are passed through the
        // same way.
        Game.tap(AppContext.screenWidth - 10, 22);
        assertEquals("\u001c2", Game.received());
        Game.key('3');
        assertEquals("\u001c3", Game.received());
        Game.key(-7);
        assertFalse(AppContext.screenManager.screens.contains(Game.top()) && Game.top() instanceof LinkScreen);
        // A connect line of another shape still opens a link screen.
        Game.serverSends("<connect(t:3)x>");
        Game.waitFor(() -> Game.top() instanceof LinkScreen);
    }
}
