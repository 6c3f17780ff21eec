/*
 * Shows a scrollable text panel built from a markup string. parseMarkup reads the "(...)" options
 * after the header, lays out an optional title and the body into MenuItem rows through layoutText,
 * and fixes the panel's vertical span from the screen and font sizes. paint then draws the
 * portrait, the title, the background, the rows from firstIndex down to bottomY and the scroll
 * arrows, and records lastIndex, contentHeight, upY and downY. handleKey reads those recorded
 * values to scroll or page, runs the prefixed soft-key scripts, opens or drives an optional
 * submenu, and removes the panel from the screen manager when it closes; handlePointer turns taps
 * into the same key codes. parseMarkup has to run before the first paint, and paint before key
 * input, because the key logic depends on values the last frame stored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is public. The paint pass writes lastIndex, contentHeight, upY and downY, and the
 * key and pointer handlers read them back, so these fields describe the frame painted most
 * recently.
 */
public final class MenuPanel implements MenuScreen {
    // 菜单条目（MenuItem）
    public Vector   items ;

    // 内容区顶部 Y
    public int      topY ;

    // 内容区底部 Y
    public int      bottomY ;

    // 本帧已绘制条目的高度总和
    public int      contentHeight ;

    // 全部条目（含标题）的高度总和
    public int      totalHeight ;

    // 首个可见条目下标
    public int      firstIndex ;

    // 最后一个已绘制条目下标
    public int      lastIndex ;

    // 内容区宽度
    public int      contentWidth ;

    // 底部选项 [左脚本, 左文字, 右脚本, 右文字]
    public String[] options ;

    // (cc:) 子菜单条目
    public String[] menuItems ;

    // 脚本前缀
    public String   prefix = "" ;

    // 底部提示文字（无底部选项时显示）
    public String   hint ;

    // group 字符，0=不需要写回
    public char     group ;

    // 内容区左边 X
    public int      left ;

    // 背景样式：-1=无背景，-3=tou5 面板，100=纯色框
    public int      state ;

    // 底部选项样式
    public byte     layoutMode ;

    // 打开中的子菜单（如无则为 null）
    public Menu     subMenu ;

    // 上翻按钮 Y（负数=未显示）
    public int      upY = -1000 ;

    // 下翻按钮 Y（负数=未显示）
    public int      downY = -1000 ;

    // 标题 MenuItem（如无则为 null）
    public MenuItem titleItem = null ;

    // 标题对齐：'c' 居中，'l' 左，'r' 右
    public char     align ;

    // 标题占用高度
    public int      titleHeight ;

    // 标题高度是否已计入 topY
    public boolean  titleShown ;

    // (a) 保持条目状态
    public boolean  keepState = false ;

    // (w) 逐条显示
    public boolean  scrolling = false ;

    // 逐条显示的帧计数
    public int      scrollDelay = 2 ;

    // 逐条显示时已显示的条目数
    public int      visibleCount ;

    /**
     * Being static, this sprite is shared by every panel. It is built from buttonText on the first
     * paint that shows a hint and is reused on every paint after that.
     */
    public static Sprite buttonSprite ;
    /**
     * Read from the "button" property on each paint that shows a hint, falling back to "15" when
     * the property is null or empty.
     */
    public String   buttonText ;
    /**
     * Set by (tou:) to "tou" plus the digit when the digit is 3, 5 or 7, and to null for any other
     * value.
     */
    public String   touIcon ;
    /**
     * Script run by LEFT once the list is already at its first item; it is cleared after running
     * and the panel then closes.
     */
    public String   leftTarget ;
    /**
     * Script run by RIGHT once the last item has been drawn; it is cleared after running and the
     * panel then closes.
     */
    public String   rightTarget ;

    // (mm) 显示角色图
    public boolean  hasPortrait ;

    // ================================================================
    //  默认构造函数
    // ================================================================
    public MenuPanel() {
        // 'm' matches none of the title cases in paint, so the title frame spans the full content
        // width and the title text starts at left.
        align = 'm' ;
        titleShown = false ;
        // Leaves ten pixels of margin on each side; parseMarkup later replaces this with
        // screenWidth minus 16.
        contentWidth = AppContext.screenWidth - 10 - 10 ;
        items = new Vector() ;
    }

    // ================================================================
    //  绘制函数（paint）
    // ================================================================
    public final void paint(Graphics g) {
        int i ;
        MenuItem item ;

        // The clip starts as the full screen because the portrait and title are drawn outside the
        // content rectangle that the row loop clips to.
        g.setClip(0 , 0 ,
                AppContext.screenWidth , AppContext.screenHeight) ;

        // 标题：首次绘制时把标题高度计入顶部
        if (null != titleItem &&
                ! titleShown) {
            // topY moves down by the title height only once, guarded by titleShown, so the rows
            // start below the title inside the span that parseMarkup computed.
            topY += titleHeight ;
            titleShown = true ;
        }

        // Places the portrait: content taller than 100 px puts it 74 px above topY, otherwise it
        // goes 176 px above bottomY. Example: topY 60 and bottomY 200 give a height of 140, which
        // is over 100, so the base is -14 and is clamped to 0.
        int mmBaseY ;
        if (bottomY - topY > 100)
            mmBaseY = topY - 74 ;
        else
            mmBaseY = bottomY - 176 ;
        if (mmBaseY < 0) mmBaseY = 0 ;

        if (hasPortrait) {
            // 6 点到 18 点用白天图，否则用夜晚图
            if (AppContext.clock >= 6
                    && AppContext.clock < 18) {
                // The portrait's left edge is 136 px in from the right end of the content area.
                g.drawImage(AppContext.getImage("mm1") ,
                        left + contentWidth - 136 ,
                        mmBaseY , Graphics.TOP | Graphics.LEFT) ;
                // frame % 50 < 3 shows the overlay on 3 of every 50 frames, so it appears as a
                // short periodic flash.
                if (AppContext.frame % 50 < 3) {
                    g.drawImage(AppContext.getImage("mmy1") ,
                            left + contentWidth - 136 + 58 ,
                            mmBaseY + 42 , Graphics.TOP | Graphics.LEFT) ;
                }
            } else {
                g.drawImage(AppContext.getImage("mm2") ,
                        left + contentWidth - 136 ,
                        mmBaseY , Graphics.TOP | Graphics.LEFT) ;
                if (AppContext.frame % 50 < 3) {
                    g.drawImage(AppContext.getImage("mmy2") ,
                            left + contentWidth - 136 + 52 ,
                            mmBaseY + 39 , Graphics.TOP | Graphics.LEFT) ;
                }
            }
        }

        // The title is always drawn with state 0, unlike the rows, whose state can mark a
        // selection.
        if (null != titleItem) {
            titleItem.state = 0 ;
            // 绘制标题（带背景）
            g.setClip(0 , 0 ,
                    AppContext.screenWidth , AppContext.screenHeight) ;
            int frameWidth = contentWidth ;
            int drawX = left ;
            int textX = left ;
            // Example for 'c' with contentWidth 224 and a title 100 wide: textX is left + 62 and
            // the frame keeps the full width. 'l' and 'r' shrink the frame to the title width and
            // pin it to one side.
            switch (align) {
                case 'c' :
                    drawX = left ;
                    frameWidth = contentWidth ;
                    textX = left + ( contentWidth - titleItem.width ) / 2 ;
                    break ;
                case 'l' :
                    drawX = left ;
                    frameWidth = titleItem.width ;
                    textX = left ;
                    break ;
                case 'r' :
                    drawX = left + ( contentWidth - titleItem.width ) ;
                    frameWidth = titleItem.width ;
                    textX = left + ( contentWidth - titleItem.width ) ;
                    break ;
                default :
                    break ;
            }
            // Styles -1 and -3 draw no frame behind the title. The frame starts 4 px above the
            // title top, which is topY - titleHeight after the first-paint shift.
            if ( state != -1 && state != -3 ) {
                AppContext.canvas.drawFrame( g , drawX - 5 , topY - titleHeight - 4 , frameWidth + 10 , titleHeight , 1 ) ;
            }
            // A title wider than the content is drawn from the left edge with the scrolling flag
            // set and limited to contentWidth; a shorter title is limited to its frame width.
            if ( titleItem.width > contentWidth ) {
                // 标题太长时自动滚动
                titleItem.maxWidth = contentWidth ;
                titleItem.draw( g , 0xFFFFFF , left , topY - titleHeight , true ) ;
            } else {
                titleItem.maxWidth = frameWidth ;
                titleItem.draw( g , 0xFFFFFF , textX , topY - titleHeight , false ) ;
            }
        }

        // Background by style: 100 is a filled rectangle with an outline, -3 is the tou5 image
        // stretched over the content, -1 is nothing, and any other value is the framed box.
        if ( state == 100 ) {
            g.setClip(0 , 0 ,
                    AppContext.screenWidth , AppContext.screenHeight) ;

            g.setColor(0x584D1F) ;
            g.fillRect(left - 5 , topY - 2 ,
                    contentWidth + 10 , bottomY - topY + 2) ;

            g.setColor(0xFEFC99) ;
            g.drawRect(left - 5 , topY - 2 ,
                    contentWidth + 10 , bottomY - topY + 2 ) ;
        } else if ( state == -3 ) {
            AppContext.canvas.drawImage(g , "tou5" , left , topY - 2 , contentWidth , bottomY - topY + 2) ;
        } else if ( state != -1 ) {
            // 有底部提示时背景向下加长
            if (null != hint) {
                // The extra 22 px let the frame also cover the hint strip drawn below bottomY.
                AppContext.canvas.drawFrame( g , left - 5 , topY - 2 ,
                        contentWidth + 10 , bottomY - topY + 4 + 22 , 0 ) ;
            } else {
                AppContext.canvas.drawFrame( g , left - 5 , topY - 2 ,
                        contentWidth + 10 , bottomY - topY + 4 , 0 ) ;
            }
        }

        // contentHeight is rebuilt each frame as the sum of the heights of the rows actually
        // drawn; the RIGHT page logic in handleKey reads it later.
        this.contentHeight = 0 ;
        i = 0 ;
        if (scrolling) {
            // (w) 逐条显示：每隔几帧多显示一条
            scrollDelay ++ ;
            // scrollDelay is reset to 0 and incremented before this test, so while it stays
            // non-negative each paint reveals one more row. Once every row is visible, reveal mode
            // switches off.
            if ( scrollDelay >= 0 ) {
                if ( visibleCount < items.size() ) {
                    if ( contentHeight <= bottomY - topY ) {
                        visibleCount ++ ;
                    }
                } else {
                    scrolling = false ;
                }
                scrollDelay = 0 ;
            }
            // Reveal mode always draws from the first item, ignoring firstIndex, and forces every
            // revealed row into state 1 with progress 1000.
            for ( int j = 0; j < visibleCount; j ++ ) {
                item = (MenuItem) items.elementAt(j) ;
                item.state = 1 ;
                item.progress = 1000 ;
                item.maxWidth = contentWidth ;
                // 判断剩余垂直空间
                if ( contentHeight + item.height >
                     bottomY - topY )
                    break ;

                item.draw(g , 0x00 ,
                        left ,
                        topY + contentHeight ,
                        false) ;
                contentHeight += item.height ;
            }
            // lastIndex is set to the final item even if rows were cut off, so no down arrow shows
            // in this mode.
            lastIndex = items.size() - 1 ;
        } else {
            // foundSelected records whether a state-1 row has been reached in this frame's visible
            // range, so that only the first pending row gets promoted.
            boolean foundSelected = false ;
            if ( 0 < firstIndex )
                i = firstIndex ;

            for ( ;
                  contentHeight <= bottomY - topY
                  && i != items.size() ;
                  i ++) {
                item = (MenuItem) items.elementAt(i) ;
                if ( ! keepState) {
                    // 不保留状态时，所有项恢复初始
                    item.state = 0 ;
                }
                if ( item.state == 1 ) {
                    foundSelected = true ;
                }
                // Rows laid out under (a) start in state 2. The first such row reached with no
                // state-1 row before it becomes the selected one; on the first paint that is the
                // row at firstIndex.
                if (item.state == 2
                        && ! foundSelected) {
                    item.state = 1 ;
                    foundSelected = true ;
                }
                // 判断是否可见
                if (topY + contentHeight +
                        item.height >
                        bottomY)
                    break ;
                // Each row is clipped to the content rectangle, so its drawing stays inside the
                // frame.
                g.setClip( left ,
                        topY ,
                        contentWidth ,
                        bottomY - topY) ;
                item.maxWidth = contentWidth ;
                item.draw(g , 0x00 ,
                        left ,
                        ( topY + contentHeight ) ,
                        false) ;
                contentHeight += item.height ;
                // lastIndex moves only when a row is actually drawn, so if nothing fits it keeps
                // the value from an earlier frame.
                lastIndex = i ;
            }
            // With no selected row in view, (a) mode ends, and the next key goes to normal
            // handling.
            if ( ! foundSelected) {
                keepState = false ;
            }
        }

        // 绘制上下箭头
        upY = -1000 ;
        downY = -1000 ;
        // Arrows appear only when the whole text, title included, is taller than the content area.
        // Otherwise upY and downY stay at -1000, which handlePointer treats as no arrow.
        if ( totalHeight > bottomY - topY ) {
            // frame % 4 shifts each arrow by 0 to 3 px, the up arrow upward and the down arrow
            // downward.
            int arrowAnim = AppContext.frame % 4 ;
            if ( firstIndex > 0 ) {
                upY = topY - arrowAnim + 3 ;
                AppContext.canvas.drawArrow(g , contentWidth , upY , 2) ;
            }
            if ( lastIndex < items.size() - 1 ) {
                downY = bottomY - 12 + arrowAnim ;
                AppContext.canvas.drawArrow(g , contentWidth , downY , 3) ;
            }
        }

        // 绘制底部提示及按钮图标
        if (null != hint) {
            // The hint strip is 25 px high and starts at bottomY, just below the rows.
            g.setClip( left , bottomY , contentWidth , 25 ) ;
            g.drawImage(AppContext.getImage("5back") , left + contentWidth / 2 ,
                    bottomY - 2 , Graphics.TOP | Graphics.HCENTER) ;
            g.setColor(0xffffff) ;
            g.drawString(
                    hint ,
                    AppContext.screenWidth / 2 ,
                    bottomY + 1 , Graphics.TOP | Graphics.HCENTER) ;
            g.setClip( 0 , 0 , AppContext.screenWidth , AppContext.screenHeight) ;
            buttonText = AppContext.getProperty("button") ;
            if (null == buttonText || "".equals(buttonText)) buttonText = "15" ;
            // The sprite is created on the first paint that shows a hint and is drawn only from
            // the next such paint on.
            if (null == buttonSprite) {
                buttonSprite = ButtonFactory.create(buttonText) ;
            } else {
                buttonSprite.draw(g , AppContext.screenWidth - 33 , bottomY + 2 + 12 , 0 , AppContext.frame) ;
            }
        }

        // 绘制底部选项
        if (null != options) {
            // Only the labels, options[1] and options[3], are drawn here; handleKey uses the
            // script entries options[0] and options[2].
            AppContext.canvas.drawSoftKeys(g , options[1] ,
                    options[3] ,
                    layoutMode == 2 ) ;
        }

        // 绘制子菜单
        if (null != subMenu) {
            // The submenu is drawn last so that it lies over the panel.
            subMenu.paint(g) ;
        }

        // MenuItem's static layout flags are cleared after drawing so that state left by the last
        // row does not carry into later text handling.
        MenuItem.wrapping = false ;
        MenuItem.inTag = false ;
    }

    // ================================================================
    //  按键处理（handleKey），始终返回 -1000
    // ================================================================
    public final int handleKey( int key ) {
        // Both input latches are cleared on entry, before any branch, including the early returns
        // below.
        AppContext.keyLatch = false ;
        AppContext.pointerLatch = false ;

        int buttonNum = AppContext.mapKey( key ) ;

        // (a) 菜单：任意键仅取消保持状态
        if (keepState) {
            keepState = false ;
            return -1000 ;
        }

        // (w) 菜单：任意键仅结束逐条显示
        if (scrolling) {
            scrolling = false ;
            return -1000 ;
        }

        // 子菜单打开时：转发到子菜单（-7 右软键，-6 左软键，8 确认）
        if (null != subMenu) {
            // -7 closes only the submenu and keeps the panel open.
            if (key == -7) {
                subMenu = null ;
            } else if (key == -6 || buttonNum == Canvas.FIRE) {
                // 子菜单内确认：执行选中项的脚本
                String funcName = prefix ;
                // selected counts from the first entry below the header lines, so headerCount is added to
                // get the index into items.
                MenuItem sel = (MenuItem) subMenu
                                            .items
                                            .elementAt(subMenu.selected + subMenu.headerCount) ;
                // The item text is replaced in place by its expanded form and appended to prefix;
                // for example, prefix "s_" and text "go" run "s_go".
                sel.text = AppContext.expand(sel.text) ;
                AppContext.runCommand(funcName += sel.text) ;
                // 关闭整个菜单
                subMenu = null ;
                // Confirming an entry in the submenu closes the whole panel: waitingInput is
                // cleared and this screen is removed.
                AppContext.screenManager.waitingInput = false ;
                AppContext.screenManager.screens.removeElement(this) ;
            } else {
                // Any other key moves the submenu cursor.
                subMenu.moveCursor(subMenu, buttonNum) ;
            }
        } else if (buttonNum == Canvas.UP) {
            // 上滚一条
            if (totalHeight > bottomY - topY) {
                // UP and DOWN scroll one row, and only when the text overflows the content area.
                // DOWN relies on lastIndex from the last paint to know whether more rows remain.
                if ( firstIndex > 0 )
                    firstIndex -- ;
            }
        } else if (buttonNum == Canvas.DOWN) {
            // 下滚一条
            if (totalHeight > bottomY - topY) {
                if ( lastIndex < items.size() - 1 )
                    firstIndex ++ ;
            }
        } else if (buttonNum == Canvas.LEFT) {
            // 左键：上翻页
            if ( firstIndex > 0 ) {
                // 从首个可见项往前累加高度，直到超出内容区
                lastIndex = firstIndex - 1 ;
                // Heights are summed backwards from the row just above the old first row, with
                // lastIndex reused as the walking index; the next paint rewrites it. Example: with
                // rows 20 px high, a 50 px area and firstIndex 5, rows 4 and 3 fit (40 px) and row
                // 2 overflows (60 px), so firstIndex becomes 3.
                int scrollHeight = 0 ;
                do {
                    if ( lastIndex < 0 ) {
                        return -1000 ;
                    }
                    scrollHeight += ((MenuItem) items.elementAt(lastIndex)).height ;
                    if ( scrollHeight > bottomY - topY ) {
                        firstIndex = lastIndex + 1 ;
                        return -1000 ;
                    }
                    lastIndex -- ;
                } while ( lastIndex >= 0 ) ;
                // Reaching the start without overflowing means everything above fits, so the page
                // begins at item 0.
                firstIndex = 0 ;
                return -1000 ;
            }
            if ( null != leftTarget ) {
                // 跳转到左侧目标脚本
                ScriptState.currentScript = leftTarget ;
                // When the list is already at the top, LEFT makes leftTarget the current script,
                // runs it and closes the panel; without a target, LEFT does nothing.
                AppContext.runCommand(leftTarget) ;
                leftTarget = null ;
                AppContext.screenManager.screens.removeElement(this) ;
                AppContext.screenManager.waitingInput = false ;
            }
        } else if (buttonNum == Canvas.RIGHT) {
            // 右键：下翻页
            if ( lastIndex < items.size() - 1) {
                // Page down starts the next page at the first row not drawn in the last frame.
                firstIndex = lastIndex + 1 ;
                // 防止越界
                if (firstIndex > items.size() - contentHeight / AppContext.defaultRowHeight) {
                    // The limit counts the last frame's contentHeight in default rows. Example: 10
                    // items, contentHeight 60 and row height 20 give 3 rows, so a firstIndex of 9
                    // is pulled back to 10 - 3 + 1 = 8.
                    firstIndex = items.size() - contentHeight / AppContext.defaultRowHeight + 1 ;
                }
            } else if ( null != rightTarget ) {
                // 跳转到右侧目标脚本
                ScriptState.currentScript = rightTarget ;
                // At the end of the list, RIGHT runs rightTarget the same way LEFT runs
                // leftTarget.
                AppContext.runCommand(rightTarget) ;
                rightTarget = null ;
                AppContext.screenManager.screens.removeElement(this) ;
                AppContext.screenManager.waitingInput = false ;
            }
        } else if (null == options) {
            // 无底部选项：任意键关闭
            if ( group > '\0' ) {
                // Any group above '\0' is written back through applyGroup with the prefix before
                // the panel closes on the key.
                AppContext.applyGroup(
                        prefix ,
                        group) ;
            }
            AppContext.screenManager.screens.removeElement(this) ;
            AppContext.screenManager.waitingInput = false ;
        } else if (null != options) {
            // 有底部选项：左软键 / 右软键
            if ( options[1] != null && key == -6) {
                // The left soft key acts only when there is a left label. With (cc:) entries it
                // opens a submenu built from them instead of closing the panel.
                if (null != menuItems) {
                    // 打开 (cc:) 子菜单
                    subMenu = AppContext.screenManager.createMenu(
                                    buildOptionsString(), false) ;
                } else {
                    // Without submenu entries, the left soft key runs prefix plus the left script
                    // entry and closes the panel.
                    closeWith(prefix + options[0]) ;
                }
            } else if ( options[3] != null && key == -7) {
                // The right soft key runs prefix plus the right script entry and closes the panel.
                closeWith(prefix + options[2]) ;
            }
        }
        // Every path returns -1000, including the early returns.
        return -1000 ;
    }

    // ================================================================
    //  触屏事件处理（handlePointer）
    //  返回 null = 已处理
    // ================================================================
    public final int[] handlePointer( int[] point ) {
        // A non-null point is a new tap; a null point with pointerPos set is a held press. Every
        // path returns null, since the final return is reached only when point is null.
        if (null != point) {
            // 左软键区域
            if ( AppContext.isLeftSoftKey( point ) ) {
                // pointerPos is cleared so that the soft-key tap is not later read as a held
                // press.
                AppContext.pointerPos = null ;
                handleKey(-6) ;
                return null ;
            }
            // 右软键区域
            if ( AppContext.isRightSoftKey( point ) ) {
                AppContext.pointerPos = null ;
                handleKey(-7) ;
                return null ;
            }

            // 上下箭头：转换为左右翻页
            if ( upY >= 0 && AppContext.hitTest(
                 point , AppContext.screenWidth - 40 ,
                 upY - 10 , 40 , 28 ) ) {
                // The arrow hit boxes are the rightmost 40 px of the screen, starting 10 px above
                // the arrow's Y, 28 px tall for up and 38 px for down. The arrows page like LEFT
                // and RIGHT rather than scrolling one row.
                handleKey(AppContext.canvas.getKeyCode(Canvas.LEFT)) ;
                AppContext.pointerPos = null ;
                return null ;
            }
            if ( downY >= 0 && AppContext.hitTest(
                 point , AppContext.screenWidth - 40 ,
                 downY - 10 , 40 , 38 ) ) {
                handleKey(AppContext.canvas.getKeyCode(Canvas.RIGHT)) ;
                AppContext.pointerPos = null ;
                return null ;
            }

            // 无子菜单：点击视为按 5 键
            if (null == subMenu) {
                // Without a submenu, any other tap is passed on as the 5 key.
                handleKey(Canvas.KEY_NUM5) ;
                return null ;
            }

            // 子菜单条目：首次点击选中，再次点击确认
            if (null != subMenu) {
                // Submenu rows are hit-tested as stacked bands starting at subMenu.contentBottom,
                // each as tall as its item and as wide as the submenu. A first tap on a row
                // selects it, and a second tap on the same row confirms it through the left soft
                // key.
                int relY = 0 ;
                for ( int i = 0; i < subMenu.items.size(); i ++ ) {
                    MenuItem item = (MenuItem) subMenu.items.elementAt(i) ;
                    if (AppContext.hitTest(
                            point , 0 ,
                            subMenu.contentBottom + relY ,
                            subMenu.width ,
                            item.height )) {
                        if (subMenu.selected != i) {
                            subMenu.selected = i ;
                        } else {
                            handleKey(-6) ;
                        }
                        return null ;
                    }
                    relY += item.height ;
                }
            }

            // Taps that hit no submenu row go to the shared pointer handling, and null is returned
            // whatever it reports.
            if (AppContext.handleCommonPointer(this)) {
                return null ;
            }
            return null ;
        }

        // 长按子菜单条目：确认
        if (null != AppContext.pointerPos) {
            if (null != subMenu) {
                int relY = 0 ;
                for ( int i = 0; i < subMenu.items.size(); i ++ ) {
                    MenuItem item = (MenuItem) subMenu.items.elementAt(i) ;
                    // A held press on a submenu row confirms it once pressCount passes 7;
                    // pointerPos is then cleared so the confirmation fires only once.
                    if (AppContext.hitTest(AppContext.pointerPos ,
                            0 ,
                            subMenu.contentBottom + relY ,
                            subMenu.width ,
                            item.height )
                            && AppContext.pressCount > 7) {
                        handleKey(-6) ;
                        AppContext.pointerPos = null ;
                        return null ;
                    }
                    relY += item.height ;
                }
            }
            return null ;
        }

        return point ;
    }

    // ================================================================
    //  辅助函数
    // ================================================================

    // 构建子菜单标记："<menu(s)(nonum)>|条目|条目..."
    private String buildOptionsString()
    {
        // Example: entries {"a", "b"} give "<menu(s)(nonum)>|a|b", which handleKey passes to
        // createMenu to build the submenu.
        StringBuffer sb = new StringBuffer( "<menu(s)(nonum)>" ) ;
        for ( int i = 0; i < menuItems.length; i ++ ) {
            sb.append( '|' ) ;
            sb.append( menuItems[i] ) ;
        }
        return sb.toString() ;
    }

    // 关闭菜单并执行对应脚本（ESC 则写回 group）
    private void closeWith(String val)
    {
        // ESC as the value goes back a group level instead of running a script. If the value
        // resolves to empty text, no script runs.
        if (val.equals("\u001b")) {
            AppContext.applyGroup(prefix, group) ;
        } else {
            String resolved = AppContext.expand(val) ;
            if ( resolved.length() > 0)
                AppContext.runCommand(resolved) ;
        }
        // The panel closes on both paths, after the group write-back or after the script runs.
        AppContext.screenManager.waitingInput = false ;
        AppContext.screenManager.screens.removeElement(this) ;
    }

    /**
     * handleMessages always returns 0.
     */
    public final byte handleMessages(Vector messages)
    {
        return 0 ;
    }

    // 把文本拆分为 MenuItem 加入列表，返回增加的总高度
    public final int layoutText(String src, char colour, int width)
    {
        // Static MenuItem flags are reset first so that state from earlier text does not affect
        // this layout.
        MenuItem.wrapping = false ;
        MenuItem.inTag = false ;
        int consumed = 0 ;
        int totalAdvance = 0 ;
        char baseColour = colour ;
        MenuItem.boldFlag = false ;
        MenuItem.formatFlag = false ;
        // Each MenuItem.layout call consumes text from consumed onward and returns the next
        // position, so the loop ends when the whole string is used. An empty string adds no rows
        // and returns 0.
        while ( consumed < src.length() ) {
            MenuItem item = new MenuItem() ;
            consumed = item.layout( src , consumed ,
                    width , colour , baseColour ) ;
            // The colour active at the end of one row is passed into the next, while baseColour
            // keeps the starting colour.
            colour = MenuItem.currentColor ;
            totalAdvance += item.height ;
            // Each height goes both into the returned sum and into the panel's totalHeight.
            totalHeight += item.height ;
            // Under (a), new rows start in state 2 so that paint can promote one of them to
            // selected.
            if (keepState)
                item.state = 2 ;
            items.addElement(item) ;
        }
        return totalAdvance ;
    }

    // ================================================================
    //  解析菜单标记
    // ================================================================
    public void parseMarkup( String markerText ) {
        // Options are read between index 4 and paramEnd. Each step checks the option that starts
        // at scanPos and then jumps past the next ')'; when no ')' remains, indexOf gives -1,
        // scanPos becomes 0 and the loop stops.
        int paramEnd = TextUtil.headerEnd( markerText ) ;
        int rawStart = 0 ;
        int scanPos = 4 ;
        // 逐个处理 "(...)" 参数
        while (scanPos > 0 && scanPos < paramEnd) {
            if ( markerText.startsWith("(c:", scanPos)) {
                // 底部选项：左|右
                String raw = markerText.substring(scanPos + 3 , markerText.indexOf(')', scanPos)) ;
                // The (c:) text splits at a bar. With "a|b|c" the first bar is followed by 'b',
                // not '[', so the split moves to the second bar, giving "a|b" and "c". With
                // "a|[x]" the split stays at the first bar.
                int insert = raw.indexOf('|') ;
                if ( insert > 0) {
                    if ( insert < raw.length() - 1 && raw.charAt(insert + 1) != '[' ) {
                        insert = raw.indexOf('|', insert + 1) ;
                    }
                    this.options = TextUtil.splitOptions(raw.substring( 0 , insert ) , raw.substring( insert + 1 )) ;
                } else {
                    // With no bar, or a bar at index 0, the whole text becomes the left option and
                    // the right option is empty.
                    this.options = TextUtil.splitOptions(raw, "") ;
                }
            } else if ( markerText.startsWith("(i)", scanPos)) {
                // (i) selects the framed background style and layout mode 0.
                state = 0 ;
                layoutMode = 0 ;
            } else if ( markerText.startsWith("(mm)", scanPos) ) {
                hasPortrait = true ;
                // rawStart records that (mm) or (_) was given, which turns off the vertical
                // centring further down.
                rawStart = 1 ;
            } else if ( markerText.startsWith("(x:", scanPos) ) {
                this.prefix = markerText.substring(scanPos + 3 , markerText.indexOf(')', scanPos)) ;
            } else if ( markerText.startsWith("(g:", scanPos) ) {
                this.group = markerText.charAt(scanPos + 3) ;
            } else if ( markerText.startsWith("(im:", scanPos) ) {
                TextUtil.layout.parseImages( markerText , true ) ;
            } else if ( markerText.startsWith("(_)", scanPos) ) {
                rawStart = 1 ;
            } else if ( markerText.startsWith("(t:", scanPos) ) {
                this.align = markerText.charAt(scanPos + 3) ;
            } else if ( markerText.startsWith("(a)", scanPos) ) {
                this.keepState = true ;
            } else if ( markerText.startsWith("(w)", scanPos) ) {
                this.scrolling = true ;
                visibleCount = 0 ;
            } else if ( markerText.startsWith( "(tou:", scanPos)) {
                touIcon = markerText.substring( scanPos + 5, markerText.indexOf(")", scanPos)) ;
                // Only 3, 5 and 7 are accepted.
                if ("3".equals(touIcon) || "5".equals(touIcon) || "7".equals(touIcon)) {
                    touIcon = "tou" + touIcon ;
                } else touIcon = null ;
            } else if ( markerText.startsWith("(u)", scanPos)) {
            } else if ( markerText.startsWith( "(l:", scanPos)) {
                leftTarget = markerText.substring(scanPos + 3, markerText.indexOf(')', scanPos)) ;
            } else if ( markerText.startsWith( "(r:", scanPos)) {
                rightTarget = markerText.substring(scanPos + 3, markerText.indexOf(')', scanPos)) ;
            } else if ( markerText.startsWith("(cc:", scanPos)) {
                String spec = markerText.substring(scanPos + 4,
                    markerText.indexOf(')', scanPos)) ;
                // 拆分子菜单条目
                Vector parsedItems = new Vector() ;
                // The spec is split on '|' and '[' through the canvas tokenizer; menuItems keeps
                // its previous value if no tokens come back.
                AppContext.canvas.tokenize(spec ,
                        0 , "|[" ) ;
                String ttScript ;
                while ( ( ttScript = AppContext.canvas.nextToken() ) != null)
                    parsedItems.addElement(ttScript) ;
                if (parsedItems.size() > 0) {
                    menuItems = new String[parsedItems.size()] ;
                    parsedItems.copyInto(menuItems) ;
                }
                // (cc:) installs its own fixed pair of soft-key options, replacing any options set
                // earlier in the header.
                this.options = TextUtil.splitOptions("[]{ok}\u64cd\u4f5c", "[cl]{del}\u8fd4\u56de") ;
            }
            scanPos = markerText.indexOf(')', scanPos) + 1 ;
        }

        String bodyText ;
        // group 处理
        if (group == '\0') {
            // group '\0' clears the shared group list. 'X' resets group to '\0', so nothing is
            // written back on close. Any other character registers the markup under that group.
            if (AppContext.groupItems.size() > 0)
                AppContext.groupItems.removeAllElements() ;
        } else if (group == 'X') {
            group = '\0' ;
        }
        else
            AppContext.registerGroup(markerText, this.group) ;

        // The content area sits 8 px in from each side of the screen.
        left = 8 ;
        contentWidth = AppContext.screenWidth - (left << 1) ;
        // 分离标题与正文（0x1D 分隔）
        int titleSepPos = markerText.indexOf(0x1D , paramEnd) ;
        // The title runs from just after the header to the 0x1D separator. It is laid out with a
        // width of 10000, far wider than the screen, and 5 px of spacing is added to its height.
        if ( titleSepPos > -1) {
            titleItem = new MenuItem() ;
            titleItem.layout(markerText.substring(
                    paramEnd + 1 ,
                    titleSepPos) , 0 , 10000 , '0' , '0' ) ;
            titleHeight = titleItem.height + 5 ;
            totalHeight += titleHeight ;
            String titleText = markerText.substring( paramEnd + 1, titleSepPos) ;
            // Both the title text and the body are also passed to the text processor with code
            // '9'.
            TextUtil.textProcessor.addMessages( titleText, '9', 0, null, null ) ;
            // paramEnd moves to the separator so that the body starts right after it.
            paramEnd = titleSepPos ;
        } else {
            titleItem = null ;
            // Without a title, layout mode 1 is used.
            layoutMode = 1 ;
        }

        bodyText = markerText.substring( paramEnd + 1) ;
        totalHeight += layoutText(bodyText, '0', contentWidth) ;

        TextUtil.textProcessor.addMessages(bodyText, '9', 0, null, null) ;
        // bottomY sits one line plus 9 px above the screen bottom. Example with screenHeight 320
        // and fontHeight 16: bottomY is 295. Text 100 high gives topY 195, while text no taller
        // than 64 px gets a four-line span of 64, minus the title height when there is a title.
        this.bottomY = AppContext.screenHeight - AppContext.fontHeight - 9 ;
        if (totalHeight > AppContext.fontHeight * 4) {
            this.topY = bottomY - totalHeight ;
        } else {
            this.topY = bottomY - (AppContext.fontHeight * 4) ;
            if ( titleItem != null) {
                topY -= titleHeight ;
            }
        }
        // shiftY is the height left over after the panel and a 30 px margin; without options it
        // also gives up one line for the hint.
        int shiftY = AppContext.screenHeight - 30 -
                (bottomY - topY) ;
        if (options == null) {
            // This default hint is used whenever no soft-key options were set.
            this.hint = "\u6309 5 \u952e\u7ee7\u7eed" ;
            shiftY -= AppContext.fontHeight ;
        }
        // 未指定 (mm)/(_) 时垂直居中
        if (rawStart == 0 && shiftY > 0) {
            // With the numbers above, 320 - 30 - 100 = 190, and minus 16 for the hint that leaves
            // 174, so both edges move up 87, to topY 108 and bottomY 208.
            topY -= shiftY / 2 ;
            bottomY -= shiftY / 2 ;
        }

        // Under (mm)/(_) with a hint, bottomY is capped at two lines plus 5 px above the screen
        // bottom so the hint fits. topY moves by the same amount so the height is kept.
        if (rawStart != 0 && null != hint && bottomY > (AppContext.screenHeight - AppContext.fontHeight * 2 - 5)) {
            // Example: screenHeight 320 and fontHeight 16 give a cap of 283, so a bottomY of 295
            // moves both edges up 12.
            topY = topY - (bottomY - (AppContext.screenHeight - AppContext.fontHeight * 2 - 5)) ;
            bottomY = AppContext.screenHeight - AppContext.fontHeight * 2 - 5 ;
        }

        // The minimum span is three lines, plus the title height when there is a title and one
        // more line for the hint when there are no options. Example: fontHeight 16, a 20 px title
        // and no options give 84.
        int minHeight = (AppContext.fontHeight * 3) ;
        if ( titleItem != null) {
            minHeight += titleItem.height ;
        }
        if ( options == null) {
            minHeight += AppContext.fontHeight ;
        }

        // A span shorter than the minimum is widened upward. Otherwise topY is recomputed as
        // bottomY minus totalHeight, which replaces the four-line padding applied above.
        if ( bottomY - topY < minHeight) {
            topY = bottomY - minHeight ;
        } else {
            topY = bottomY - (totalHeight) ;
        }
        // 顶部至少留 10 像素
        if ( topY < 10) {
            // topY is kept at 10 or more; rows that no longer fit above bottomY are left for
            // scrolling.
            topY = 10 ;
        }
    }

}
