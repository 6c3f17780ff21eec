import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LinkScreen implements MenuScreen {

    public final void parseTags(String s) {
        int length = TextUtil.headerEnd(s);

        for (int i = 8; i > 0 && i < length; i = s.indexOf(')', i) + 1) {
            String tag = null;
            if (s.startsWith("(t:", i)) {
                tag = s.substring(i + 3, s.indexOf(')', i));
                Integer.parseInt(tag);
            } else if (s.startsWith("(name:", i)) {
                tag = s.substring(i + 6, s.indexOf(')', i));
            }
        }
    }

    public final int handleKey(int key) {
        AppContext.onKey(key);
        // Every key goes to AppContext.onKey first. Only -7 closes this screen.
        if (key != Canvas.KEY_NUM0 && key == -7) {
            AppContext.screenManager.screens.removeElement(this);
        }
        return -1000;
    }

    public final int[] handlePointer(int[] pointer) {
        if (pointer != null) {
            // When AppContext.handleCommonPointer(this) holds, the tap is taken with no hit test.
            if (AppContext.handleCommonPointer(this)) {
                return null;
            }
            // The hit boxes move with the frame counter. The top one rises by up to 3 pixels and the
            // bottom one sinks by up to 3. Taps become keys 2 and 8.
            if (AppContext.hitTest(pointer, AppContext.screenWidth - 20, 20 - AppContext.frame % 4, 20, 20)) {
                //btn-a
                handleKey(Canvas.KEY_NUM2);
                return null;
            } else if (AppContext.hitTest(pointer, AppContext.screenWidth - 20, AppContext.screenHeight - 20 + AppContext.frame % 4, 20, 20)) {
                //btn-b
                handleKey(Canvas.KEY_NUM8);
                return null;
            }
        }
        return pointer;
    }

    public final byte handleMessages(Vector messages) {
        return 0;
    }

    public final void paint(Graphics g) {
    }
}
