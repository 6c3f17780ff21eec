/*
 * Checks the quit flow: the right soft key on the world screen opens QuitScreen with two lines,
 * and the left key sets exitFlag, after which frames almost stop.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class QuitTest {
    @Test
    public void backOnTheWorldAsksAndTheLeftKeyVisitsThePortalAndEnds() throws Exception {
        Game.start();
        Game.key(-7);
        Game.waitFor(() -> Game.top() instanceof QuitScreen);
        assertArrayEquals(new String[]{"感谢您的光临欢迎", "下次再来玩"}, ((QuitScreen) Game.top()).quitLines);
        Game.key(-6);
        assertTrue(AppContext.exitFlag);
        int frame = AppContext.frame;
        Thread.sleep(300);
        // At most one more frame may be drawn in 300 ms.
        assertTrue(AppContext.frame <= frame + 1);
    }
}
