/*
 * Shows chat messages as a tabbed, scrollable list in which tab 0 holds every message and each
 * other tab holds one channel's. parseChannels must run first, because it builds the tab titles,
 * channel IDs and the per-tab arrays that addMessages, paint and handleKey index. addMessages
 * wraps each message into MenuItem lines, gives selectable lines a per-tab ID and an overall ID,
 * and trims the list to 200 lines. paint draws the tabs and the visible page, and records
 * lastVisible, visibleRows and the highlighted line's tag. handleKey then uses those values to
 * move the selection, page through the list or queue an action menu into AppContext.messages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChannelMenu implements MenuScreen {

    public MenuItem infoBar = new MenuItem();// 底部操作提示
    public int[] trimmedIds;// 旧消息被移除后，可选择的最小ID
    public int[] nextIds;// 分频道消息计数，也是下一条消息的ID
    public int[] selectedIds;// 此频道选择的MenuItem的ID
    public static int selectedTab;// 0:总频道

    public String selectedItem;// 确定选择要操作的物品ID
    public String selectedName;// 确定选择要操作的ID

    public int firstVisible;// 绘图时，第一条要显示的MenuItem
    public int drawY;// 绘图时，前一条MenuItem的底部Y值，等于后一条MenuItem的顶部Y值

    /**
     * Set by paint only when a drawn line matches the tab's selected ID; handleKey opens the
     * action menu only while it is true.
     */
    public boolean hasSelection;
    /**
     * Per-tab index of the first line drawn; paint copies it into firstVisible, and handleKey
     * moves it and clamps it at 0.
     */
    public int[] scrollOffsets;

    public String[] tabTitles;//频道标题集
    public String[] channelIds;//频道ID集

    public Vector allMessages = new Vector();// 总频道消息集
    public Vector[] tabMessages;//频道内容集
    /**
     * Top of the message list, one font row plus 15 pixels down; paint sets listBottom the same
     * distance up from the screen bottom.
     */
    public int listStartY = AppContext.fontHeight + 15;
    public int listBottom;// 消息列表底部Y值，绘图时用
    public int visibleRows;// 可见的消息行数
    public int lastVisible;// 绘图时，最后一条显示的MenuItem的序号

    public ChannelMenu() {
        // MenuItem keeps these flags as shared static state, so they are reset before any layout
        // here, as addMessages also does.
        MenuItem.boldFlag = false;
        MenuItem.formatFlag = false;

        selectedTab = 0;

        infoBar.maxWidth = AppContext.screenWidth;
        // The hint is laid out with a width of 1000 rather than the screen-based width used by
        // addMessages; paint centres the result and passes true when it is wider than the screen.
        infoBar.layout("{info}<按左右翻页,按0换频道>{info}", 0, 1000, '1', '1');
    }

    // 按键
    public final int handleKey(int keyCode) {
        // Selection and paging below rely on lastVisible and visibleRows from the last paint, so
        // they act on the page that was last drawn.
        int action = AppContext.mapKey(keyCode);

        // The 0 key cycles through the tabs and wraps from the last tab back to tab 0; each tab
        // keeps its own selection and scroll offset.
        if (keyCode == '0') {
            if (selectedTab < (tabTitles.length - 1)) {
                selectedTab++;
            } else {
                selectedTab = 0;
            }
        } else if (keyCode == -7 || keyCode == '#') {
            // The right soft key (-7) or # closes this screen by removing it from the manager's
            // screen list and setting the manager state to 0.
            AppContext.screenManager.screens.removeElement(this);
            AppContext.screenManager.state = 0;
        }
        // UP tries the previous ID; if no visible line carries it, the ID is restored and the view
        // scrolls up one line. On the first page the offset becomes -1, which the clamp below
        // resets to 0.
        if (action == Canvas.UP) {
            selectedIds[selectedTab]--;
            if (!hasTargetInView()) {
                selectedIds[selectedTab]++;
                scrollOffsets[selectedTab]--;
            }
        } else if (action == Canvas.DOWN) {
            // DOWN works the same way, but the view only scrolls while lines remain below the last
            // visible one, so the offset cannot run past the end.
            selectedIds[selectedTab]++;
            if (!hasTargetInView()) {
                selectedIds[selectedTab]--;

                if (lastVisible < tabMessages[selectedTab].size() - 1) {
                    scrollOffsets[selectedTab]++;
                }
            }
        } else if ((action == Canvas.FIRE || keyCode == -6) && hasSelection) {
            // Fire or the left soft key (-6) queues the action menu for the highlighted line.
            String menu = buildActionMenu();
            if (menu != null) {
                AppContext.messages.addElement(menu);
            }
        } else if (action == Canvas.LEFT) {
            // On the first page LEFT jumps the selection to trimmedIds, the oldest ID still held;
            // otherwise it pages back.
            if (scrollOffsets[selectedTab] == 0) {
                selectedIds[selectedTab] = trimmedIds[selectedTab];
            } else {
                // The page step is min(visibleRows, offset). For example, step 5 with offset 3
                // scrolls 3 rows back to 0.
                int countToScroll = (visibleRows <= scrollOffsets[selectedTab]) ? visibleRows : scrollOffsets[selectedTab];
                scrollOffsets[selectedTab] -= countToScroll;
                // lastVisible is moved too, so seekNextTarget scans the new page before paint
                // recomputes it.
                lastVisible -= countToScroll;
                seekNextTarget();
            }
        }
        else if (action == Canvas.RIGHT) {
            // On the last page RIGHT selects nextIds minus one, the newest ID, because nextIds
            // holds the ID the next message will get.
            if (lastVisible == tabMessages[selectedTab].size() - 1) {
                selectedIds[selectedTab] = nextIds[selectedTab] - 1;
            } else {
                // The step is min(visibleRows, lines below lastVisible); e.g. 20 lines,
                // lastVisible 12 and visibleRows 5 give min(5, 7) = 5.
                int countToScroll = (visibleRows < (tabMessages[selectedTab].size() - 1) - lastVisible) ?
                        visibleRows : (tabMessages[selectedTab].size() - 1) - lastVisible;
                scrollOffsets[selectedTab] += countToScroll;
                lastVisible += countToScroll;
                seekNextTarget();
            }
        }
        if (scrollOffsets[selectedTab] < 0) {
            scrollOffsets[selectedTab] = 0;
        }
        return -1000;
    }

    // 找下一条可操作的MenuItem
    private void seekNextTarget() {
        if (tabMessages[selectedTab].size() == 0) {
            return;
        }
        // The current selection is kept if it is still on the new page.
        if (!hasTargetInView()) {
            // Otherwise the scan runs from scrollOffsets to scrollOffsets plus visibleRows or to
            // the list end, whichever is smaller, and takes the first non-negative ID. Tab 0 uses
            // totalId and channel tabs use channelId; if nothing qualifies, the selection is left
            // as it was.
            for (int i = scrollOffsets[selectedTab]; i < (scrollOffsets[selectedTab] + visibleRows <
                    tabMessages[selectedTab].size() ? scrollOffsets[selectedTab] + visibleRows :
                    tabMessages[selectedTab].size()); i++) {
                MenuItem item = (MenuItem) tabMessages[selectedTab].elementAt(i);
                if (selectedTab == 0) {
                    if (item.totalId >= 0) {
                        selectedIds[selectedTab] = item.totalId;

                        return;
                    }
                } else {
                    if (item.channelId >= 0) {
                        selectedIds[selectedTab] = item.channelId;

                        return;
                    }
                }
            }
        }
    }

    // 绘图
    public final void paint(Graphics graphics) {
        // Selection state is rebuilt on every paint, so it only ever reflects lines drawn this
        // time.
        hasSelection = false;
        selectedItem = null;
        selectedName = null;

        firstVisible = scrollOffsets[selectedTab];

        graphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        AppContext.canvas.drawImage(graphics, "tou5", 0, 0, AppContext.screenWidth, AppContext.screenHeight);

        int tabX = 5;
        String tabStr = tabTitles[selectedTab];
        int tabWidth;
        int labelWidth;
        int extraWidth;
        labelWidth = AppContext.font.stringWidth(tabStr);
        // If the selected title is wider than an equal share, the other tabs split the width left
        // over after it; otherwise the width is cut into one more share than there are tabs.
        // extraWidth is what the selected tab gets on top of tabWidth. E.g. width 240, 3 tabs,
        // title 40 wide: 40 ≤ 76, so tabWidth = 230/4 = 57 and extraWidth = 229 - 171 = 58, and
        // the selected tab is 115 pixels wide.
        if (labelWidth > (AppContext.screenWidth - 10) / tabTitles.length) {
            tabWidth = (AppContext.screenWidth - 10 - labelWidth) / (tabTitles.length);
            extraWidth = AppContext.screenWidth - 10 - 1 - tabWidth * (tabTitles.length);
        } else {
            tabWidth = (AppContext.screenWidth - 10) / (tabTitles.length + 1);
            extraWidth = AppContext.screenWidth - 10 - 1 - tabWidth * tabTitles.length;
        }
        int baseHeight = AppContext.fontHeight + 4;// 频道按钮高度
        int currentTabX = 0;
        for (int i = 0; i < tabTitles.length; i++) {
            String label = tabTitles[i];

            if (selectedTab == i) {// 选中标签稍后绘制，这里只记录位置
                currentTabX = tabX;
                tabX += tabWidth + extraWidth;
                continue;
            }
            labelWidth = AppContext.font.stringWidth(label);
            // Each unselected tab is framed, clipped to its own box so a long title cannot spill
            // into its neighbour, and given a centred title.
            AppContext.canvas.drawFrame(graphics, tabX, listStartY - baseHeight - 1, tabWidth + 1, baseHeight, 2);
            graphics.setClip(tabX, listStartY - baseHeight - 1, tabWidth, baseHeight);
            graphics.setColor(0xffffff);
            graphics.drawString(label, tabX + (tabWidth - labelWidth) / 2, listStartY - baseHeight + 2, Graphics.LEFT | Graphics.TOP);
            tabX += tabWidth;
        }

        // 绘制选中标签
        baseHeight += 5;
        // The selected tab is drawn last and five pixels taller, at the position saved in the
        // loop, so it sits over the row of tabs.
        String selectedLabel = tabTitles[selectedTab];
        labelWidth = AppContext.font.stringWidth(selectedLabel);

        // 填充标签
        AppContext.canvas.drawFrame(graphics, currentTabX, listStartY - baseHeight - 1, tabWidth + extraWidth + 1, baseHeight, 2);

        // 写标签
        graphics.setClip(currentTabX, listStartY - baseHeight - 1, tabWidth + extraWidth, baseHeight);
        graphics.setColor(0xffffff);
        graphics.drawString(selectedLabel, currentTabX + (tabWidth + extraWidth - labelWidth) / 2 + 2,
                listStartY - baseHeight + 5, Graphics.LEFT | Graphics.TOP);

        AppContext.canvas.drawFrame(graphics, 5, listStartY - 4, AppContext.screenWidth - 10, AppContext.screenHeight - listStartY * 2 + 6, 1);

        // Tab 0 is pointed at allMessages on every paint, so it lists all messages.
        tabMessages[0] = allMessages;
        Vector items = tabMessages[selectedTab];

        drawY = 0;

        listBottom = AppContext.screenHeight - listStartY;

        visibleRows = 0;
        // Lines are stacked from firstVisible, with drawY as the running offset below listStartY.
        for (int i = firstVisible; i < items.size(); i++) {
            visibleRows++;
            // visibleRows also counts the row that ends the loop, so it is one more than the
            // rows drawn.
            if (drawY > listBottom - listStartY - AppContext.fontHeight) {
                break;
            }

            MenuItem item = (MenuItem) items.elementAt(i);
            lastVisible = i;

            // A line is highlighted when its ID matches the tab's selected ID. Every wrapped line
            // of one message shares its IDs, so they highlight together.
            if ((item.channelId == selectedIds[selectedTab]) && selectedTab > 0 || (item.totalId == selectedIds[0]) &&
                    (selectedTab == 0)) {
                graphics.setColor(0xa89168);
                graphics.fillRect(10, listStartY + drawY, AppContext.screenWidth - 20, item.height);

                // The tag is itemId, an ESC character and itemName, as built in addMessages; a
                // part that was null arrives as the text "null".
                int index = item.tag.indexOf("\u001b");
                selectedItem = item.tag.substring(0, index);
                selectedName = item.tag.substring(index + 1);

                hasSelection = true;
                // highlighted is set only for this draw call and cleared right after it.
                item.highlighted = true;
            }
            item.draw(graphics, 0x30, 15, listStartY + drawY, false);
            item.highlighted = false;

            drawY += item.height;
        }

        AppContext.canvas.drawFrame(graphics, 5, listBottom + 2, AppContext.screenWidth - 10, listStartY - 5, 1);

        infoBar.draw(graphics, 0x31, (AppContext.screenWidth - infoBar.width) / 2, listBottom + 5,
                infoBar.width > AppContext.screenWidth);

        // With no messages, the return skips the arrows and the reduction of visibleRows below.
        if (tabMessages[selectedTab].size() == 0) {
            return;
        }
        // Arrows appear when lines exist above or below the page; frame % 4 makes them bob by up
        // to three pixels.
        if (firstVisible > 0) {
            AppContext.canvas.drawArrow(graphics, AppContext.screenWidth - 15, listStartY + 2 - AppContext.frame % 4, 2);
        }
        if (lastVisible < tabMessages[selectedTab].size() - 1) {
            AppContext.canvas.drawArrow(graphics, AppContext.screenWidth - 15, AppContext.screenHeight - 20 + AppContext.frame % 4, 3);
        }
        visibleRows -= 2;
    }

    /**
     * This screen takes nothing from the waiting message lines and always returns 0.
     */
    public final byte handleMessages(Vector messages) {
        return 0;
    }

    /**
     * Returns true when a line from scrollOffsets to lastVisible carries the selected ID. It also
     * returns true for an empty tab, so callers stop searching.
     */
    private boolean hasTargetInView() {
        if (tabMessages[selectedTab].size() == 0) {
            return true;
        }
        for (int i = scrollOffsets[selectedTab]; i < lastVisible + 1; i++) {
            MenuItem item = (MenuItem) tabMessages[selectedTab].elementAt(i);
            if ((item.channelId == selectedIds[selectedTab]) && selectedTab > 0 || (item.totalId == selectedIds[0]) &&
                    (selectedTab == 0)) {
                return true;
            }
        }
        return false;
    }

    public final int[] handlePointer(int[] touchPos) {
        if (touchPos != null) {
            // Shared pointer handling gets the first chance; a consumed touch returns null.
            if (AppContext.handleCommonPointer(this)) {
                return null;
            }
            // Touches in 20-pixel boxes at the top-right and bottom-right, which bob with the same
            // frame % 4 as the arrows, are replayed through handleKey as keypad 2 or 8.
            if (AppContext.hitTest(touchPos, AppContext.screenWidth - 20, 20 - AppContext.frame % 4, 20,
                    20)) {
                handleKey(Canvas.KEY_NUM2);
                return null;
            }
            if (AppContext.hitTest(touchPos, AppContext.screenWidth - 20, AppContext.screenHeight - 20 + AppContext
                    .frame % 4, 20, 20)) {
                handleKey(Canvas.KEY_NUM8);
                return null;
            }
        }
        return touchPos;
    }

    public final void parseChannels(String channels) {
        Vector entries = new Vector();
        int index = 0;
        // The input is split at '|' into title,id entries; e.g. "A,x|B,y" gives titles {A, B} and
        // IDs {x, y}. An entry with no comma, including the one an empty string produces, makes
        // the title substring throw StringIndexOutOfBoundsException.
        for (int i = 0; i < channels.length(); i++) {
            if (channels.charAt(i) == '|') {
                entries.addElement(channels.substring(index, i));
                index = i + 1;
            }
        }
        entries.addElement(channels.substring(index));

        tabTitles = new String[entries.size()];
        channelIds = new String[entries.size()];
        entries.copyInto(tabTitles);
        for (int i = 0; i < tabTitles.length; i++) {
            // The ID is taken first because both lines read the full entry before the title is cut
            // down.
            channelIds[i] = tabTitles[i].substring(tabTitles[i].indexOf(',') + 1);
            tabTitles[i] = tabTitles[i].substring(0, tabTitles[i].indexOf(','));
        }

        // Per-tab arrays are only built while AppContext.channelFlags is null. A later call with a
        // different tab count keeps the old sizes.
        if (AppContext.channelFlags == null) {
            AppContext.channelFlags = new boolean[tabTitles.length];
            nextIds = new int[tabTitles.length];
            trimmedIds = new int[tabTitles.length];
            scrollOffsets = new int[tabTitles.length];

            tabMessages = new Vector[tabTitles.length];
            for (int i = 0; i < tabMessages.length; i++) {
                tabMessages[i] = new Vector();
            }
            selectedIds = new int[tabTitles.length];
        }
        // On every call, initChannelSettings runs and the result of getChannelSettings is saved
        // under "channelSet".
        AppContext.initChannelSettings();
        AppContext.saveRecord("channelSet", AppContext.getChannelSettings());
    }

    public final int indexOfChannel(String text) {
        int index = 0;
        // Takes the ID between "chnl:" and the next ")"; e.g. "(chnl:y)" with IDs {x, y} gives 1.
        // A missing tag, no channels yet or an unknown ID all give 0, the overall tab. A tag with
        // no closing ")" makes substring throw.
        if (text.indexOf("(chnl:") != -1) {
            if (channelIds == null) {
                return 0;
            }
            String segment = text.substring(
                    text.indexOf("chnl:") + 5, text.indexOf(")", text.indexOf("chnl:")));
            for (int i = 0; i < channelIds.length; i++) {
                if (segment.equals(channelIds[i])) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private String buildActionMenu() {
        // Returns null only when neither part is set. A real name adds whisper and add-friend
        // entries, and a real item ID adds a view entry.
        if (selectedName == null && selectedItem == null) {
            return null;
        }
        String menu = "<menu(tou:5)>请选择操作";
        if (selectedName != null && !"null".equals(selectedName)) {
            menu = menu + "|[\u001b<input(box)(t:你要对" + selectedName + "悄悄说什么？)(x:chatfb 1 " + selectedName + " )>请输入对话内容：]发悄悄话给" + selectedName + "|[chatfb 2 " + selectedName + "]加" + selectedName + "为好友";
        }
        if (selectedItem != null && !"null".equals(selectedItem)) {
            menu = menu + "|[chatfb 3 " + selectedItem + "]查看物品";
        }
        return menu;
    }

    public final void addMessages(String text, char colour, int channelIndex, String itemId, String itemName) {
        // Lines wrap at the screen width less 30 pixels.
        int lineWidth = AppContext.screenWidth - 30;
        int width = lineWidth;
        char lineColour = colour;
        char baseColour = lineColour;

        MenuItem.boldFlag = false;
        MenuItem.formatFlag = false;
        for (int index = 0; index < text.length(); ) {
            MenuItem item = new MenuItem();
            index = item.layout(text, index, width, lineColour, baseColour);
            // The colour in effect where one line ends carries into the next, so a colour change
            // survives wrapping.
            lineColour = MenuItem.currentColor;
            if (nextIds != null && channelIndex > 0 && (itemId != null || itemName != null)) {
                item.channelId = nextIds[channelIndex];
                item.totalId = nextIds[0];
            }
            item.tag = itemId + "\u001b" + itemName;
            allMessages.addElement(item);

            // Channel lines go to both allMessages and their tab; lines for channel 0 go to
            // allMessages only.
            if (channelIndex > 0) {
                tabMessages[channelIndex].addElement(item);
            }
        }
        if (nextIds != null && channelIndex > 0 && (itemId != null || itemName != null)) {
            nextIds[channelIndex]++;
            nextIds[0]++;
        }
        // Past 200 lines, the oldest line is removed from every tab that holds it and from
        // allMessages. The tab's trimmedIds is raised past the removed line's ID, so LEFT cannot
        // select a removed message; e.g. removing channelId 5 with trimmedIds 5 sets it to 6.
        while (allMessages.size() > 200) {
            MenuItem oldest = (MenuItem) allMessages.elementAt(0);
            if (tabMessages != null) {
                for (int i = 0; i < tabMessages.length; i++) {
                    if (tabMessages[i].contains(oldest)) {
                        tabMessages[i].removeElement(oldest);
                        // Tab 0 is keyed by totalId, and continue skips the channelId update meant
                        // for channel tabs.
                        if (i == 0) {
                            if (oldest.totalId >= trimmedIds[0]) {
                                trimmedIds[0] = oldest.totalId + 1;
                            }
                            continue;
                        }
                        if (oldest.channelId >= trimmedIds[i]) {
                            trimmedIds[i] = oldest.channelId + 1;
                        }
                    }
                }
            }
            allMessages.removeElement(oldest);
        }
    }
}
