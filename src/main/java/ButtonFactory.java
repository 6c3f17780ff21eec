import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The one sprite loader: a sprite id such as "54" or "12c" names the sheet image. Sprites whose
 * id starts with a number are listed in mapList as (number, sprite) pairs.
 */
public final class ButtonFactory {
    public static Vector mapList = new Vector();
    private static Hashtable sprites = new Hashtable();

    /** the sprite of id, loaded once; null when its sheet is missing */
    public static Sprite create(String id) {
        Sprite sprite = (Sprite) sprites.get(id);
        if (sprite != null) return sprite;
        Image sheet = AppContext.getImage(id);
        if (sheet == null) return null;
        sprite = new Sprite(sheet);
        sprites.put(id, sprite);
        int digits = 0;
        while (digits < id.length() && Character.isDigit(id.charAt(digits))) digits++;
        if (digits > 0 && !mapList.contains(id.substring(0, digits))) {
            mapList.addElement(id.substring(0, digits));
            mapList.addElement(sprite);
        }
        return sprite;
    }
}
