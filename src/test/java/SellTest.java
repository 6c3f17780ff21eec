/*
 * Marks entries of a sell list through each entry's submenu and checks the resulting marks. The
 * second option asks for a count in a Form, and the fourth opens a confirmation panel whose OK
 * sends every marked entry in one line.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SellTest {
    /**
     * '8' moves down a submenu and -6, the left soft key, runs the option.
     */
    static final int DOWN = '8', OK = -6;

    /** picks list entry n and the n-th option of its submenu */
    static void choose(char entry, int option) throws Exception {
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.key(entry);
        for (int i = 0; i < option; i++) Game.key(DOWN);
        Game.key(OK);
    }

    static char mark(int i) {
        MenuItem item = (MenuItem) ((Menu) Game.top()).items.elementAt(i);
        // Reads the character three places after the first '.' in the entry text.
        return item.code.charAt(item.code.indexOf('.') + 3);
    }

    @Test
    public void itemsMarkedAllOrByCountAreSoldAfterConfirming() throws Exception {
        Game.start();
        Game.serverSends("<sell(x:sellit )>|[101]铁剑|[102]皮甲|[103]药水");
        choose('1', 0);
        Game.waitFor(() -> Game.top() instanceof Menu);
        assertEquals('3', mark(0));
        choose('2', 1);
        Game.waitFor(() -> Game.shown() instanceof Form);
        ((TextField) ((Form) Game.shown()).get(0)).setString("3");
        Game.command("确定");
        choose('3', 0);
        Game.waitFor(() -> Game.top() instanceof Menu);
        assertEquals('3', mark(2));
        choose('3', 2);
        Game.waitFor(() -> Game.top() instanceof Menu);
        assertEquals('9', mark(2));
        choose('1', 3);
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        MenuPanel confirm = (MenuPanel) Game.top();
        assertEquals(3, confirm.items.size());
        // Backing out of the confirmation sends nothing, and a second pass confirms.
        Game.key(-7);
        choose('1', 3);
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        Game.key(OK);
        // 101 was marked whole and goes out as -1, 102 carries its count of 3, and 103, whose mark
        // option 2 changed, is left out.
        assertEquals("sellit 101,-1;102,3", Game.received());
        assertTrue(Game.top() == null);
    }

    @Test
    public void backCancelsTheSale() throws Exception {
        Game.start();
        Game.serverSends("<sell>|[7]铁剑");
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.key(-7);
        Game.waitFor(() -> Game.top() == null);
        // Leaving the list closes it without sending anything.
        assertTrue(Game.sent.isEmpty());
    }
}
