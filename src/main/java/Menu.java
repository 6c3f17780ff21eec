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
    public int lineHeight;
    public Vector items;
    public int width;
    public String leftLabel;
    public String rightLabel;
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
    public MenuItem preview;
    public char align;
    public int itemIndex;
    public String lineText;
    public String icon;
    public boolean inlineMode;
    public int splitIndex;
    public boolean isChild;
    public boolean scrolled;

    public Menu(final byte type) {
        this.prefix = "";
        this.splitIndex = -1;
        this.type = type;
        this.align = 'm';
        this.scrolled = false;
        this.width = AppContext.screenWidth - 20;
        this.items = new Vector();
    }
    
    public final void paint(final Graphics g) {
        if (this.type != 50) {
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            if (this.preview != null && !this.scrolled) {
                this.menuY += this.lineHeight;
                this.scrolled = true;
            }
            int n;
            if (this.bottomY - this.menuY > 100) {
                n = this.menuY - 74;
            }
            else {
                n = this.bottomY - 176;
            }
            if (n < 0) {
                n = 0;
            }
            if (this.hasPortrait) {
                // day and night variants of the portrait, with an occasional blink frame
                if (AppContext.clock >= 6 && AppContext.clock < 18) {
                    g.drawImage(AppContext.getImage("mm1"), this.originX + this.width - 136, n, Graphics.TOP | Graphics.LEFT);
                    if (AppContext.frame % 50 < 3) {
                        g.drawImage(AppContext.getImage("mmy1"), this.originX + this.width - 136 + 58, n + 42, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else {
                    g.drawImage(AppContext.getImage("mm2"), this.originX + this.width - 136, n, Graphics.TOP | Graphics.LEFT);
                    if (AppContext.frame % 50 < 3) {
                        g.drawImage(AppContext.getImage("mmy2"), this.originX + this.width - 136 + 52, n + 39, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (this.preview != null) {
                this.preview.state = 0;
                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                n = this.width;
                int n2 = this.originX;
                int n3 = this.originX;
                switch (this.align) {
                    case 99: {
                        n2 = this.originX;
                        n = this.width;
                        n3 = this.originX + (this.width - this.preview.width) / 2;
                        break;
                    }
                    case 108: {
                        n2 = this.originX;
                        n = this.preview.width;
                        n3 = this.originX;
                        break;
                    }
                    case 114: {
                        n2 = this.originX + (this.width - this.preview.width);
                        n = this.preview.width;
                        n3 = this.originX + (this.width - this.preview.width);
                        break;
                    }
                }
                if (!this.inlineMode) {
                    if (this.style != -1 && this.style != -3) {
                        AppContext.canvas.drawFrame(g, n2 - 5, this.menuY - this.lineHeight - 4, n + 10, this.lineHeight, 1);
                    }
                    if (this.preview.width > this.width) {
                        this.preview.maxWidth = this.width;
                        this.preview.draw(g, 0xffffff, this.originX, this.menuY - this.lineHeight, true);
                    }
                    else {
                        this.preview.maxWidth = n;
                        this.preview.draw(g, 0xffffff, n3, this.menuY - this.lineHeight, false);
                    }
                }
                else {
                    // tab strip: one tab per key, the selected tab drawn wider and raised
                    int n5 = this.originX - 5;
                    String substring = null;
                    for (int i = 0; i < AppContext.keys.length; ++i) {
                        if (AppContext.keys[i].equals(MenuState.selectedKey)) {
                            if (i < 5) {
                                substring = AppContext.labels[i].substring(AppContext.labels[i].indexOf("-") + 1);
                            }
                            else {
                                substring = AppContext.labels[i];
                            }
                        }
                    }
                    final int n6 = AppContext.font.stringWidth(substring);
                    int n7;
                    int n8;
                    if (n6 > (this.width + 10) / 6) {
                        n7 = (this.width + 10 - n6) / 6;
                        n8 = this.width + 9 - n7 * 6;
                    }
                    else {
                        n7 = (this.width + 10) / 7;
                        n8 = this.width + 9 - n7 * 6;
                    }
                    final int n9 = AppContext.fontHeight + 4;
                    int n10 = 0;
                    String substring3 = null;
                    for (int j = 0; j < AppContext.keys.length; ++j) {
                        String string;
                        if (j < 5) {
                            string = AppContext.labels[j].substring(AppContext.labels[j].indexOf("-") + 1);
                        }
                        else {
                            string = AppContext.labels[j];
                        }
                        if (AppContext.keys[j].equals(MenuState.selectedKey)) {
                            substring3 = AppContext.labels[j];
                            n10 = n5;
                            n5 += n7 + n8;
                        }
                        else {
                            final int stringWidth = AppContext.font.stringWidth(string);
                            AppContext.canvas.drawFrame(g, n5, this.menuY - n9, n7 + 1, n9, 2);
                            g.setColor(0xffffff);
                            g.setClip(n5, this.menuY - n9, n7, n9);
                            g.drawString(string, n5 + (n7 - stringWidth) / 2, this.menuY - n9 + 2, Graphics.TOP | Graphics.LEFT);
                            n5 += n7;
                        }
                    }
                    final int stringWidth2 = AppContext.font.stringWidth(substring3);
                    AppContext.canvas.drawFrame(g, n10, this.menuY - n9 - 5, n7 + n8 + 1, n9 + 5, 2);
                    g.setColor(0xffffff);
                    g.setClip(n10, this.menuY - n9 - 5, n7 + n8, n9 + 5);
                    g.drawString(substring3, n10 + (n7 + n8 - stringWidth2) / 2 + 2, this.menuY - n9, Graphics.TOP | Graphics.LEFT);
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
        int n;
        for (n = 0; n < this.headerCount; ++n) {
            final MenuItem menuItem = (MenuItem)this.items.elementAt(n);
            g.setClip(this.originX, this.menuY, this.width, this.bottomY - this.menuY);
            menuItem.draw(g, 0xffffff, this.originX, this.menuY + this.itemOffset, menuItem.width > menuItem.maxWidth);
            this.itemOffset += menuItem.height;
        }
        this.contentBottom = this.menuY + this.itemOffset;
        int n2;
        if (n < this.topIndex) {
            n2 = this.topIndex;
        }
        else {
            n2 = n;
        }
        this.visibleCount = 0;
        int n3 = 0;
        if (this.type == 50) {
            g.setClip(this.originX, this.menuY, this.width, this.totalHeight);
        }
        while (this.itemOffset <= this.bottomY - this.menuY) {
            if (n2 == this.items.size()) {
                n3 = 1;
                break;
            }
            ++this.visibleCount;
            final MenuItem menuItem2;
            if (this.menuY + this.itemOffset + (menuItem2 = (MenuItem)this.items.elementAt(n2)).height > this.bottomY) {
                break;
            }
            g.setClip(this.originX, this.menuY, this.width, this.bottomY - this.menuY);
            if (n2 == this.selected + this.headerCount && (this.type == 3 || this.type == 31 || this.type == 8 || this.type == 50)) {
                g.setColor(0xa89168);
                g.fillRoundRect(this.originX, this.menuY + this.itemOffset + 1, this.width, menuItem2.height - 2, 5, 5);
                menuItem2.highlighted = true;
            }
            menuItem2.maxWidth = this.width;
            if (menuItem2.indented) {
                menuItem2.draw(g, 0, this.originX + 10, this.menuY + this.itemOffset, n2 == this.selected + this.headerCount && (this.type == 3 || this.type == 8 || this.type == 50) && menuItem2.width > menuItem2.maxWidth - 10);
            }
            else {
                menuItem2.draw(g, 0, this.originX, this.menuY + this.itemOffset, n2 == this.selected + this.headerCount && (this.type == 3 || this.type == 8 || this.type == 50) && menuItem2.width > menuItem2.maxWidth);
            }
            menuItem2.highlighted = false;
            this.itemOffset += menuItem2.height;
            this.lastVisible = n2;
            ++n2;
        }
        if (this.type == 50) {
            return;
        }
        if (n3 == 0) {
            --this.visibleCount;
        }
        this.downArrowY = -1000;
        this.upArrowY = -1000;
        if (this.totalHeight > this.bottomY - this.menuY && this.type != 6) {
            final int n4 = AppContext.frame % 4;
            if (this.topIndex > this.headerCount) {
                this.upArrowY = this.menuY - n4 + 3;
                AppContext.canvas.drawArrow(g, this.width, this.upArrowY, 2);
            }
            if (this.lastVisible < this.items.size() - 1) {
                this.downArrowY = this.bottomY - 12 + n4;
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
    
    public final int handleKey(final int n) {
        if (this.type != 8) {
            AppContext.keyLatch = false;
            AppContext.pointerLatch = false;
        }
        final int mapKey = AppContext.mapKey(n);
        if (this.subMenu != null) {
            if (n == -7) {
                this.subMenu = null;
            }
            else if (n == -6 || mapKey == Canvas.FIRE) {
                String text = this.prefix;
                if (this.type == 3) {
                    text += ((MenuItem)this.items.elementAt(this.selected + this.headerCount)).text;
                }
                final MenuItem menuItem;
                (menuItem = (MenuItem)this.subMenu.items.elementAt(this.subMenu.selected + this.subMenu.headerCount)).text = AppContext.expand(menuItem.text);
                AppContext.sendToInput(text + menuItem.text);
                this.subMenu = null;
                AppContext.screenManager.waitingInput = false;
                AppContext.screenManager.screens.removeElement(this);
            }
            else {
                this.moveCursor(this.subMenu, mapKey);
            }
        }
        else if (this.type == 3 || this.type == 31) {
            if (n == -7) {
                if (this.hasCommit || (this.isBranch && (!this.isBranch || this.group <= 'a'))) {
                    AppContext.screenManager.screens.removeElement(this);
                }
                else {
                    AppContext.applyHotkey(this.prefix, this.group);
                    AppContext.screenManager.screens.removeElement(this);
                }
            }
            else if (n >= Canvas.KEY_NUM0 && n <= Canvas.KEY_NUM9) {
                // digit keys pick an entry directly; '0' is the tenth entry
                int n2 = n - Canvas.KEY_NUM1;
                if (this.itemIndex == 11 && n == Canvas.KEY_NUM0) {
                    n2 = 9;
                }
                if (this.splitIndex > -1 && n2 > this.splitIndex) {
                    n2 += this.childMenu.items.size();
                }
                this.selectItem(n2);
            }
            else if (n == -6 || mapKey == Canvas.FIRE) {
                if (this.hasCommit) {
                    OptionScreen.cursor = 0;
                    AppContext.timer = 60;
                }
                this.selectItem(this.selected);
            }
            else {
                this.moveCursor(this, mapKey);
            }
        }
        return -1000;
    }
    
    public final int[] handlePointer(final int[] p) {
        if (p != null) {
            if (this.inlineMode) {
                final int n = this.originX - 5;
                final int n2 = (this.width + 10 - 26 + 5) / 6;
                final int n3 = AppContext.fontHeight + 4;
                int n4 = n;
                for (int i = 0; i < AppContext.keys.length; ++i) {
                    if (AppContext.keys[i].equals(MenuState.selectedKey)) {
                        n4 += n2 + 26 - 1;
                    }
                    else if (AppContext.hitTest(p, n4, this.menuY - n3, n2, n3)) {
                        AppContext.screenManager.screens.removeElement(this);
                        AppContext.sendToInput("\u001c" + AppContext.keys[i]);
                        MenuState.selectedKey = String.valueOf(AppContext.keys[i]);
                        return null;
                    }
                    else {
                        n4 += n2 - 1;
                    }
                }
            }
            if (AppContext.isLeftSoftKey(p) && this.type != 5) {
                AppContext.pointerPos = null;
                this.handleKey(-6);
                return null;
            }
            if (AppContext.isRightSoftKey(p) && this.type != 5) {
                AppContext.pointerPos = null;
                this.handleKey(-7);
                return null;
            }
            if (this.upArrowY >= 0 && AppContext.hitTest(p, AppContext.screenWidth - 40, this.upArrowY - 10, 40, 28)) {
                this.handleKey(AppContext.canvas.getKeyCode(Canvas.LEFT));
                AppContext.pointerPos = null;
                return null;
            }
            if (this.downArrowY >= 0 && AppContext.hitTest(p, AppContext.screenWidth - 40, this.downArrowY - 10, 40, 38)) {
                this.handleKey(AppContext.canvas.getKeyCode(Canvas.RIGHT));
                AppContext.pointerPos = null;
                return null;
            }
            if (this.type != 3 && this.type != 31 && this.type != 8 || this.contentBottom < 0 || this.subMenu != null) {
                if (this.subMenu != null) {
                    int n5 = 0;
                    for (int j = 0; j < this.subMenu.items.size(); ++j) {
                        final MenuItem menuItem;
                        if (AppContext.hitTest(p, 0, this.subMenu.contentBottom + n5, this.subMenu.width, (menuItem = (MenuItem)this.subMenu.items.elementAt(j)).height)) {
                            if (this.subMenu.selected != j) {
                                this.subMenu.selected = j;
                            }
                            else {
                                this.handleKey(-6);
                            }
                            return null;
                        }
                        n5 += menuItem.height;
                    }
                }
            }
            else {
                int k = 0;
                int n6;
                if (this.headerCount == this.topIndex) {
                    n6 = this.headerCount;
                }
                else {
                    n6 = this.headerCount * 2 - this.topIndex;
                }
                for (int l = this.headerCount; l < this.headerCount + this.visibleCount; ++l) {
                    final MenuItem menuItem2;
                    if (AppContext.hitTest(p, 0, this.contentBottom + k, AppContext.screenWidth, (menuItem2 = (MenuItem)this.items.elementAt(l)).height)) {
                        // first tap selects, a second tap on the selected entry confirms
                        if (this.selected != l - n6) {
                            this.selected = l - n6;
                            return null;
                        }
                        if (this.type != 8) {
                            this.handleKey(-6);
                            return null;
                        }
                        if (AppContext.hitTest(AppContext.pressPoint, this.width * 3 / 4 + 15, this.contentBottom + k, 15, 15)) {
                            this.handleKey(Canvas.KEY_NUM4);
                        }
                        else if (AppContext.hitTest(AppContext.pressPoint, this.width * 3 / 4 + 30, this.contentBottom + k, 15, 15)) {
                            this.handleKey(Canvas.KEY_NUM6);
                        }
                        return p;
                    }
                    k += menuItem2.height;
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
                    int n7 = 0;
                    for (int n8 = 0; n8 < this.subMenu.items.size(); ++n8) {
                        final MenuItem menuItem3;
                        if (AppContext.hitTest(AppContext.pointerPos, 0, this.subMenu.contentBottom + n7, this.subMenu.width, (menuItem3 = (MenuItem)this.subMenu.items.elementAt(n8)).height) && AppContext.pressCount > 7) {
                            this.handleKey(-6);
                            AppContext.pointerPos = null;
                            return null;
                        }
                        n7 += menuItem3.height;
                    }
                }
                else if (this.type == 8) {
                    int n9 = 0;
                    for (int n10 = this.headerCount; n10 < this.items.size(); ++n10) {
                        final MenuItem menuItem4 = (MenuItem)this.items.elementAt(n10);
                        if (this.selected == n10 - this.headerCount) {
                            if (AppContext.hitTest(AppContext.pointerPos, this.width * 3 / 4 + 15, this.contentBottom + n9, 15, 15)) {
                                this.handleKey(Canvas.KEY_NUM4);
                            }
                            if (AppContext.hitTest(AppContext.pointerPos, this.width * 3 / 4 + 30, this.contentBottom + n9, 15, 15)) {
                                this.handleKey(Canvas.KEY_NUM6);
                            }
                        }
                        n9 += menuItem4.height;
                    }
                }
            }
            else {
                int n11 = 0;
                for (int n12 = this.headerCount; n12 < this.items.size(); ++n12) {
                    final MenuItem menuItem5;
                    if (AppContext.hitTest(AppContext.pointerPos, 0, this.contentBottom + n11, AppContext.screenWidth, (menuItem5 = (MenuItem)this.items.elementAt(n12)).height) && AppContext.pressCount > 7) {
                        this.handleKey(-6);
                        AppContext.pointerPos = null;
                        return null;
                    }
                    n11 += menuItem5.height;
                }
            }
            return null;
        }
        return p;
    }
    
    public final void moveCursor(final Menu menu, final int n) {
        final int n2 = menu.lastVisible - menu.topIndex + 1;
        if (menu.pageStep < n2) {
            menu.pageStep = n2;
        }
        if (n == Canvas.UP) {
            if (menu.selected > 0) {
                --menu.selected;
            }
            else {
                menu.selected = menu.items.size() - menu.headerCount - 1;
            }
        }
        else if (n == Canvas.DOWN) {
            if (menu.selected < menu.items.size() - menu.headerCount - 1) {
                ++menu.selected;
            }
            else {
                menu.selected = 0;
            }
        }
        else if (n == Canvas.LEFT) {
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
            else if (this.leftLabel != null) {
                // paging past the first page jumps to the linked menu
                MenuState.selectedKey = this.leftLabel.substring(1);
                AppContext.sendToInput(this.leftLabel);
                this.leftLabel = null;
                AppContext.screenManager.screens.removeElement(this);
            }
        }
        else if (n == Canvas.RIGHT) {
            if (menu.lastVisible < menu.items.size() - 1) {
                menu.topIndex += menu.pageStep;
                menu.lastVisible += menu.pageStep;
                menu.selected += menu.pageStep;
                final int n3;
                if ((n3 = menu.items.size() - 1 - menu.topIndex) < 0) {
                    menu.topIndex += n3;
                }
                final int n4;
                if ((n4 = menu.items.size() - 1 - menu.headerCount - menu.selected) < 0) {
                    menu.selected += n4;
                }
            }
            else if (this.rightLabel != null) {
                // paging past the last page jumps to the linked menu
                MenuState.selectedKey = this.rightLabel.substring(1);
                AppContext.sendToInput(this.rightLabel);
                this.rightLabel = null;
                AppContext.screenManager.screens.removeElement(this);
            }
        }
        while (menu.topIndex > menu.selected + menu.headerCount) {
            --menu.topIndex;
        }
        for (int n5 = 0; menu.lastVisible + n5 < menu.selected + menu.headerCount; ++n5) {
            ++menu.topIndex;
        }
    }
    
    private void selectItem(int selected) {
        if (selected < 0 || selected + this.headerCount >= this.items.size()) {
            return;
        }
        this.selected = selected;
        final MenuItem menuItem;
        (menuItem = (MenuItem)this.items.elementAt(this.selected + this.headerCount)).text = AppContext.expand(menuItem.text);
        final int index;
        if ((index = menuItem.code.indexOf(24)) > 0) {
            if (this.options == null) {
                this.buildMenuTag(menuItem, index);
                AppContext.screenManager.screens.removeElement(this);
                return;
            }
            final StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
            final char char1;
            if ((char1 = menuItem.code.charAt(index + 1)) == 'z') {
                for (int i = 0; i < this.options.length; ++i) {
                    sb.append('|');
                    sb.append(this.options[i]);
                }
            }
            else {
                // each following character is an option index: '0'-'9', then 'a' onwards from 10
                for (int j = index + 1; j < menuItem.code.length(); ++j) {
                    char c;
                    if ((c = menuItem.code.charAt(j)) >= 'a') {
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
                int n;
                final String s;
                if (menuItem.indented) {
                    n = selected + this.headerCount - this.splitIndex - 1;
                    s = this.childMenu.lineText;
                }
                else {
                    if (this.splitIndex != -1 && selected + this.headerCount > this.splitIndex) {
                        n = selected + this.headerCount - this.childMenu.items.size();
                    }
                    else {
                        n = selected + this.headerCount;
                    }
                    s = this.lineText;
                }
                OptionScreen.selectedValue = AppContext.split(s, ",")[n];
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
                final String text;
                if ((text = AppContext.resolveMenu(menuItem.text.substring(1))) == null) {
                    AppContext.sendToInput(menuItem.text);
                    AppContext.screenManager.screens.removeElement(this);
                    return;
                }
                // collapse the branch that is currently expanded
                if (this.splitIndex != -1) {
                    for (int n2 = this.splitIndex + 1; n2 < this.items.size(); ++n2) {
                        final MenuItem menuItem2;
                        if (!(menuItem2 = (MenuItem)this.items.elementAt(n2)).indented) {
                            break;
                        }
                        this.items.removeElement(menuItem2);
                        --n2;
                        if (selected > this.splitIndex) {
                            --selected;
                        }
                    }
                }
                this.childMenu.isChild = true;
                this.childMenu.paintTags(text, false);
                this.childMenu.originX += 5;
                final Menu childMenu = this.childMenu;
                childMenu.width -= 5;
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
                for (int n4 = 0; n4 < this.childMenu.items.size(); ++n4) {
                    final MenuItem menuItem3;
                    (menuItem3 = (MenuItem)this.childMenu.items.elementAt(n4)).indented = true;
                    this.items.insertElementAt(menuItem3, selected + 1 + n4);
                }
                this.selected = selected;
                this.splitIndex = selected;
            }
        }
        else {
            String string;
            if ((string = this.prefix + menuItem.text).length() > 0) {
                AppContext.sendToInput(string);
            }
            AppContext.screenManager.screens.removeElement(this);
        }
    }
    
    private void buildMenuTag(final MenuItem menuItem, final int n) {
        if (menuItem.code.charAt(n + 1) == 's') {
            String string = "<r>select" + menuItem.code.charAt(n + 2) + " ";
            if (this.prefix != null) {
                string += this.prefix;
            }
            AppContext.messages.addElement(string + menuItem.text);
            return;
        }
        final StringBuffer sb = new StringBuffer("<menu");
        if (this.group >= 'a') {
            sb.append("(g:");
            sb.append((char)(this.group + 1));
            sb.append(")");
        }
        if (this.icon != null) {
            sb.append("(tou:");
            sb.append(this.icon.substring(3));
            sb.append(")");
        }
        sb.append(">");
        sb.append(menuItem.code.substring(menuItem.code.indexOf(".") + 1, n));
        int index;
        if ((index = menuItem.code.indexOf(";", n + 1)) < 0) {
            index = menuItem.code.length();
        }
        // letters 'a'..'r' refer to shared shortcut entries
        for (int i = n + 1; i < index; ++i) {
            final char char1;
            if ((char1 = menuItem.code.charAt(i)) < 'a' || char1 > 'r') {
                continue;
            }
            String shortcutFor;
            if ((shortcutFor = AppContext.shortcutFor(String.valueOf(char1))) == null || shortcutFor.equals("")) {
                shortcutFor = AppContext.shortcuts[char1 - 'a'];
            }
            if (shortcutFor == null) {
                return;
            }
            sb.append("|[");
            if (this.prefix != null) {
                sb.append(this.prefix);
            }
            sb.append(menuItem.text);
            sb.append(" ");
            sb.append(char1);
            sb.append("]");
            sb.append(shortcutFor);
        }
        AppContext.canvas.tokenize(menuItem.code, index + 1, ";[");
        String token;
        while ((token = AppContext.canvas.nextToken()) != null) {
            final int index2 = token.indexOf("]");
            sb.append("|[");
            if (this.prefix != null) {
                sb.append(this.prefix);
            }
            sb.append(menuItem.text);
            sb.append(" ");
            sb.append(token.substring(1, index2));
            sb.append("]");
            sb.append(token.substring(index2 + 1));
        }
        AppContext.messages.addElement(sb.toString());
    }
    
    public final byte typeOf(final Vector vector) {
        return 0;
    }
    
    public final void paintTags(final String s, final boolean b) {
        final int visibleLength = TextUtil.headerEnd(s);
        int n = 0;
        int n2 = 0;
        // parse the "(tag)" options that follow the menu keyword
        for (int n3 = 5; n3 > 0 && n3 < visibleLength; n3 = s.indexOf(")", n3) + 1) {
            if (s.startsWith("(c:", n3)) {
                final String substring = s.substring(n3 + 3, s.indexOf(')', n3));
                final Vector vector = new Vector();
                AppContext.canvas.tokenize(substring, 0, "|[");
                String token;
                while ((token = AppContext.canvas.nextToken()) != null) {
                    vector.addElement(token);
                }
                if (vector.size() > 0) {
                    vector.copyInto(this.options = new String[vector.size()]);
                }
            }
            else if (s.startsWith("(x:", n3)) {
                this.prefix = s.substring(n3 + 3, s.indexOf(')', n3));
            }
            else if (s.startsWith("(sel:", n3)) {
                this.selected = Integer.parseInt(s.substring(n3 + 5, s.indexOf(")", n3)));
            }
            else if (s.startsWith("(g:", n3)) {
                this.group = s.charAt(n3 + 3);
            }
            else if (s.startsWith("(s)", n3)) {
                this.type = 31;
                this.width = 0;
                this.originX = 7;
                this.softKeyMode = 1;
                this.style = 0;
            }
            else if (s.startsWith("(b)", n3)) {
                this.isBranch = true;
                this.style = 0;
            }
            else if (s.startsWith("(c)", n3)) {
                this.hasCommit = true;
                this.style = 0;
            }
            else if (s.startsWith("(nonum)", n3)) {
                n2 = 1;
            }
            else if (s.startsWith("(ran)", n3)) {
                n = 1;
            }
            else if (s.startsWith("(bg)", n3)) {
                this.style = -1;
                this.softKeyMode = 0;
            }
            else if (s.startsWith("(mm)", n3)) {
                this.hasPortrait = true;
            }
            else if (s.startsWith("(u)", n3)) {
                this.inlineMode = true;
            }
            else if (s.startsWith("(t:", n3)) {
                this.align = s.charAt(n3 + 3);
            }
            else if (s.startsWith("(tou:", n3)) {
                this.icon = s.substring(n3 + 5, s.indexOf(")", n3));
                if ("3".equals(this.icon) || "5".equals(this.icon) || "7".equals(this.icon)) {
                    this.icon = "tou" + this.icon;
                }
                else {
                    this.icon = null;
                }
            }
            else if (s.startsWith("(l:", n3)) {
                this.leftLabel = s.substring(n3 + 3, s.indexOf(')', n3));
            }
            else if (s.startsWith("(r:", n3)) {
                this.rightLabel = s.substring(n3 + 3, s.indexOf(')', n3));
            }
            else {
                if (!s.startsWith("(line:", n3)) {
                    continue;
                }
                this.lineText = s.substring(n3 + 6, s.indexOf(')', n3));
            }
        }
        if (this.group == '\0') {
            if (b) {
                AppContext.hotkeyList.removeAllElements();
            }
        }
        else if (this.group == 'X') {
            this.group = '\0';
        }
        else {
            AppContext.registerGroup(s, this.group);
        }
        final char c = this.isBranch ? '9' : '0';
        this.originX = 10;
        int index = visibleLength + 1;
        // text before the first entry is shown as a header above the list
        if (!s.startsWith("|[", visibleLength + 1)) {
            index = s.indexOf("|[", index);
            this.width = AppContext.screenWidth - this.originX * 2;
            int n4;
            if ((n4 = s.indexOf(29)) == -1) {
                n4 = index;
            }
            (this.preview = new MenuItem()).layout(s.substring(visibleLength + 1, n4), 0, 1000, '0', '0');
            if (this.preview.height < 20) {
                this.preview.height = 20;
            }
            this.totalHeight += (this.lineHeight = this.preview.height + 5);
            if (n4 != index) {
                this.totalHeight += this.layoutLines(s.substring(n4 + 1, index), c, this.width);
            }
            this.topIndex = (this.headerCount = this.items.size());
        }
        AppContext.canvas.tokenize(s, index + 1, "|[");
        this.itemIndex = 1;
        if (this.type == 50) {
            this.totalHeight = 0;
        }
        String token;
        while ((token = AppContext.canvas.nextToken()) != null) {
            final MenuItem obj = new MenuItem();
            final int index2;
            obj.text = token.substring(1, index2 = token.indexOf("]"));
            String substring2 = token.substring(index2 + 1);
            if (this.isChild) {
                substring2 = "-." + substring2;
            }
            else if (n2 == 0 && n == 0) {
                // number the entries; a tenth and last entry is numbered 0
                if (AppContext.canvas.sourceText.indexOf(AppContext.canvas.delimiter, AppContext.canvas.tokenPos - 1) == -1 && this.itemIndex == 10) {
                    substring2 = "0." + substring2;
                }
                else {
                    substring2 = this.itemIndex + "." + substring2;
                }
                ++this.itemIndex;
            }
            obj.layout(substring2, 0, 1000, c, c);
            if (obj.height < 20) {
                obj.height = 20;
            }
            this.totalHeight += obj.height;
            this.items.addElement(obj);
            if (this.width < obj.width) {
                this.width = obj.width;
            }
        }
        if (this.totalHeight < 80 && this.type != 31) {
            this.totalHeight = 80;
        }
        if (n != 0) {
            // swap a frame-dependent entry into the first position
            final int n7 = AppContext.frame % (this.items.size() - this.headerCount) + this.headerCount;
            final Object o = this.items.elementAt(n7);
            this.items.setElementAt(this.items.elementAt(this.headerCount), n7);
            this.items.setElementAt(o, this.headerCount);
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
    
    private int layoutLines(final String substring, char c, final int n) {
        MenuItem.wrapping = false;
        MenuItem.inTag = false;
        int n2 = 0;
        int n3 = 0;
        final char c2 = c;
        MenuItem.boldFlag = false;
        MenuItem.formatFlag = false;
        // split the text into as many display lines as needed
        while (n2 < substring.length()) {
            final MenuItem menuItem = new MenuItem();
            n2 = menuItem.layout(substring, n2, n, c, c2);
            c = MenuItem.currentColor;
            n3 += menuItem.height;
            this.totalHeight += menuItem.height;
            this.items.addElement(menuItem);
        }
        return n3;
    }
}
