/**
 * One fighter on the battle screen.
 */
public final class Fighter {
    public int id;
    public String spriteId, charmId;
    public String[] names;
    public int[] nameColors;
    public byte side, facing, pose;
    public int restPose;
    public int x, y, homeX, homeY, stepX, stepY, width, height;
    public boolean dead, selected, visible;
    public int hp, mp, shownHp, hpStep, hpPause;
    public boolean hpChanging, hpRising;
    public int damageTimer, damageX, damageY, damageSum;
    /** the speech bubble, two lines at most */
    public MenuItem[] bubbleLines;
    public int bubbleTimer, bubbleX = -1, bubbleY;

    public static Sprite findSprite(String id) {
        return ButtonFactory.create(id);
    }

    public void setName(String name, int limit) {
        names = new String[]{name};
        nameColors = new int[]{0xffffff};
    }

    /** lays the text out in at most two bubble lines */
    public void setEmotion(String text) {
        bubbleLines = new MenuItem[2];
        MenuItem.wrapping = false;
        int at = 0;
        for (int i = 0; i < 2 && at < text.length(); i++) {
            bubbleLines[i] = new MenuItem();
            at = bubbleLines[i].layout(text, at, 100, '8', '8');
        }
    }
}
