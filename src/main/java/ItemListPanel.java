import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemListPanel implements MenuScreen {
    public Vector items;
    public int top;
    public int bottom;
    public int offsetY;
    public int totalHeight;
    public int firstVisible;
    public int lastVisible;
    public int selected;
    public int width;
    public int headerCount;
    public String[] softKeys;
    public String command = null;
    public char group;
    public int left;
    public int state;
    public byte mode;
    public MenuItem title;
    public char titleAlign;
    public int titleHeight;
    public boolean titleShifted;
    public String background;
    public int points;
    public String pointsLabel = null;
    public int visibleCount;
    public int upArrowY;
    public int downArrowY;
    public int listTop;

    public ItemListPanel() {
        this.title = null;
        this.titleAlign = 'm';
        this.titleShifted = false;
        this.width = AppContext.screenWidth - 20;
        this.background = null;
        this.items = new Vector();
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        if (this.background != null) {
            AppContext.canvas.drawImage(graphics, this.background, 0, 0, AppContext.screenWidth, AppContext.screenHeight);
        }
        if (this.title != null && !this.titleShifted) {
            this.top += this.titleHeight;
            this.titleShifted = true;
        }
        if (this.title != null) {
            this.title.state = 0;
            graphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            int boxWidth = this.width;
            int boxX = this.left;
            int textX = this.left;
            switch (this.titleAlign) {
                case 'c':
                    boxX = this.left;
                    boxWidth = this.width;
                    textX = this.left + (this.width - this.title.width) / 2;
                    break;
                case 'l':
                    boxX = this.left;
                    boxWidth = this.title.width;
                    textX = this.left;
                    break;
                case 'r':
                    boxX = this.left + (this.width - this.title.width);
                    boxWidth = this.title.width;
                    textX = this.left + (this.width - this.title.width);
                    break;
                default:
                    break;
            }
            if (this.state != -1 && this.state != -3) {
                AppContext.canvas.drawFrame(graphics, boxX - 5, this.top - this.titleHeight - 4, boxWidth + 10, this.titleHeight, 1);
            }
            if (this.title.width > this.width) {
                this.title.maxWidth = this.width;
                this.title.draw(graphics, 0xffffff, this.left, this.top - this.titleHeight, true);
            } else {
                this.title.maxWidth = boxWidth;
                this.title.draw(graphics, 0xffffff, textX, this.top - this.titleHeight, false);
            }
        }
        if (this.state == 100) {
            graphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            graphics.setColor(0x584d1f);
            graphics.fillRect(this.left - 5, this.top - 2, this.width + 10, (this.bottom - this.top) + 2);
            graphics.setColor(0xfefa99);
            graphics.drawRect(this.left - 5, this.top - 2, this.width + 10, (this.bottom - this.top) + 2);
        } else if (this.state == -3) {
            AppContext.canvas.drawImage(graphics, "tou5", this.left, this.top - 2, this.width, (this.bottom - this.top) + 2);
        } else if (this.state != -1) {
            AppContext.canvas.drawFrame(graphics, this.left - 5, this.top - 2, this.width + 10, (this.bottom - this.top) + 4, 0);
        }
        this.offsetY = 0;
        graphics.setClip(this.left, this.top, this.width, this.bottom - this.top);
        this.visibleCount = 0;
        // Header text lines are always drawn in full
        int index;
        for (index = 0; index < this.headerCount; index++) {
            MenuItem line = (MenuItem) this.items.elementAt(index);
            line.maxWidth = this.width;
            line.draw(graphics, 0, this.left, this.top + this.offsetY, true);
            this.offsetY += line.height;
        }
        int headerHeight = this.offsetY;
        if (index < this.firstVisible) {
            index = this.firstVisible;
        }
        this.listTop = this.top + this.offsetY;
        while (this.offsetY < this.bottom - this.top) {
            if (index >= this.items.size()) {
                break;
            }
            MenuItem entry = (MenuItem) this.items.elementAt(index);
            entry.maxWidth = this.width;
            if ((this.top + this.offsetY) + entry.height > this.bottom) {
                break;
            }
            this.visibleCount++;
            graphics.setClip(this.left, this.top, this.width, this.bottom - this.top);
            MenuItem option = (MenuItem) this.items.elementAt(index);
            if (index == this.selected + this.headerCount) {
                graphics.setColor(0xa89168);
                graphics.fillRoundRect(this.left, this.top + this.offsetY, this.width, option.height, 5, 5);
                MenuPanel description = option.description;
                if (description != null) {
                    description.topY = (AppContext.screenHeight - 28) - description.totalHeight;
                    description.bottomY = AppContext.screenHeight - 28;
                    description.paint(graphics);
                }
                option.highlighted = true;
            }
            option.maxWidth = ((this.width * 3) / 4) - 12;
            int rowY = this.top + this.offsetY;
            option.draw(graphics, 0, this.left, this.top + this.offsetY, index == this.selected + this.headerCount);
            option.highlighted = false;
            this.offsetY += option.height;
            graphics.setColor(0);
            graphics.drawString(option.text, ((this.width * 3) / 4) + 1, rowY + option.height / 2 - AppContext.fontHeight / 2 + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(option.text, (this.width * 3) / 4, rowY + option.height / 2 - AppContext.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.width, AppContext.screenHeight);
            if (option.adjustable) {
                if (option.count > 0) {
                    AppContext.canvas.drawIcon(graphics, ((this.width * 3) / 4) + 15, rowY + option.height / 2 - 9, 43, false);
                }
                if (this.points > 0) {
                    AppContext.canvas.drawIcon(graphics, ((this.width * 3) / 4) + 30, rowY + option.height / 2 - 9, 44, false);
                }
            }
            this.lastVisible = index;
            index++;
        }
        if (this.pointsLabel == null) {
            this.pointsLabel = "点数: ";
        }
        graphics.setColor(0);
        graphics.drawString(this.pointsLabel + this.points, (AppContext.screenWidth / 2) + 1, AppContext.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString(this.pointsLabel + this.points, AppContext.screenWidth / 2, AppContext.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        this.upArrowY = -1000;
        this.downArrowY = -1000;
        if (this.totalHeight > this.bottom - this.top) {
            // Scroll arrows bob with the frame counter
            int bounce = AppContext.frame % 4;
            if (this.firstVisible > this.headerCount) {
                this.upArrowY = ((this.top + headerHeight) - bounce) + 3;
                AppContext.canvas.drawArrow(graphics, this.width, this.upArrowY, 2);
            }
            if (this.lastVisible < this.items.size() - 1) {
                this.downArrowY = (this.bottom - 12) + bounce;
                AppContext.canvas.drawArrow(graphics, this.width, this.downArrowY, 3);
            }
        }
        AppContext.canvas.drawSoftKeys(graphics, this.softKeys[1], this.softKeys[3], this.mode == 2);
        MenuItem.wrapping = false;
        MenuItem.inTag = false;
    }

    public final int handleKey(int keyCode) {
        int action = AppContext.mapKey(keyCode);
        if (keyCode == -7) {
            if (this.group > '\0') {
                AppContext.applyGroup(this.command, this.group);
            }
            AppContext.send("cl");
            AppContext.screenManager.screens.removeElement(this);
            AppContext.screenManager.waitingInput = false;
        } else if (keyCode == -6) {
            // Confirm: send the command followed by every option's count
            String message = this.command + " ";
            for (int index = this.headerCount; index < this.items.size(); index++) {
                MenuItem option = (MenuItem) this.items.elementAt(index);
                message = message + option.count + ",";
            }
            AppContext.send(message);
            AppContext.screenManager.screens.removeElement(this);
            AppContext.screenManager.waitingInput = false;
        } else {
            handleAction(action, (MenuItem) this.items.elementAt(this.selected + this.headerCount));
        }
        return -1000;
    }

    public final int[] handlePointer(int[] point) {
        if (point != null) {
            if (AppContext.isLeftSoftKey(point)) {
                AppContext.pointerPos = null;
                handleKey(-6);
                return null;
            }
            if (AppContext.isRightSoftKey(point)) {
                AppContext.pointerPos = null;
                handleKey(-7);
                return null;
            }
            int rowOffset = 0;
            for (int index = this.firstVisible; index < this.firstVisible + this.visibleCount; index++) {
                MenuItem option = (MenuItem) this.items.elementAt(index);
                if (AppContext.hitTest(point, 0, this.listTop + rowOffset, AppContext.screenWidth, option.height)) {
                    if (this.selected != index - this.headerCount) {
                        this.selected = index - this.headerCount;
                        return null;
                    }
                    if (AppContext.hitTest(AppContext.pressPoint, ((this.width * 3) / 4) + 15, this.listTop + rowOffset, 15, 15)) {
                        handleKey(Canvas.KEY_NUM4);
                    } else if (AppContext.hitTest(AppContext.pressPoint, ((this.width * 3) / 4) + 30, this.listTop + rowOffset, 15, 15)) {
                        handleKey(Canvas.KEY_NUM6);
                    }
                    return point;
                }
                rowOffset += option.height;
            }
        } else if (AppContext.pointerPos != null) {
            int rowOffset = 0;
            for (int index = this.firstVisible; index < this.items.size(); index++) {
                MenuItem option = (MenuItem) this.items.elementAt(index);
                if (this.selected == index - this.headerCount) {
                    if (AppContext.hitTest(AppContext.pointerPos, ((this.width * 3) / 4) + 15, this.listTop + rowOffset, 15, 15)) {
                        handleKey(Canvas.KEY_NUM4);
                    }
                    if (AppContext.hitTest(AppContext.pointerPos, ((this.width * 3) / 4) + 30, this.listTop + rowOffset, 15, 15)) {
                        handleKey(Canvas.KEY_NUM6);
                    }
                }
                rowOffset += option.height;
            }
            return null;
        }
        return point;
    }

    private void handleAction(int action, MenuItem menuItem) {
        if (action == Canvas.UP) {
            if (this.selected > 0) {
                this.selected--;
            } else {
                this.selected = this.items.size() - this.headerCount;
                this.selected--;
            }
        } else if (action == Canvas.DOWN) {
            if (this.selected < (this.items.size() - this.headerCount) - 1) {
                this.selected++;
            } else {
                this.selected = 0;
            }
        } else if (action == Canvas.LEFT || AppContext.leftPressed) {
            if (menuItem.adjustable && menuItem.count > 0) {
                menuItem.count--;
                this.points++;
                menuItem.text = String.valueOf(Integer.parseInt(menuItem.text) - 1);
            }
        } else if ((action == Canvas.RIGHT || AppContext.rightPressed) && menuItem.adjustable && this.points > 0) {
            menuItem.count++;
            this.points--;
            menuItem.text = String.valueOf(Integer.parseInt(menuItem.text) + 1);
        }
        // Keep the selected row inside the visible window
        while (this.firstVisible > this.selected + this.headerCount) {
            this.firstVisible--;
        }
        int step = 0;
        while (this.lastVisible + step < this.selected + this.headerCount) {
            this.firstVisible++;
            step++;
        }
    }

    public final byte handleMessages(Vector messages) {
        return 0;
    }

    private int addTextLines(String text, char colour, int width) {
        MenuItem.wrapping = false;
        MenuItem.inTag = false;
        int pos = 0;
        int height = 0;
        char baseColour = colour;
        MenuItem.boldFlag = false;
        MenuItem.formatFlag = false;
        while (pos < text.length()) {
            MenuItem line = new MenuItem();
            pos = line.layout(text, pos, width, colour, baseColour);
            colour = MenuItem.currentColor;
            height += line.height;
            this.totalHeight += line.height;
            this.items.addElement(line);
        }
        return height;
    }

    public final void load(String text) {
        int headerEnd = TextUtil.headerEnd(text);
        // Header attributes look like "(key:value)"
        for (int i = 5; i > 0 && i < headerEnd; i = text.indexOf(")", i) + 1) {
            if (!text.startsWith("(c:", i)) {
                if (text.startsWith("(x:", i)) {
                    this.command = text.substring(i + 3, text.indexOf(')', i));
                } else if (text.startsWith("(b:", i)) {
                    this.pointsLabel = text.substring(i + 3, text.indexOf(')', i));
                } else if (text.startsWith("(g:", i)) {
                    this.group = text.charAt(i + 3);
                } else if (text.startsWith("(t:", i)) {
                    this.titleAlign = text.charAt(i + 3);
                } else if (text.startsWith("(p:", i)) {
                    this.points = Integer.parseInt(text.substring(i + 3, text.indexOf(')', i)));
                } else if (text.startsWith("(tou:", i)) {
                    this.background = text.substring(i + 5, text.indexOf(")", i));
                    if ("3".equals(this.background) || "5".equals(this.background) || "7".equals(this.background)) {
                        this.background = "tou" + this.background;
                    } else {
                        this.background = null;
                    }
                }
            }
        }
        if (this.group == '\0') {
            AppContext.groupItems.removeAllElements();
        } else if (this.group == 'X') {
            this.group = '\u0000';
        } else {
            AppContext.registerGroup(text, this.group);
        }
        this.left = 10;
        this.width = AppContext.screenWidth - (this.left * 2);
        int titleEnd = text.indexOf(29, headerEnd);
        if (titleEnd > -1) {
            this.title = new MenuItem();
            this.title.layout(text.substring(headerEnd + 1, titleEnd), 0, 10000, '0', '0');
            this.titleHeight = this.title.height + 5;
            this.totalHeight += this.titleHeight;
            headerEnd = titleEnd;
        } else {
            this.mode = 1;
        }
        int textEnd = text.indexOf("\u001e");
        if (textEnd >= 0) {
            String body = text.substring(headerEnd + 1, textEnd);
            this.totalHeight += addTextLines(body, '0', this.width);
        } else {
            textEnd = headerEnd;
        }
        AppContext.canvas.tokenize(text, textEnd + 2, "|[");
        this.headerCount = this.items.size();
        this.firstVisible = this.headerCount;
        String token;
        while ((token = AppContext.canvas.nextToken()) != null) {
            MenuItem menuItem = new MenuItem();
            int close = token.indexOf("]");
            menuItem.text = token.substring(1, close);
            String label = token.substring(close + 1);
            // A trailing \u001f marks an option whose value cannot be changed
            if (label.charAt(label.length() - 1) == '\u001f') {
                label = label.substring(0, label.length() - 1);
                menuItem.adjustable = false;
            } else {
                menuItem.adjustable = true;
            }
            menuItem.count = 0;
            int infoStart = label.indexOf("$");
            if (infoStart != -1) {
                String info = label.substring(infoStart + 1);
                label = label.substring(0, infoStart);
                menuItem.description = new MenuPanel();
                menuItem.description.contentWidth = AppContext.screenWidth - 14;
                menuItem.description.totalHeight += menuItem.description.layoutText(info, '0', menuItem.description.contentWidth);
                menuItem.description.state = 0;
                menuItem.description.left = 7;
            } else {
                menuItem.description = null;
            }
            menuItem.layout(label, 0, 1000, '0', '0');
            if (menuItem.height < 20) {
                menuItem.height = 20;
            }
            this.totalHeight += menuItem.height;
            this.items.addElement(menuItem);
        }
        this.selected = 0;
        this.top = 10;
        this.bottom = this.top + this.totalHeight;
        if (this.bottom < 60) {
            this.bottom = 60;
        }
        if (this.bottom > AppContext.screenHeight - 25) {
            this.bottom = AppContext.screenHeight - 25;
        }
        this.softKeys = TextUtil.splitOptions("[]{ok}确定", "[cl]{del}返回");
    }
}
