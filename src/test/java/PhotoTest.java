import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PhotoTest {
    static String request;
    static byte[] body;

    static void showsForm(String title) {
        Game.waitFor(() -> Game.shown() instanceof Form && String.valueOf(((Form) Game.shown()).get(0).getLabel()).startsWith(title));
    }

    static void name(String name) throws Exception {
        ((TextField) ((Form) Game.shown()).get(0)).setString(name);
        Game.command("确定");
    }

    /** answers one upload with 200 and keeps its head and body */
    static void answerUpload() throws Exception {
        Game.http.setSoTimeout(10000);
        try (Socket s = Game.http.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("UTF-8").endsWith("\r\n\r\n")) head.write(in.read());
            request = head.toString("UTF-8");
            String length = request.substring(request.toLowerCase().indexOf("content-length:") + 15).trim().split("\r")[0];
            body = new byte[Integer.parseInt(length)];
            in.readFully(body);
            OutputStream out = s.getOutputStream();
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK".getBytes("UTF-8"));
            out.flush();
        }
    }

    @Test
    public void photoIsNamedAndUploadedThroughTheProxyThenAFailureIsShown() throws Exception {
        Game.start();
        AppContext.runCommand("\u001bphoto");
        Game.waitFor(() -> Game.shown() instanceof Form && "拍照".equals(Game.shown().getTitle()));
        Game.command("拍照");
        showsForm("请为照片命名");
        name("cat");
        showsForm("您输入的名字太短了");
        name("mycat");
        showsForm("请选择网络连接");
        Game.command("发送");
        answerUpload();
        assertTrue(request.startsWith("POST //upload"));
        assertTrue(request.contains("X-Online-Host: 127.0.0.1:" + Game.http.getLocalPort()));
        assertEquals("player\u001dsecret\u001amycat\u0000", new String(body, 0, 20, "UTF-8"));
        assertEquals(body.length - 22, (body[20] & 255) + ((body[21] & 255) << 8));
        assertEquals("PNG", new String(body, 23, 3, "UTF-8"));
        Game.waitFor(() -> Game.top() instanceof MenuPanel
                && ((MenuItem) ((MenuPanel) Game.top()).items.elementAt(0)).code.equals("照片发送成功"));

        Game.http.close();
        AppContext.runCommand("\u001bphoto");
        Game.waitFor(() -> Game.shown() instanceof Form && "拍照".equals(Game.shown().getTitle()));
        Game.command("拍照");
        showsForm("请为照片命名");
        name("mydog");
        showsForm("请选择网络连接");
        ((ChoiceGroup) ((Form) Game.shown()).get(0)).setSelectedIndex(1, true);
        Game.command("发送");
        showsForm("发送失败");
        Game.command("放弃");
        Game.waitFor(() -> Game.shown() == AppContext.canvas);

        AppContext.runCommand("\u001bphoto");
        Game.waitFor(() -> Game.shown() instanceof Form && "拍照".equals(Game.shown().getTitle()));
        PhotoUploader uploader = (PhotoUploader) Game.listener();
        Game.command("返回");
        assertEquals(javax.microedition.media.Player.CLOSED, uploader.player.getState());
    }
}
