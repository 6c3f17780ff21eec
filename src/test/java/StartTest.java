/*
 * Checks that server line "<pmg>hello" puts a MenuPanel on top whose first item has code "hello",
 * and that key 5 clears it.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void serverPanelShowsAndKeyFiveClosesIt() throws Exception {
        Game.start();
        Game.serverSends("<pmg>hello");
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        assertTrue(((MenuItem) ((MenuPanel) Game.top()).items.elementAt(0)).code.equals("hello"));
        Game.key('5');
        Game.waitFor(() -> Game.top() == null);
    }
}
