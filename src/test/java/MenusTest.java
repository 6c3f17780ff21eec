/*
 * Drives each menu kind with protocol lines and checks three things: which class is on top of the
 * screen stack, the widget fields that follow from it, and the exact line the game sends back.
 * Keys arrive as the device's codes, with digits as chars and soft keys as the negative codes
 * below.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Server menus, text panels, dialogs and the grid table. */
public class MenusTest {
    /**
     * The emulator's soft-key codes; MapTest and SellTest use the same values.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Menu and MenuPanel keep their entries in separate items fields; this reads entry i from
     * whichever one is shown.
     */
    static MenuItem line(Object list, int i) {
        return (MenuItem) ((list instanceof Menu) ? ((Menu) list).items : ((MenuPanel) list).items).elementAt(i);
    }

    @Test
    public void panelSoftKeyRunsItsCommandAndIsLogged() throws Exception {
        Game.start();
        Game.serverSends("<pmg(c:[yes]{ok}接受|[no]{del}拒绝)>任务\u001d去森林里找回宝物");
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        assertEquals("任务", ((MenuPanel) Game.top()).titleItem.code);
        // The left soft key runs the first c option, yes, closes the panel and leaves its body
        // text as the last logged message.
        Game.key(LEFT_SOFT);
        assertEquals("yes", Game.received());
        assertTrue(Game.top() == null);
        assertEquals("去森林里找回宝物", ((MenuItem) TextUtil.textProcessor.allMessages.lastElement()).code);
    }

    @Test
    public void panelPagesPastItsLastPageToTheRightTarget() throws Exception {
        Game.start();
        StringBuffer text = new StringBuffer("<pmg(r:next)>第1行");
        for (int i = 2; i < 30; i++) text.append('\u001a').append("第").append(i).append("行");
        Game.serverSends(text.toString());
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        Thread.sleep(200);
        // '8' scrolls one line, so firstIndex goes from 0 to 1.
        Game.key('8');
        assertEquals(1, ((MenuPanel) Game.top()).firstIndex);
        // Pages right with '6' at most ten times, stopping once anything is sent; 29 lines take
        // several pages before the last page moves on to the r target, next.
        for (int i = 0; i < 10 && Game.sent.isEmpty(); i++) Game.key('6');
        assertEquals("next", Game.received());
        assertTrue(Game.top() == null);
    }

    @Test
    public void panelOptionSubmenuRunsThePickedOption() throws Exception {
        Game.start();
        Game.serverSends("<pmg(x:npc )(cc:[talk]交谈|[trade]交易)>商人");
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        // The first left soft key opens the cc options as subMenu; '8' moves to the second, and
        // the sent line is the x prefix "npc " plus trade.
        Game.key(LEFT_SOFT);
        assertTrue(((MenuPanel) Game.top()).subMenu != null);
        Game.key('8');
        Game.key(LEFT_SOFT);
        assertEquals("npc trade", Game.received());
    }

    @Test
    public void panelWithoutSoftKeysShowsTheHintAndGoesBackToItsGroup() throws Exception {
        Game.start();
        Game.serverSends("<menu(g:a)>城镇|[shop]商店");
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.serverSends("<pmg(g:b)>商店关门了");
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        // With no soft keys the panel shows the 5-key hint, and '5' returns to the menu of group
        // a.
        assertEquals("按 5 键继续", ((MenuPanel) Game.top()).hint);
        Game.key('5');
        Game.waitFor(() -> Game.top() instanceof Menu && ((Menu) Game.top()).titleItem.code.equals("城镇"));
    }

    @Test
    public void menuDigitSendsPrefixAndCommand() throws Exception {
        Game.start();
        Game.serverSends("<menu(x:buy )>商店|[11]剑|[12]盾");
        Game.waitFor(() -> Game.top() instanceof Menu);
        // Entries are shown numbered from 1; '2' sends the x prefix "buy " plus the entry code 12.
        assertEquals("2.盾", line(Game.top(), 1).code);
        Game.key('2');
        assertEquals("buy 12", Game.received());
        assertTrue(Game.top() == null);
    }

    @Test
    public void menuOptionSubmenuComesFromTheEntryCodes() throws Exception {
        Game.start();
        Game.serverSends("<menu(x:bag )(c:[ use]使用|[ drop]丢弃|[ look]查看)>背包|[7]药水\u001802");
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.key(LEFT_SOFT);
        Menu sub = ((Menu) Game.top()).subMenu;
        // Only two of the three c options reach the submenu; its second is " look", so the line is
        // "bag " + "7" + " look".
        assertEquals(2, sub.items.size());
        Game.key('8');
        Game.key(LEFT_SOFT);
        assertEquals("bag 7 look", Game.received());
    }

    @Test
    public void menuBackReopensTheParentGroup() throws Exception {
        Game.start();
        Game.serverSends("<menu(g:a)>主菜单|[x]甲");
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.serverSends("<menu(g:b)>子菜单|[y]乙");
        Game.waitFor(() -> ((Menu) Game.top()).titleItem.code.equals("子菜单"));
        // The right soft key leaves group b and reopens the menu of group a.
        Game.key(RIGHT_SOFT);
        Game.waitFor(() -> Game.top() instanceof Menu && ((Menu) Game.top()).titleItem.code.equals("主菜单"));
    }

    @Test
    public void menuLineValueAsksTheCountInTheOptionScreen() throws Exception {
        Game.start();
        Game.serverSends("<menu(b)(line:5,0)>商店|[1buy potion]药水|[1buy map]地图");
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.key('1');
        // With (line:5,0) the first entry asks for a count; two presses of '6' end at 3, which is
        // appended to the code.
        assertTrue(Game.top() instanceof OptionScreen);
        Game.key('6');
        Game.key('6');
        Game.key(LEFT_SOFT);
        assertEquals("buy potion 3", Game.received());
        Game.serverSends("<menu(b)(line:5,0)>商店|[1buy potion]药水|[1buy map]地图");
        Game.waitFor(() -> Game.top() instanceof Menu);
        // Sent on the same menu, entry 2 goes out at once with no count.
        Game.key('2');
        assertEquals("buy map", Game.received());
    }

    @Test
    public void menuPagesPastTheFirstPageToTheLeftMenu() throws Exception {
        Game.start();
        Game.serverSends("<menu(l:\u001c3)>物品|[a]甲");
        Game.waitFor(() -> Game.top() instanceof Menu);
        // LEFT on the first page sends the l target, and selectedKey takes the digit that follows
        // its first character.
        Game.key(AppContext.canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
        assertEquals("\u001c3", Game.received());
        assertEquals("3", MenuState.selectedKey);
    }

    @Test
    public void menuTabStripTapOpensThatTab() throws Exception {
        Game.start();
        Game.serverSends("<menu(u)>人物|[look]查看");
        Game.waitFor(() -> Game.top() instanceof Menu);
        MenuState.selectedKey = "1";
        Menu menu = (Menu) Game.top();
        // Expects six tabs across the strip: a width of 200 gives (200 + 10 - 26 + 5) / 6 = 31,
        // and the tap x below lands just inside the second tab.
        int tabWidth = (menu.width + 10 - 26 + 5) / 6;
        Game.waitFor(() -> menu.titleShown);
        Game.tap(menu.originX - 5 + tabWidth + 26 + 2, menu.menuY - 5);
        assertEquals("\u001c2", Game.received());
        assertEquals("2", MenuState.selectedKey);
    }

    @Test
    public void dialogAppendsClearsAndRunsItsOption() throws Exception {
        Game.start();
        Game.serverSends("<talk(c:[ok]好的|[no]不要)>你好");
        Game.waitFor(() -> Game.top() instanceof DialogMenu);
        Game.serverSends("<talk>再见");
        // A plain talk line appends to the open dialog, while (clr) replaces its lines, so the
        // count goes 1, 2, then 1.
        Game.waitFor(() -> ((DialogMenu) Game.top()).items.size() == 2);
        Game.serverSends("<talk(clr)(c:[ok]好的|[no]不要)>重新开始");
        Game.waitFor(() -> ((DialogMenu) Game.top()).items.size() == 1);
        // The right soft key runs the second option and closes the dialog.
        Game.key(RIGHT_SOFT);
        assertEquals("no", Game.received());
        assertTrue(Game.top() == null);
        StringBuffer text = new StringBuffer("<talk>第0行");
        for (int i = 1; i < 100; i++) text.append('\u001a').append("第").append(i).append("行");
        Game.serverSends(text.toString());
        // lastVisibleIndex above 0 shows the 100 lines are laid out; a page up with '4' and a page
        // down with '6' should then cancel out.
        Game.waitFor(() -> Game.top() instanceof DialogMenu && ((DialogMenu) Game.top()).lastVisibleIndex > 0);
        DialogMenu dialog = (DialogMenu) Game.top();
        int lastPage = dialog.scrollIndex;
        Game.key('4');
        Game.key('6');
        assertEquals("a page up and a page down come back", lastPage, dialog.scrollIndex);
    }

    @Test
    public void gridMovesWithWrapAndSendsTheCell() throws Exception {
        Game.start();
        Game.serverSends("<table(cells:2*2)(x:pick )>|[a]甲|[b]乙/|[c]丙|[d]丁");
        Game.waitFor(() -> Game.top() instanceof GridMenu);
        // In the 2*2 grid, '4' from the first cell wraps round to d, and '5' sends it.
        Game.key('4');
        Game.key('5');
        assertEquals("pick d", Game.received());
        Game.serverSends("<table(cells:2*2)(x:pick )(noFirst)>|[a]甲|[b]乙/|[c]丙|[d]丁");
        Game.waitFor(() -> Game.top() instanceof GridMenu);
        // With (noFirst), '2' ends on c instead.
        Game.key('2');
        Game.key('5');
        assertEquals("pick c", Game.received());
        Game.serverSends("<table(cells:1*1)(x:pick )>|[a]甲");
        Game.waitFor(() -> Game.top() instanceof GridMenu);
        // In the 1*1 grid the right soft key sends the prefix followed by "?".
        Game.key(RIGHT_SOFT);
        assertEquals("pick ?", Game.received());
        StringBuffer rows = new StringBuffer("<table(cells:30*2)(x:pick )>");
        for (int i = 0; i < 30; i++) rows.append(i > 0 ? "/" : "").append("|[a]甲|[b]乙");
        Game.serverSends(rows.toString());
        Game.waitFor(() -> Game.top() instanceof GridMenu);
        // With 30 rows there is more below, so the down-arrow colour appears near the bottom
        // right.
        assertEquals("the down arrow shows", 0xffe080,
                Game.paintedPixel((GridMenu) Game.top(), AppContext.screenWidth - 5, AppContext.screenHeight - 27));
    }

    @Test
    public void menuTapSelectsAndASecondTapConfirms() throws Exception {
        Game.start();
        Game.serverSends("<menu(x:go )>地点|[a]村庄|[b]森林");
        Game.waitFor(() -> Game.top() instanceof Menu);
        Thread.sleep(200);
        Menu menu = (Menu) Game.top();
        // contentBottom plus entry 0's height plus 2 falls inside entry 1; the first tap selects
        // it and a second tap on the selected entry confirms it.
        int y = menu.contentBottom + line(menu, 0).height + 2;
        Game.tap(30, y);
        assertEquals(1, menu.selected);
        Game.tap(30, y);
        assertEquals("go b", Game.received());
        StringBuffer far = new StringBuffer("<menu(x:go )>地点\u001d请选择要去的地方");
        for (int i = 0; i < 20; i++) far.append("|[p").append(i).append("]地点").append(i);
        Game.serverSends(far.toString());
        // Waits until the header text has been counted, so topIndex and headerCount can be
        // compared.
        Game.waitFor(() -> Game.top() instanceof Menu && ((Menu) Game.top()).headerCount > 0);
        Menu scrolled = (Menu) Game.top();
        for (int i = 0; i < 15; i++) Game.key(AppContext.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        Game.waitFor(() -> scrolled.topIndex > scrolled.headerCount);
        Game.tap(30, scrolled.contentBottom + 2);
        Game.tap(30, scrolled.contentBottom + 2);
        // After scrolling, the tap hits the top visible entry; its index minus headerCount gives
        // the code, so topIndex 7 with 2 header lines sends "go p5".
        assertEquals("go p" + (scrolled.topIndex - scrolled.headerCount), Game.received());
    }
}
