/*
 * Tests the input forms built from "<input...>", "<attr...>" and "<form...>" lines through the
 * Game harness. Options in parentheses set field types, sizes and the command prefix, and a
 * confirmed form sends the prefix with its field values joined by char 30. The helpers read a
 * TextField from the shown Form and wait until a new Form or TextBox replaces the current display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Input forms, the face picker, the points list and the field form. */
public class FormsTest {

    /**
     * Expects the shown display to be a Form and casts item i to TextField.
     */
    static TextField field(int i) {
        return (TextField) ((Form) Game.shown()).get(i);
    }

    static void showsInput(String line) throws Exception {
        Object before = Game.shown();
        Game.serverSends(line);
        // Compares against the display shown before the line, so an earlier form of the same type
        // does not end the wait.
        Game.waitFor(() -> Game.shown() != before && (Game.shown() instanceof Form || Game.shown() instanceof TextBox));
    }

    @Test
    public void inputFieldsAreJoinedAfterThePrefix() throws Exception {
        Game.start();
        // Char 29 separates a label from its initial value and char 30 separates fields, and the
        // text after char 31 is not part of any value; (phone-1) makes field 1 a phone number and
        // (4-0) limits field 0 to 4 characters.
        showsInput("<input2(x:reg )(t:注册)(phone-1)(4-0)>名字\u001d小明\u001e电话\u001d5551234\u001f请如实填写");
        assertEquals("注册", Game.shown().getTitle());
        assertEquals("电话", field(1).getLabel());
        assertEquals(TextField.PHONENUMBER, field(1).getConstraints() & TextField.CONSTRAINT_MASK);
        assertEquals(4, field(0).getMaxSize());
        Game.command("确定");
        assertEquals("reg 小明\u001e5551234", Game.received());
        // After sending, the main canvas is displayed again.
        Game.waitFor(() -> Game.shown() == AppContext.canvas);
    }

    @Test
    public void nonDigitInANumberFormAsksAgain() throws Exception {
        Game.start();
        // (8) sets the size of field 0 to 8, and (num-1) makes field 1 numeric.
        showsInput("<input2(x:buy )(8)(num-1)>物品\u001d面包\u001e数量\u001d3");
        assertEquals(8, field(0).getMaxSize());
        Form first = (Form) Game.shown();
        // A negative count is refused: confirming shows a fresh Form with field 1 back at its
        // original 3, and nothing is sent.
        field(1).setString("-3");
        Game.command("确定");
        Game.waitFor(() -> Game.shown() instanceof Form && Game.shown() != first);
        assertEquals("3", field(1).getString());
        Game.command("确定");
        assertEquals("buy 面包\u001e3", Game.received());
    }

    @Test
    public void boxSendsNothingEmptyForChatAndReplacesUnknownFaces() throws Exception {
        Game.start();
        // Confirming a box with an empty value sends nothing, so the next received line comes from
        // the second box.
        showsInput("<input(box)(x:chatfb 1 小明 )>悄悄话\u001d");
        assertEquals("悄悄话", Game.shown().getTitle());
        Game.command("确定");
        showsInput("<input(box)(x:chatfb 1 小明 )>悄悄话\u001d");
        ((TextBox) Game.shown()).setString("{abc}你好{:-)}");
        Game.command("确定");
        // The unknown face {abc} becomes {:-D}, while the known {:-)} is kept.
        assertEquals("chatfb 1 小明 {:-D}你好{:-)}", Game.received());
        showsInput("<input>说点什么");
        Game.command("确定");
        // An input without a prefix sends "?" when confirmed empty.
        assertEquals("?", Game.received());
    }

    @Test
    public void facePickerInsertsTheFaceOfTwoDigits() throws Exception {
        Game.start();
        showsInput("<input(@)(x:say )>说话");
        // The face command opens a picker Canvas other than the main canvas; two digit keys choose
        // a face and return to the form.
        Game.command("表情");
        Game.waitFor(() -> Game.shown() instanceof Canvas && Game.shown() != AppContext.canvas);
        Canvas faces = (Canvas) Game.shown();
        ChatInputForm.FaceCanvas picker = (ChatInputForm.FaceCanvas) faces;
        picker.keyPressed('3');
        picker.keyPressed('2');
        Game.waitFor(() -> Game.shown() instanceof Form);
        // Keys 3 and then 2 insert "{face1}" into field 0.
        assertEquals("{face1}", field(0).getString());
        Game.command("确定");
        assertEquals("say {face1}", Game.received());
    }

    @Test
    public void pointsMoveBetweenEntriesAndAreSent() throws Exception {
        Game.start();
        // (p:3) gives three points to spend; each "|[n]name" entry starts at value n, and the text
        // after '$' becomes that entry's description.
        Game.serverSends("<attr(x:addp)(p:3)>属性\u001d还有点数可以分配\u001e|[10]力量$攻击的力量|[8]体质|[5]幸运\u001f");
        Game.waitFor(() -> Game.top() instanceof ItemListPanel);
        ItemListPanel panel = (ItemListPanel) Game.top();
        assertEquals("攻击的力量", ((MenuItem) panel.items.elementAt(panel.headerCount)).description.items.size() > 0
                ? ((MenuItem) ((MenuItem) panel.items.elementAt(panel.headerCount)).description.items.elementAt(0)).code : "");
        // Right adds a point to the selected entry, left takes one back and '8' moves to the next
        // entry. The presses leave 2, 1 and 0 added to the three entries, and the sixth right
        // press finds no point left.
        Game.key('6');
        Game.key('6');
        Game.key('4');
        Game.key('6');
        Game.key('8');
        Game.key('6');
        Game.key('8');
        Game.key('6');
        assertEquals(0, panel.points);
        // The first entry's text shows its new value, 10 + 2.
        assertEquals("12", ((MenuItem) panel.items.elementAt(panel.headerCount)).text);
        Game.key(-6);
        // Key -6 sends the prefix with each entry's added points, each followed by a comma.
        assertEquals("addp 2,1,0,", Game.received());
    }

    @Test
    public void pointsListTapsFollowTheRowsShown() throws Exception {
        Game.start();
        Game.serverSends("<attr(x:addp)(p:3)>属性\u001e|[10]力量");
        // visibleCount > 0 means the rows are laid out, so the tap below has positions to hit.
        Game.waitFor(() -> Game.top() instanceof ItemListPanel && ((ItemListPanel) Game.top()).visibleCount > 0);
        ItemListPanel fits = (ItemListPanel) Game.top();
        // Taps near the bottom of a list that fits on the screen; -7 then closes that panel.
        Game.tap(30, fits.bottom - 5);
        Game.key(-7);
        StringBuffer line = new StringBuffer("<attr(x:addp)(p:3)>属性\u001d还有点数可以分配\u001e");
        for (int i = 0; i < 30; i++) line.append("|[").append(i).append("]第").append(i).append("项");
        Game.serverSends(line.toString());
        Game.waitFor(() -> Game.top() instanceof ItemListPanel && Game.top() != fits);
        ItemListPanel panel = (ItemListPanel) Game.top();
        for (int i = 0; i < 20; i++) Game.key('8');
        // Twenty presses of '8' scroll until the selected row is the last one visible.
        Game.waitFor(() -> panel.lastVisible == panel.selected + panel.headerCount);
        int rows = panel.selected + panel.headerCount - panel.firstVisible;
        // The y of the selected row is listTop plus its row offset times the height of the first
        // visible item.
        int rowY = panel.listTop + rows * ((MenuItem) panel.items.elementAt(panel.firstVisible)).height;
        // A held press to the right of three quarters of the panel width on that row spends points
        // before the release.
        Game.serially(() -> AppContext.canvas.pointerPressed(panel.width * 3 / 4 + 35, rowY + 5));
        Game.waitFor(() -> panel.points < 3);
        Game.serially(() -> AppContext.canvas.pointerReleased(panel.width * 3 / 4 + 35, rowY + 5));
        Game.tap(30, panel.listTop + 5);
        // A tap on the first visible row selects it, so selected equals firstVisible minus
        // headerCount.
        assertEquals(panel.firstVisible - panel.headerCount, panel.selected);
    }

    @Test
    public void pointsBackSendsClAndRestoresTheGroup() throws Exception {
        Game.start();
        // (g:a) and (g:b) put the menu and the points panel in different groups; -7 on the panel
        // sends "cl" and brings the menu back.
        Game.serverSends("<menu(g:a)>角色|[attr]属性");
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.serverSends("<attr(x:addp)(g:b)(p:1)>属性\u001e|[10]力量");
        Game.waitFor(() -> Game.top() instanceof ItemListPanel);
        Game.key(-7);
        assertEquals("cl", Game.received());
        Game.waitFor(() -> Game.top() instanceof Menu);
    }

    @Test
    public void fieldFormEditsFieldsAndSendsThem() throws Exception {
        Game.start();
        // Char 26 starts a new line, and each bracketed part is a field, the first with an initial
        // value.
        Game.serverSends("<form(x:mail )>收件人[8:小红]\u001a内容[e16]");
        Game.waitFor(() -> Game.top() instanceof MenuPanel2);
        Game.key(AppContext.canvas.getKeyCode(Canvas.DOWN));
        Game.key('1');
        Game.waitFor(() -> Game.shown() instanceof TextBox);
        ((TextBox) Game.shown()).setString("你好");
        // The face command returns to the main canvas, where key '1' appends {face0} to the text
        // and reopens the TextBox.
        Game.command("表情");
        Game.waitFor(() -> Game.shown() == AppContext.canvas);
        Game.key('1');
        Game.waitFor(() -> Game.shown() instanceof TextBox);
        assertEquals("你好{face0}", ((TextBox) Game.shown()).getString());
        Game.command("确定");
        Game.waitFor(() -> Game.shown() == AppContext.canvas);
        Game.key(-6);
        // Key -6 sends both field values after the prefix, each followed by char 30.
        assertEquals("mail 小红\u001e你好{face0}\u001e", Game.received());
        Game.waitFor(() -> !(Game.top() instanceof MenuPanel2));
        Game.serverSends("<form(x:mail )>收件人[8:小红]");
        Game.waitFor(() -> Game.top() instanceof MenuPanel2);
        Game.key(-7);
        // Key -7 on the form sends the prefix followed by "cancel".
        assertEquals("mail cancel", Game.received());
        Game.waitFor(() -> !(Game.top() instanceof MenuPanel2));
        StringBuffer far = new StringBuffer("<form(x:mail )>收件人[8:小红]");
        // Thirty extra lines push the second field below the visible area.
        for (int i = 0; i < 30; i++) far.append("\u001a第").append(i).append("行");
        Game.serverSends(far.append("\u001a内容[e16]").toString());
        Game.waitFor(() -> Game.top() instanceof MenuPanel2);
        MenuPanel2 form = (MenuPanel2) Game.top();
        // needScrollFix is private, so the test reads it by reflection; after DOWN it must go back
        // to false.
        java.lang.reflect.Field fix = MenuPanel2.class.getDeclaredField("needScrollFix");
        fix.setAccessible(true);
        Game.key(AppContext.canvas.getKeyCode(Canvas.DOWN));
        Game.waitFor(() -> {
            try {
                return !fix.getBoolean(form);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
