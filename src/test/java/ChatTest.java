/*
 * Tests the chat log held in TextUtil.textProcessor: saving the channel list, routing chat lines
 * into their tabs, the 200-line cap on allMessages, and the chat screen actions that send chatfb
 * commands.
 */
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatTest {
    static ChannelMenu chat() {
        return TextUtil.textProcessor;
    }

    static String last(java.util.Vector lines) {
        // Reads the markup of the last laid-out line, which holds the message text without its
        // header.
        return ((MenuItem) lines.lastElement()).code;
    }

    @Test
    public void channelsAreSavedAndMessagesGoToTheirTab() throws Exception {
        Game.start();
        Game.serverSends("<chnl>综合,0|世界,1|队伍,2");
        Game.serverSends("<chat(chnl:1)(n:小明)(i:77)>大家好");
        Game.serverSends("<chat(chnl:2)(n:阿强)>来了");
        Game.serverSends("<smg>系统维护");
        Game.waitFor(() -> chat().allMessages.size() > 0 && last(chat().allMessages).equals("系统维护"));
        // The channel list is saved under the record "channelSet" exactly as it was received.
        assertEquals("综合,0|世界,1|队伍,2", new String(AppContext.loadRecord("channelSet")));
        assertEquals("大家好", last(chat().tabMessages[1]));
        assertEquals("来了", last(chat().tabMessages[2]));
        // After 210 more lines, allMessages holds 200, so the log never grows past that count.
        for (int i = 0; i < 210; i++) chat().addMessages("第" + i + "行", '0', 0, null, null);
        assertEquals(200, chat().allMessages.size());
    }

    @Test
    public void chatScreenActionsReachTheServer() throws Exception {
        Game.start();
        Game.serverSends("<chnl>综合,0|世界,1|队伍,2");
        Game.serverSends("<chat(chnl:1)(n:小红)(i:88)>卖装备");
        Game.serverSends("<menu>社交|[\u001bchat]聊天");
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.key('1');
        Game.waitFor(() -> Game.top() instanceof ChannelMenu);
        Game.key('0');
        assertEquals(1, ChannelMenu.selectedTab);
        Game.key('8');
        Game.waitFor(() -> chat().hasSelection);
        Game.key('5');
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.key('3');
        // Action 3 on the selected line sends the sender id taken from (i:88).
        assertEquals("chatfb 3 88", Game.received());
        Game.key('5');
        Game.waitFor(() -> Game.top() instanceof Menu);
        Game.key('1');
        Game.waitFor(() -> Game.shown() instanceof TextBox);
        ((TextBox) Game.shown()).setString("多少钱");
        Game.command("确定");
        // The reply carries action 1, the sender name from (n:...) and the typed text.
        assertEquals("chatfb 1 小红 多少钱", Game.received());
        Game.key('#');
        // After '#' no screen is left on top.
        assertTrue(Game.top() == null);
    }
}
