/*
 * Exit screen that pushes itself onto the screen stack when it is constructed. It paints a note in
 * white on black with two soft-key labels, and it sets AppContext.exitFlag on key -6 or -7. The
 * note comes from the quitNote property, or from three built-in lines when that property is
 * absent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuitScreen implements MenuScreen {
    public String[] quitLines;

    public QuitScreen() {
        String quitNote = AppContext.getProperty("quitNote");
        if (quitNote != null) {
            // Splits the note into 8-character lines, rounding up: 20 characters give 3 lines of
            // 8, 8 and 4 characters, and an empty note gives no lines at all.
            quitLines = new String[(quitNote.length() + 7) / 8];
            for (int i = 0; i < quitLines.length; i++) {
                // Once the end is reached, the rest of the note is taken and the loop stops, so
                // the last line may be shorter than 8 characters.
                if (8 * i + 8 >= quitNote.length()) {
                    quitLines[i] = quitNote.substring(8 * i);
                    break;
                }
                quitLines[i] = quitNote.substring(8 * i, (8 * i + 8));
            }
        }else{
            quitLines = new String[3];
            quitLines[0] = "访问手机游戏专业网站";
            quitLines[1] = "下载更多免费";
            quitLines[2] = "精彩游戏和实用程序";
        }
        AppContext.screenManager.screens.addElement(this);
    }

    public final int handleKey(int key) {
        if (key == -6) {
            // exitFlag is set only when platformRequest returns. An exception from it is swallowed
            // and leaves the screen open.
            try {
                AppContext.midlet.platformRequest("http://portal.example/td/cexitkd.jsp?ver=" + AppContext.getVersion(null));
                AppContext.exitFlag = true;
            } catch (Exception ex) {
            }

        } else if (key == -7) {
            AppContext.exitFlag = true;
        }
        return -1000;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);

        g.setColor(0xffffff);
        // Centers the block using integer division: 3 lines start one fontHeight above the middle.
        int y = (AppContext.screenHeight / 2) - (quitLines.length / 2 * AppContext.fontHeight);
        for (int i = 0; i < quitLines.length; i++) {
            g.drawString(quitLines[i], AppContext.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += AppContext.fontHeight;
        }

        AppContext.leftKeyIcon = 34;
        AppContext.rightKeyIcon = 35;
        AppContext.canvas.drawSoftKeys(g, "确定", "取消", false);
    }

    public final byte handleMessages(Vector messages) {
        return 0;
    }

    public final int[] handlePointer(int[] pointer) {
        return null;
    }
}
