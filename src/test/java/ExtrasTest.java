import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The lucky roll, notices, ranking data and the world ground. */
public class ExtrasTest {

    @Test
    public void luckyRollStopsOnTheSecondLastItemAndAKeyEndsIt() throws Exception {
        Game.start();
        Game.serverSends("<lucky>幸运转盘|铜币|银币|金币|宝石|药水|长剑|盾牌|头盔");
        Game.waitFor(() -> Game.top() instanceof LuckyRollScreen);
        LuckyRollScreen roll = (LuckyRollScreen) Game.top();
        Game.waitFor(() -> roll.cursor == roll.items.size() - 2);
        Thread.sleep(300);
        assertEquals(6, roll.cursor);
        Game.key('5');
        assertEquals("lucky over", Game.received());
        assertTrue(Game.top() == null);
        Game.serverSends("<lucky>幸运转盘|铜币|银币|金币");
        Game.waitFor(() -> Game.top() instanceof LuckyRollScreen);
        ((LuckyRollScreen) Game.top()).idleTicks = 98;
        assertEquals("lucky over", Game.received());
    }

    @Test
    public void noticesMoveAcrossAndGo() throws Exception {
        Game.start();
        Game.serverSends("<msg>服务器将在十分钟后维护");
        Game.waitFor(() -> AppContext.canvas.notices.size() == 1);
        ScrollText notice = (ScrollText) AppContext.canvas.notices.elementAt(0);
        int x = notice.posX;
        Thread.sleep(300);
        assertTrue(notice.posX < x);
        notice.stepCount = 2;
        Game.waitFor(() -> AppContext.canvas.notices.isEmpty());
    }

    @Test
    public void rankingKeepsTwentyTwoIsSavedAndShown() throws Exception {
        Game.start();
        StringBuffer rank = new StringBuffer("<rank>等级排行\u0000http://127.0.0.1/rank\u00003\u0000每日更新\u0000");
        for (int i = 0; i < 25; i++) rank.append(1000 + i).append("\u0000玩家").append(i).append("\u0000").append(90 - i).append("\u0000");
        Game.serverSends(rank.toString());
        Game.waitFor(() -> Game.top() instanceof MenuPanel);
        MenuPanel panel = (MenuPanel) Game.top();
        assertEquals("等级排行", panel.titleItem.code);
        RankingData saved = new RankingData();
        saved.parseRecords(AppContext.loadRecord("rank"), 0);
        assertEquals(22, saved.entries.size());
        assertEquals(3, saved.version);
        assertArrayEquals(new String[]{"1003", "玩家3", "87"}, (String[]) saved.entries.elementAt(0));
    }

    static int groundPixel() {
        return Game.paintedPixel(new MenuState(), 17, 17);
    }

    @Test
    public void groundIsTiledAndASetPatchesItsColours() throws Exception {
        Game.start();
        assertEquals(0x286e28, groundPixel());
        ResourceManager.currentSet = 0;
        assertEquals(0xdcdceb, groundPixel());
        ResourceManager.currentSet = -1;
    }
}
