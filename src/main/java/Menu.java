import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu implements MenuScreen
{
    public int lastVisible;
    public int pageStep;
    public int totalHeight;
    public int bottomY;
    public int topIndex;
    public int headerCount;
    public int selected;
    public int visibleCount;
    public int titleHeight;
    public Vector items;
    public int width;
    public String leftTarget;
    public String rightTarget;
    public int originX;
    public byte type;
    public String[] softKeys;
    public String[] options;
    public int itemOffset;
    public String prefix;
    public boolean isBranch;
    public char group;
    public boolean hasCommit;
    public int upArrowY;
    public int downArrowY;
    public int contentBottom;
    public Menu childMenu;
    public Menu subMenu;
    public int menuY;
    public int style;
    public boolean hasPortrait;
    public byte softKeyMode;
    public MenuItem titleItem;
    public char align;
    public int itemIndex;
    public String lineText;
    public String background;
    public boolean inlineMode;
    public int splitIndex;
    public boolean isChild;
    public boolean titleShown;

    public Menu(final byte type) {
        this.prefix = "";
        this.splitIndex = -1;
        this.type = type;
        this.align = 'm';
        this.titleShown = false;
        this.width = AppContext.screenWidth - 20;
        this.items = new Vector();
    }
    
    public final void paint(final Graphics g) {
        if (this.type != 50) {
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            if (this.titleItem != null && !this.titleShown) {
                this.menuY += this.titleHeight;
                this.titleShown = true;
            }
            int portraitY;
            if (this.bottomY - this.menuY > 100) {
                portraitY = this.menuY - 74;
            }
            else {
                portraitY = this.bottomY - 176;
            }
            if (portraitY < 0) {
                portraitY = 0;
            }
            if (this.hasPortrait) {
                // day and night variants of the portrait, with an occasional blink frame
                if (AppContext.clock >= 6 && AppContext.clock < 18) {
                    g.drawImage(AppContext.getImage("mm1"), this.originX + this.width - 136, portraitY, Graphics.TOP | Graphics.LEFT);
                    if (AppContext.frame % 50 < 3) {
                        g.drawImage(AppContext.getImage("mmy1"), this.originX + this.width - 136 + 58, portraitY + 42, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else {
                    g.drawImage(AppContext.getImage("mm2"), this.originX + this.width - 136, portraitY, Graphics.TOP | Graphics.LEFT);
                    if (AppContext.frame % 50 < 3) {
                        g.drawImage(AppContext.getImage("mmy2"), this.originX + this.width - 136 + 52, portraitY + 39, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (this.titleItem != null) {
                this.titleItem.state = 0;
                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                int frameWidth = this.width;
                int frameX = this.originX;
                int textX = this.originX;
                switch (this.align) {
                    case 'c': {
                        frameX = this.originX;
                        frameWidth = this.width;
                        textX = this.originX + (this.width - this.titleItem.width) / 2;
                        break;
                    }
                    case 'l': {
                        frameX = this.originX;
                        frameWidth = this.titleItem.width;
                        textX = this.originX;
                        break;
                    }
                    case 'r': {
                        frameX = this.originX + (this.width - this.titleItem.width);
                        frameWidth = this.titleItem.width;
                        textX = this.originX + (this.width - this.titleItem.width);
                        break;
                    }
                }
                if (!this.inlineMode) {
                    if (this.style != -1 && this.style != -3) {
                        AppContext.canvas.drawFrame(g, frameX - 5, this.menuY - this.titleHeight - 4, frameWidth + 10, this.titleHeight, 1);
                    }
                    if (this.titleItem.width > this.width) {
                        this.titleItem.maxWidth = this.width;
                        this.titleItem.draw(g, 0xffffff, this.originX, this.menuY - this.titleHeight, true);
                    }
                    else {
                        this.titleItem.maxWidth = frameWidth;
                        this.titleItem.draw(g, 0xffffff, textX, this.menuY - this.titleHeight, false);
                    }
                }
                else {
                    // tab strip: one tab per key, the selected tab drawn wider and raised
                    int tabX = this.originX - 5;
                    String selectedLabel = null;
                    for (int i = 0; i < AppContext.keys.length; ++i) {
                        if (AppContext.keys[i].equals(MenuState.selectedKey)) {
                            if (i < 5) {
                                selectedLabel = AppContext.labels[i].substring(AppContext.labels[i].indexOf("-") + 1);
                            }
                            else {
                                selectedLabel = AppContext.labels[i];
                            }
                        }
                    }
                    final int selectedWidth = AppContext.font.stringWidth(selectedLabel);
                    int tabWidth;
                    int extraWidth;
                    if (selectedWidth > (this.width + 10) / 6) {
                        tabWidth = (this.width + 10 - selectedWidth) / 6;
                        extraWidth = this.width + 9 - tabWidth * 6;
                    }
                    else {
                        tabWidth = (this.width + 10) / 7;
                        extraWidth = this.width + 9 - tabWidth * 6;
                    }
                    final int tabHeight = AppContext.fontHeight + 4;
                    int selectedX = 0;
                    String selectedTitle = null;
                    for (int j = 0; j < AppContext.keys.length; ++j) {
                        String label;
                        if (j < 5) {
                            label = AppContext.labels[j].substring(AppContext.labels[j].indexOf("-") + 1);
                        }
                        else {
                            label = AppContext.labels[j];
                        }
                        if (AppContext.keys[j].equals(MenuState.selectedKey)) {
                            selectedTitle = AppContext.labels[j];
                            selectedX = tabX;
                            tabX += tabWidth + extraWidth;
                        }
                        else {
                            final int labelWidth = AppContext.font.stringWidth(label);
                            AppContext.canvas.drawFrame(g, tabX, this.menuY - tabHeight, tabWidth + 1, tabHeight, 2);
                            g.setColor(0xffffff);
                            g.setClip(tabX, this.menuY - tabHeight, tabWidth, tabHeight);
                            g.drawString(label, tabX + (tabWidth - labelWidth) / 2, this.menuY - tabHeight + 2, Graphics.TOP | Graphics.LEFT);
                            tabX += tabWidth;
                        }
                    }
                    final int titleWidth = AppContext.font.stringWidth(selectedTitle);
                    AppContext.canvas.drawFrame(g, selectedX, this.menuY - tabHeight - 5, tabWidth + extraWidth + 1, tabHeight + 5, 2);
                    g.setColor(0xffffff);
                    g.setClip(selectedX, this.menuY - tabHeight - 5, tabWidth + extraWidth, tabHeight + 5);
                    g.drawString(selectedTitle, selectedX + (tabWidth + extraWidth - titleWidth) / 2 + 2, this.menuY - tabHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (this.style == 100) {
                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                g.setColor(0x584d1f);
                g.fillRect(this.originX - 5, this.menuY - 2, this.width + 10, this.bottomY - this.menuY + 2);
                g.setColor(0xfefa99);
                g.drawRect(this.originX - 5, this.menuY - 2, this.width + 10, this.bottomY - this.menuY + 2);
            }
            else if (this.style == -3) {
                AppContext.canvas.drawImage(g, "tou5", this.originX, this.menuY - 2, this.width, this.bottomY - this.menuY + 2);
            }
            else if (this.style != -1) {
                if (this.type == 31 || this.inlineMode) {
                    AppContext.canvas.drawFrame(g, this.originX - 5, this.menuY - 2, this.width + 10, this.bottomY - this.menuY + 4, 1);
                }
                else {
                    AppContext.canvas.drawFrame(g, this.originX - 5, this.menuY - 2, this.width + 10, this.bottomY - this.menuY + 4, 0);
                }
            }
        }
        this.itemOffset = 0;
        this.contentBottom = -1000;
        int headerIndex;
        for (headerIndex = 0; headerIndex < this.headerCount; ++headerIndex) {
            final MenuItem menuItem = (MenuItem)this.items.elementAt(headerIndex);
            g.setClip(this.originX, this.menuY, this.width, this.bottomY - this.menuY);
            menuItem.draw(g, 0xffffff, this.originX, this.menuY + this.itemOffset, menuItem.width > menuItem.maxWidth);
            this.itemOffset += menuItem.height;
        }
        this.contentBottom = this.menuY + this.itemOffset;
        int index;
        if (headerIndex < this.topIndex) {
            index = this.topIndex;
        }
        else {
            index = headerIndex;
        }
        this.visibleCount = 0;
        boolean reachedEnd = false;
        if (this.type == 50) {
            g.setClip(this.originX, this.menuY, this.width, this.totalHeight);
        }
        while (this.itemOffset <= this.bottomY - this.menuY) {
            if (index == this.items.size()) {
                reachedEnd = true;
                break;
            }
            ++this.visibleCount;
            final MenuItem item = (MenuItem)this.items.elementAt(index);
            if (this.menuY + this.itemOffset + item.height > this.bottomY) {
                break;
            }
            g.setClip(this.originX, this.menuY, this.width, this.bottomY - this.menuY);
            if (index == this.selected + this.headerCount && (this.type == 3 || this.type == 31 || this.type == 8 || this.type == 50)) {
                g.setColor(0xa89168);
                g.fillRoundRect(this.originX, this.menuY + this.itemOffset + 1, this.width, item.height - 2, 5, 5);
                item.highlighted = true;
            }
            item.maxWidth = this.width;
            if (item.indented) {
                item.draw(g, 0, this.originX + 10, this.menuY + this.itemOffset, index == this.selected + this.headerCount && (this.type == 3 || this.type == 8 || this.type == 50) && item.width > item.maxWidth - 10);
            }
            else {
                item.draw(g, 0, this.originX, this.menuY + this.itemOffset, index == this.selected + this.headerCount && (this.type == 3 || this.type == 8 || this.type == 50) && item.width > item.maxWidth);
            }
            item.highlighted = false;
            this.itemOffset += item.height;
            this.lastVisible = index;
            ++index;
        }
        if (this.type == 50) {
            return;
        }
        if (!reachedEnd) {
            --this.visibleCount;
        }
        this.downArrowY = -1000;
        this.upArrowY = -1000;
        if (this.totalHeight > this.bottomY - this.menuY && this.type != 6) {
            final int bounce = AppContext.frame % 4;
            if (this.topIndex > this.headerCount) {
                this.upArrowY = this.menuY - bounce + 3;
                AppContext.canvas.drawArrow(g, this.width, this.upArrowY, 2);
            }
            if (this.lastVisible < this.items.size() - 1) {
                this.downArrowY = this.bottomY - 12 + bounce;
                AppContext.canvas.drawArrow(g, this.width, this.downArrowY, 3);
            }
        }
        if (this.softKeys != null) {
            AppContext.canvas.drawSoftKeys(g, this.softKeys[1], this.softKeys[3], this.softKeyMode == 2);
        }
        if (this.subMenu != null) {
            this.subMenu.paint(g);
        }
        MenuItem.wrapping = false;
        MenuItem.inTag = false;
    }
    
    public final int handleKey(final int key) {
        if (this.type != 8) {
            AppContext.keyLatch = false;
            AppContext.pointerLatch = false;
        }
        final int action = AppContext.mapKey(key);
        if (this.subMenu != null) {
            if (key == -7) {
                this.subMenu = null;
            }
            else if (key == -6 || action == Canvas.FIRE) {
                String text = this.prefix;
                if (this.type == 3) {
                    text += ((MenuItem)this.items.elementAt(this.selected + this.headerCount)).text;
                }
                final MenuItem menuItem = (MenuItem)this.subMenu.items.elementAt(this.subMenu.selected + this.subMenu.headerCount);
                menuItem.text = AppContext.expand(menuItem.text);
                AppContext.runCommand(text + menuItem.text);
                this.subMenu = null;
                AppContext.screenManager.waitingInput = false;
                AppContext.screenManager.screens.removeElement(this);
            }
            else {
                this.moveCursor(this.subMenu, action);
            }
        }
        else if (this.type == 3 || this.type == 31) {
            if (key == -7) {
                if (this.hasCommit || (this.isBranch && (!this.isBranch || this.group <= 'a'))) {
                    AppContext.screenManager.screens.removeElement(this);
                }
                else {
                    AppContext.applyGroup(this.prefix, this.group);
                    AppContext.screenManager.screens.removeElement(this);
                }
            }
            else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                // digit keys pick an entry directly; '0' is the tenth entry
                int index = key - Canvas.KEY_NUM1;
                if (this.itemIndex == 11 && key == Canvas.KEY_NUM0) {
                    index = 9;
                }
                if (this.splitIndex > -1 && index > this.splitIndex) {
                    index += this.childMenu.items.size();
                }
                this.selectItem(index);
            }
            else if (key == -6 || action == Canvas.FIRE) {
                if (this.hasCommit) {
                    OptionScreen.cursor = 0;
                    AppContext.timer = 60;
                }
                this.selectItem(this.selected);
            }
            else {
                this.moveCursor(this, action);
            }
        }
        return -1000;
    }
    
    public final int[] handlePointer(final int[] point) {
        if (point != null) {
            if (this.inlineMode) {
                final int tabWidth = (this.width + 10 - 26 + 5) / 6;
                final int tabHeight = AppContext.fontHeight + 4;
                int tabX = this.originX - 5;
                for (int i = 0; i < AppContext.keys.length; ++i) {
                    if (AppContext.keys[i].equals(MenuState.selectedKey)) {
                        tabX += tabWidth + 26 - 1;
                    }
                    else if (AppContext.hitTest(point, tabX, this.menuY - tabHeight, tabWidth, tabHeight)) {
                        AppContext.screenManager.screens.removeElement(this);
                        AppContext.runCommand("\u001c" + AppContext.keys[i]);
                        MenuState.selectedKey = AppContext.keys[i];
                        return null;
                    }
                    else {
                        tabX += tabWidth - 1;
                    }
                }
            }
            if (AppContext.isLeftSoftKey(point) && this.type != 5) {
                AppContext.pointerPos = null;
                this.handleKey(-6);
                return null;
            }
            if (AppContext.isRightSoftKey(point) && this.type != 5) {
                AppContext.pointerPos = null;
                this.handleKey(-7);
                return null;
            }
            if (this.upArrowY >= 0 && AppContext.hitTest(point, AppContext.screenWidth - 40, this.upArrowY - 10, 40, 28)) {
                this.handleKey(AppContext.canvas.getKeyCode(Canvas.LEFT));
                AppContext.pointerPos = null;
                return null;
            }
            if (this.downArrowY >= 0 && AppContext.hitTest(point, AppContext.screenWidth - 40, this.downArrowY - 10, 40, 38)) {
                this.handleKey(AppContext.canvas.getKeyCode(Canvas.RIGHT));
                AppContext.pointerPos = null;
                return null;
            }
            if (this.type != 3 && this.type != 31 && this.type != 8 || this.contentBottom < 0 || this.subMenu != null) {
                if (this.subMenu != null) {
                    int rowY = 0;
                    for (int j = 0; j < this.subMenu.items.size(); ++j) {
                        final MenuItem menuItem = (MenuItem)this.subMenu.items.elementAt(j);
                        if (AppContext.hitTest(point, 0, this.subMenu.contentBottom + rowY, this.subMenu.width, menuItem.height)) {
                            if (this.subMenu.selected != j) {
                                this.subMenu.selected = j;
                            }
                            else {
                                this.handleKey(-6);
                            }
                            return null;
                        }
                        rowY += menuItem.height;
                    }
                }
            }
            else {
                int rowY = 0;
                int rowBase;
                if (this.headerCount == this.topIndex) {
                    rowBase = this.headerCount;
                }
                else {
                    rowBase = this.headerCount * 2 - this.topIndex;
                }
                for (int index = this.headerCount; index < this.headerCount + this.visibleCount; ++index) {
                    final MenuItem item = (MenuItem)this.items.elementAt(index);
                    if (AppContext.hitTest(point, 0, this.contentBottom + rowY, AppContext.screenWidth, item.height)) {
                        // first tap selects, a second tap on the selected entry confirms
                        if (this.selected != index - rowBase) {
                            this.selected = index - rowBase;
                            return null;
                        }
                        if (this.type != 8) {
                            this.handleKey(-6);
                            return null;
                        }
                        if (AppContext.hitTest(AppContext.pressPoint, this.width * 3 / 4 + 15, this.contentBottom + rowY, 15, 15)) {
                            this.handleKey(Canvas.KEY_NUM4);
                        }
                        else if (AppContext.hitTest(AppContext.pressPoint, this.width * 3 / 4 + 30, this.contentBottom + rowY, 15, 15)) {
                            this.handleKey(Canvas.KEY_NUM6);
                        }
                        return point;
                    }
                    rowY += item.height;
                }
            }
            if (AppContext.handleCommonPointer(this)) {
                return null;
            }
            return null;
        }
        if (AppContext.pointerPos != null) {
            if (this.type != 3 && this.type != 31 || this.contentBottom < 0 || this.subMenu != null) {
                if (this.subMenu != null) {
                    int rowY = 0;
                    for (int index = 0; index < this.subMenu.items.size(); ++index) {
                        final MenuItem item = (MenuItem)this.subMenu.items.elementAt(index);
                        if (AppContext.hitTest(AppContext.pointerPos, 0, this.subMenu.contentBottom + rowY, this.subMenu.width, item.height) && AppContext.pressCount > 7) {
                            this.handleKey(-6);
                            AppContext.pointerPos = null;
                            return null;
                        }
                        rowY += item.height;
                    }
                }
                else if (this.type == 8) {
                    int rowY = 0;
                    for (int index = this.headerCount; index < this.items.size(); ++index) {
                        final MenuItem item = (MenuItem)this.items.elementAt(index);
                        if (this.selected == index - this.headerCount) {
                            if (AppContext.hitTest(AppContext.pointerPos, this.width * 3 / 4 + 15, this.contentBottom + rowY, 15, 15)) {
                                this.handleKey(Canvas.KEY_NUM4);
                            }
                            if (AppContext.hitTest(AppContext.pointerPos, this.width * 3 / 4 + 30, this.contentBottom + rowY, 15, 15)) {
                                this.handleKey(Canvas.KEY_NUM6);
                            }
                        }
                        rowY += item.height;
                    }
                }
            }
            else {
                int rowY = 0;
                for (int index = this.headerCount; index < this.items.size(); ++index) {
                    final MenuItem item = (MenuItem)this.items.elementAt(index);
                    if (AppContext.hitTest(AppContext.pointerPos, 0, this.contentBottom + rowY, AppContext.screenWidth, item.height) && AppContext.pressCount > 7) {
                        this.handleKey(-6);
                        AppContext.pointerPos = null;
                        return null;
                    }
                    rowY += item.height;
                }
            }
            return null;
        }
        return point;
    }
    
    public final void moveCursor(final Menu menu, final int action) {
        final int shown = menu.lastVisible - menu.topIndex + 1;
        if (menu.pageStep < shown) {
            menu.pageStep = shown;
        }
        if (action == Canvas.UP) {
            if (menu.selected > 0) {
                --menu.selected;
            }
            else {
                menu.selected = menu.items.size() - menu.headerCount - 1;
            }
        }
        else if (action == Canvas.DOWN) {
            if (menu.selected < menu.items.size() - menu.headerCount - 1) {
                ++menu.selected;
            }
            else {
                menu.selected = 0;
            }
        }
        else if (action == Canvas.LEFT) {
            if (menu.topIndex > menu.headerCount) {
                menu.topIndex -= menu.pageStep;
                menu.lastVisible -= menu.pageStep;
                menu.selected -= menu.pageStep;
                if (menu.topIndex < menu.headerCount) {
                    menu.topIndex = menu.headerCount;
                }
                if (menu.selected < 0) {
                    menu.selected = 0;
                }
            }
            else if (this.leftTarget != null) {
                // paging past the first page jumps to the linked menu
                MenuState.selectedKey = this.leftTarget.substring(1);
                AppContext.runCommand(this.leftTarget);
                this.leftTarget = null;
                AppContext.screenManager.screens.removeElement(this);
            }
        }
        else if (action == Canvas.RIGHT) {
            if (menu.lastVisible < menu.items.size() - 1) {
                menu.topIndex += menu.pageStep;
                menu.lastVisible += menu.pageStep;
                menu.selected += menu.pageStep;
                final int topRoom;
                if ((topRoom = menu.items.size() - 1 - menu.topIndex) < 0) {
                    menu.topIndex += topRoom;
                }
                final int selectedRoom;
                if ((selectedRoom = menu.items.size() - 1 - menu.headerCount - menu.selected) < 0) {
                    menu.selected += selectedRoom;
                }
            }
            else if (this.rightTarget != null) {
                // paging past the last page jumps to the linked menu
                MenuState.selectedKey = this.rightTarget.substring(1);
                AppContext.runCommand(this.rightTarget);
                this.rightTarget = null;
                AppContext.screenManager.screens.removeElement(this);
            }
        }
        while (menu.topIndex > menu.selected + menu.headerCount) {
            --menu.topIndex;
        }
        for (int step = 0; menu.lastVisible + step < menu.selected + menu.headerCount; ++step) {
            ++menu.topIndex;
        }
    }
    
    private void selectItem(int selected) {
        if (selected < 0 || selected + this.headerCount >= this.items.size()) {
            return;
        }
        this.selected = selected;
        final MenuItem menuItem = (MenuItem)this.items.elementAt(this.selected + this.headerCount);
        menuItem.text = AppContext.expand(menuItem.text);
        final int marker = menuItem.code.indexOf(24);
        if (marker > 0) {
            if (this.options == null) {
                this.buildMenuTag(menuItem, marker);
                AppContext.screenManager.screens.removeElement(this);
                return;
            }
            final StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
            if (menuItem.code.charAt(marker + 1) == 'z') {
                for (int i = 0; i < this.options.length; ++i) {
                    sb.append('|');
                    sb.append(this.options[i]);
                }
            }
            else {
                // each following character is an option index: '0'-'9', then 'a' onwards from 10
                for (int j = marker + 1; j < menuItem.code.length(); ++j) {
                    char c = menuItem.code.charAt(j);
                    if (c >= 'a') {
                        c = (char)(c - 'a' + 10);
                    }
                    else {
                        c -= '0';
                    }
                    if (c < 0 || c >= 36) {
                        continue;
                    }
                    sb.append('|');
                    sb.append(this.options[c]);
                }
            }
            this.subMenu = AppContext.screenManager.createMenu(sb.toString(), false);
        }
        else if (this.isBranch) {
            if (menuItem.text.charAt(0) == '1') {
                AppContext.pendingArg = menuItem.text.substring(1);
                int valueIndex;
                final String values;
                if (menuItem.indented) {
                    valueIndex = selected + this.headerCount - this.splitIndex - 1;
                    values = this.childMenu.lineText;
                }
                else {
                    if (this.splitIndex != -1 && selected + this.headerCount > this.splitIndex) {
                        valueIndex = selected + this.headerCount - this.childMenu.items.size();
                    }
                    else {
                        valueIndex = selected + this.headerCount;
                    }
                    values = this.lineText;
                }
                OptionScreen.selectedValue = AppContext.split(values, ",")[valueIndex];
                if (OptionScreen.selectedValue.length() != 1 || OptionScreen.selectedValue.charAt(0) != '0') {
                    OptionScreen.optionLabel = menuItem.code.substring(menuItem.code.indexOf(".") + 1).trim();
                    OptionScreen.selectValue(OptionScreen.selectedValue);
                    AppContext.screenManager.screens.removeElement(this);
                    return;
                }
                AppContext.lastPrefix = this.prefix;
                AppContext.delay = 200;
                AppContext.runAction();
                AppContext.screenManager.screens.removeElement(this);
            }
            else if (menuItem.text.charAt(0) == '\u001c' || menuItem.text.charAt(0) == '\u001b') {
                this.childMenu = new Menu((byte)50);
                final String text = AppContext.resolveMenu(menuItem.text.substring(1));
                if (text == null) {
                    AppContext.runCommand(menuItem.text);
                    AppContext.screenManager.screens.removeElement(this);
                    return;
                }
                // collapse the branch that is currently expanded
                if (this.splitIndex != -1) {
                    for (int i = this.splitIndex + 1; i < this.items.size(); ++i) {
                        final MenuItem item = (MenuItem)this.items.elementAt(i);
                        if (!item.indented) {
                            break;
                        }
                        this.items.removeElement(item);
                        --i;
                        if (selected > this.splitIndex) {
                            --selected;
                        }
                    }
                }
                this.childMenu.isChild = true;
                this.childMenu.parseMarkup(text, false);
                this.childMenu.originX += 5;
                this.childMenu.width -= 5;
                this.bottomY += this.childMenu.totalHeight;
                if (this.bottomY > AppContext.screenHeight - AppContext.fontHeight - 9) {
                    this.bottomY = AppContext.screenHeight - AppContext.fontHeight - 9;
                }
                if (selected < this.topIndex) {
                    this.topIndex = selected;
                }
                if (this.splitIndex == selected) {
                    this.splitIndex = -1;
                    return;
                }
                // expand the chosen branch inline below its entry
                for (int i = 0; i < this.childMenu.items.size(); ++i) {
                    final MenuItem item = (MenuItem)this.childMenu.items.elementAt(i);
                    item.indented = true;
                    this.items.insertElementAt(item, selected + 1 + i);
                }
                this.selected = selected;
                this.splitIndex = selected;
            }
        }
        else {
            final String command = this.prefix + menuItem.text;
            if (command.length() > 0) {
                AppContext.runCommand(command);
            }
            AppContext.screenManager.screens.removeElement(this);
        }
    }
    
    private void buildMenuTag(final MenuItem menuItem, final int marker) {
        if (menuItem.code.charAt(marker + 1) == 's') {
            String line = "<r>select" + menuItem.code.charAt(marker + 2) + " ";
            if (this.prefix != null) {
                line += this.prefix;
            }
            AppContext.messages.addElement(line + menuItem.text);
            return;
        }
        final StringBuffer sb = new StringBuffer("<menu");
        if (this.group >= 'a') {
            sb.append("(g:");
            sb.append((char)(this.group + 1));
            sb.append(")");
        }
        if (this.background != null) {
            sb.append("(tou:");
            sb.append(this.background.substring(3));
            sb.append(")");
        }
        sb.append(">");
        sb.append(menuItem.code.substring(menuItem.code.indexOf(".") + 1, marker));
        int end = menuItem.code.indexOf(";", marker + 1);
        if (end < 0) {
            end = menuItem.code.length();
        }
        // letters 'a'..'r' refer to shared shortcut entries
        for (int i = marker + 1; i < end; ++i) {
            final char letter = menuItem.code.charAt(i);
            if (letter < 'a' || letter > 'r') {
                continue;
            }
            String label = AppContext.shortcutFor(String.valueOf(letter));
            if (label == null || label.equals("")) {
                label = AppContext.shortcuts[letter - 'a'];
            }
            if (label == null) {
                return;
            }
            sb.append("|[");
            if (this.prefix != null) {
                sb.append(this.prefix);
            }
            sb.append(menuItem.text);
            sb.append(" ");
            sb.append(letter);
            sb.append("]");
            sb.append(label);
        }
        AppContext.canvas.tokenize(menuItem.code, end + 1, ";[");
        String token;
        while ((token = AppContext.canvas.nextToken()) != null) {
            final int close = token.indexOf("]");
            sb.append("|[");
            if (this.prefix != null) {
                sb.append(this.prefix);
            }
            sb.append(menuItem.text);
            sb.append(" ");
            sb.append(token.substring(1, close));
            sb.append("]");
            sb.append(token.substring(close + 1));
        }
        AppContext.messages.addElement(sb.toString());
    }
    
    public final byte handleMessages(final Vector messages) {
        return 0;
    }
    
    public final void parseMarkup(final String text, final boolean show) {
        final int headerEnd = TextUtil.headerEnd(text);
        boolean shuffle = false;
        boolean noNumbers = false;
        // parse the "(tag)" options that follow the menu keyword
        for (int pos = 5; pos > 0 && pos < headerEnd; pos = text.indexOf(")", pos) + 1) {
            if (text.startsWith("(c:", pos)) {
                final String spec = text.substring(pos + 3, text.indexOf(')', pos));
                final Vector list = new Vector();
                AppContext.canvas.tokenize(spec, 0, "|[");
                String token;
                while ((token = AppContext.canvas.nextToken()) != null) {
                    list.addElement(token);
                }
                if (list.size() > 0) {
                    this.options = new String[list.size()];
                    list.copyInto(this.options);
                }
            }
            else if (text.startsWith("(x:", pos)) {
                this.prefix = text.substring(pos + 3, text.indexOf(')', pos));
            }
            else if (text.startsWith("(sel:", pos)) {
                this.selected = Integer.parseInt(text.substring(pos + 5, text.indexOf(")", pos)));
            }
            else if (text.startsWith("(g:", pos)) {
                this.group = text.charAt(pos + 3);
            }
            else if (text.startsWith("(s)", pos)) {
                this.type = 31;
                this.width = 0;
                this.originX = 7;
                this.softKeyMode = 1;
                this.style = 0;
            }
            else if (text.startsWith("(b)", pos)) {
                this.isBranch = true;
                this.style = 0;
            }
            else if (text.startsWith("(c)", pos)) {
                this.hasCommit = true;
                this.style = 0;
            }
            else if (text.startsWith("(nonum)", pos)) {
                noNumbers = true;
            }
            else if (text.startsWith("(ran)", pos)) {
                shuffle = true;
            }
            else if (text.startsWith("(bg)", pos)) {
                this.style = -1;
                this.softKeyMode = 0;
            }
            else if (text.startsWith("(mm)", pos)) {
                this.hasPortrait = true;
            }
            else if (text.startsWith("(u)", pos)) {
                this.inlineMode = true;
            }
            else if (text.startsWith("(t:", pos)) {
                this.align = text.charAt(pos + 3);
            }
            else if (text.startsWith("(tou:", pos)) {
                this.background = text.substring(pos + 5, text.indexOf(")", pos));
                if ("3".equals(this.background) || "5".equals(this.background) || "7".equals(this.background)) {
                    this.background = "tou" + this.background;
                }
                else {
                    this.background = null;
                }
            }
            else if (text.startsWith("(l:", pos)) {
                this.leftTarget = text.substring(pos + 3, text.indexOf(')', pos));
            }
            else if (text.startsWith("(r:", pos)) {
                this.rightTarget = text.substring(pos + 3, text.indexOf(')', pos));
            }
            else if (text.startsWith("(line:", pos)) {
                this.lineText = text.substring(pos + 6, text.indexOf(')', pos));
            }
        }
        if (this.group == '\0') {
            if (show) {
                AppContext.groupItems.removeAllElements();
            }
        }
        else if (this.group == 'X') {
            this.group = '\0';
        }
        else {
            AppContext.registerGroup(text, this.group);
        }
        final char colour = this.isBranch ? '9' : '0';
        this.originX = 10;
        int start = headerEnd + 1;
        // text before the first entry is shown as a header above the list
        if (!text.startsWith("|[", headerEnd + 1)) {
            start = text.indexOf("|[", start);
            this.width = AppContext.screenWidth - this.originX * 2;
            int titleEnd = text.indexOf(29);
            if (titleEnd == -1) {
                titleEnd = start;
            }
            this.titleItem = new MenuItem();
            this.titleItem.layout(text.substring(headerEnd + 1, titleEnd), 0, 1000, '0', '0');
            if (this.titleItem.height < 20) {
                this.titleItem.height = 20;
            }
            this.titleHeight = this.titleItem.height + 5;
            this.totalHeight += this.titleHeight;
            if (titleEnd != start) {
                this.totalHeight += this.layoutLines(text.substring(titleEnd + 1, start), colour, this.width);
            }
            this.headerCount = this.items.size();
            this.topIndex = this.headerCount;
        }
        AppContext.canvas.tokenize(text, start + 1, "|[");
        this.itemIndex = 1;
        if (this.type == 50) {
            this.totalHeight = 0;
        }
        String token;
        while ((token = AppContext.canvas.nextToken()) != null) {
            final MenuItem item = new MenuItem();
            final int close = token.indexOf("]");
            item.text = token.substring(1, close);
            String label = token.substring(close + 1);
            if (this.isChild) {
                label = "-." + label;
            }
            else if (!noNumbers && !shuffle) {
                // number the entries; a tenth and last entry is numbered 0
                if (AppContext.canvas.sourceText.indexOf(AppContext.canvas.delimiter, AppContext.canvas.tokenPos - 1) == -1 && this.itemIndex == 10) {
                    label = "0." + label;
                }
                else {
                    label = this.itemIndex + "." + label;
                }
                ++this.itemIndex;
            }
            item.layout(label, 0, 1000, colour, colour);
            if (item.height < 20) {
                item.height = 20;
            }
            this.totalHeight += item.height;
            this.items.addElement(item);
            if (this.width < item.width) {
                this.width = item.width;
            }
        }
        if (this.totalHeight < 80 && this.type != 31) {
            this.totalHeight = 80;
        }
        if (shuffle) {
            // swap a frame-dependent entry into the first position
            final int pick = AppContext.frame % (this.items.size() - this.headerCount) + this.headerCount;
            final Object picked = this.items.elementAt(pick);
            this.items.setElementAt(this.items.elementAt(this.headerCount), pick);
            this.items.setElementAt(picked, this.headerCount);
        }
        if (this.width > AppContext.screenWidth - this.originX * 2) {
            this.width = AppContext.screenWidth - this.originX * 2;
        }
        if (!this.hasPortrait) {
            this.menuY = 10;
            this.bottomY = this.menuY + this.totalHeight;
            if (this.bottomY < 60) {
                this.bottomY = 60;
            }
            if (this.bottomY > AppContext.screenHeight - AppContext.fontHeight - 9) {
                this.bottomY = AppContext.screenHeight - AppContext.fontHeight - 9;
            }
        }
        else {
            this.bottomY = AppContext.screenHeight - 50;
            this.menuY = this.bottomY - this.totalHeight;
            if (this.menuY < 10) {
                this.menuY = 10;
            }
        }
        this.softKeys = TextUtil.splitOptions("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
        if (this.options != null) {
            this.softKeys[1] = "\u64cd\u4f5c";
        }
        if (this.isBranch) {
            this.softKeys = TextUtil.splitOptions("[]{ok}\u786e\u5b9a", "[\u001bback]{del}\u8fd4\u56de");
        }
        if (this.style == 0) {
            this.softKeyMode = 1;
        }
        if (this.type == 31) {
            this.bottomY = AppContext.screenHeight - AppContext.fontHeight - 9;
            this.originX = 8;
            this.menuY = this.bottomY - this.totalHeight;
        }
    }
    
    private int layoutLines(final String text, char colour, final int width) {
        MenuItem.wrapping = false;
        MenuItem.inTag = false;
        int pos = 0;
        int height = 0;
        final char baseColour = colour;
        MenuItem.boldFlag = false;
        MenuItem.formatFlag = false;
        // split the text into as many display lines as needed
        while (pos < text.length()) {
            final MenuItem menuItem = new MenuItem();
            pos = menuItem.layout(text, pos, width, colour, baseColour);
            colour = MenuItem.currentColor;
            height += menuItem.height;
            this.totalHeight += menuItem.height;
            this.items.addElement(menuItem);
        }
        return height;
    }
}
