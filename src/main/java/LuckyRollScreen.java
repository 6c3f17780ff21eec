/*
 * Animates a roll down the items vector. Each paint draws three consecutive items around cursor,
 * highlights the middle one on a bar, and then moves cursor on: quickly at first, then with pauses
 * that grow near the end. Once cursor reaches items.size() - 2 the roll is stopped and a continue
 * prompt and button sprite are drawn. After that, any key other than -1000, or 100 stopped paints,
 * removes the screen from the screen stack and sends "lucky over". Callers must set titleItem and
 * fill items with at least three MenuItem objects before the first paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LuckyRollScreen implements MenuScreen {
    public MenuItem titleItem;
    public Vector items;
    public String bgImage;
    /**
     * repeatCount counts the paints spent on the current item in the slow phase. repeatLimit is
     * the count it must reach before the next advance, and it grows by one on each advance.
     */
    public int repeatCount;
    public int repeatLimit;
    /**
     * Index of the middle visible row. It starts at 1 so that the row above it is element 0.
     */
    public int cursor;
    public String buttonCode;
    public Sprite buttonSprite;

    public LuckyRollScreen() {
        this.items = new Vector();
        this.repeatCount = 0;
        this.repeatLimit = 1;
        this.cursor = 1;
    }

    public final int handleKey(int key) {
        if (cursor >= items.size() - 2 && key != -1000) {
            AppContext.screenManager.screens.removeElement(this);
            AppContext.send("lucky over");
        }
        return -1000;
    }

    public final int[] handlePointer(int[] pointer) {
        return null;
    }

    public final byte handleMessages(Vector messages) {
        return 0;
    }

    public int idleTicks;

    public final void paint(Graphics g) {
        // the roll has stopped: close automatically after a while
        if (cursor >= items.size() - 2) {
            idleTicks++;
            if (idleTicks >= 10 * 10) {
                handleKey(100);
            }
        }
        if (bgImage != null) {
            AppContext.canvas.drawImage(g, bgImage, 0, 0, AppContext.screenWidth, AppContext.screenHeight);
        }

        int y;
        // Centers a 150-pixel block: a 29-pixel title frame, then a 100-pixel item frame at y + 30
        // whose middle row sits at y + 60, then the prompt from y + 130.
        y = (AppContext.screenHeight - 150) / 2;

        AppContext.canvas.drawFrame(g, 5, y, AppContext.screenWidth - 10, 29, 1);                //title
        titleItem.maxWidth = AppContext.screenWidth - 10;
        titleItem.draw(g, 0xffffff, AppContext.screenWidth / 2 - titleItem.width / 2 , y + (29 - titleItem.height) / 2, true);

        AppContext.canvas.drawFrame(g, 5, y + 30, AppContext.screenWidth - 10, 100, 0);                //items
        g.setColor(0xa89168);
        g.fillRoundRect(10, y + 60, AppContext.screenWidth - 21, 30, 5, 5);

        for (int i = 0; i < 3; i++) {
            MenuItem item = (MenuItem) items.elementAt(cursor - 1 + i);
            if (i == 1) {
                item.highlighted = true;
            }

            item.draw(g, 0, AppContext.screenWidth / 2 - item.width / 2, y + 30 + i * 30, false);
            item.highlighted = false;

        }
        if (cursor < items.size() - 2) {
            // advance quickly at first, then slow down towards the end
            if (cursor < items.size() - 6) {
                cursor++;
            } else if (repeatCount < repeatLimit) {
                repeatCount++;
            } else {
                repeatLimit++;
                repeatCount = 0;
                cursor++;
            }

        } else {
            AppContext.canvas.drawFrame(g, 5, y + 130, AppContext.screenWidth - 10, AppContext.fontHeight + 6, 0);
            g.setColor(0xd85f7e);
            g.fillRect(10, y + 133, AppContext.screenWidth - 20, AppContext.fontHeight);
            g.setColor(0xffffff);
            g.drawString("按5键继续", AppContext.screenWidth / 2, (y + 133), Graphics.TOP | Graphics.HCENTER);

            buttonCode = AppContext.getProperty("button");
            if (buttonCode == null || "".equals(buttonCode)) {
                buttonCode = "15";
            }
            // The sprite is built on the first stopped paint and drawn from the next paint on.
            // buttonCode is reread every frame, but only its first value reaches the factory.
            if (buttonSprite == null) {
                buttonSprite = ButtonFactory.create(buttonCode);
            } else {
                buttonSprite.draw(g, AppContext.screenWidth - 33, (y + 133 + 20), 0, AppContext.frame);
            }

        }
    }
}
