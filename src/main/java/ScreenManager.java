import java.util.Vector;

/**
 * The stack of screens drawn over the base screen; the last one gets the keys first.
 */
public final class ScreenManager {
    public Vector screens = new Vector();
    /** a screen is waiting for the player's choice */
    public boolean waitingInput;
    /** 1 while the chat screen is open */
    public int state;
    public int scrollOffset;
    /** the action menu held back while the map widget shows */
    public String pendingMenu;
    public Widget activeWidget;

    public Menu createMenu(String text, boolean show) {
        Menu menu = new Menu((byte) 3);
        menu.parseMarkup(text, show);
        if (show) {
            screens.addElement(menu);
            waitingInput = true;
        }
        return menu;
    }
}
