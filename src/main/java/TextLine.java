import javax.microedition.lcdui.Graphics;

/**
 * One line holding mixed MenuItem and ImageItem elements.
 */
public final class TextLine {

    /** elements */
    public Object[] items;
    /** max element height, used for vertical centering */
    public int maxHeight;
    /** total width of the elements */
    public int totalWidth;
    /** number of image elements */
    public int imageCount;

    /** append an image element */
    public final void addImage(ImageItem image) {
        // The first element sets the size. Its 2 gap pixels count already, as paintItems draws
        // them once another element joins the line.
        if (items == null) {
            items = new Object[1];
            items[0] = image;
            maxHeight = image.height;
            totalWidth = image.width + 2;
            imageCount = 1;
            return;
        }
        // The array grows by one slot per element and is copied each time.
        Object[] newItems = new Object[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        newItems[items.length] = image;
        if (maxHeight < image.height) maxHeight = image.height;
        // Later images add 2 pixels, matching the 1-pixel gap paintItems puts on each side of an
        // image.
        totalWidth += image.width + 2;
        items = newItems;
        // imageCount counts images only, and addText leaves it unchanged.
        imageCount++;
    }

    /** append a text element */
    public final void addText(MenuItem text) {
        if (items == null) {
            items = new Object[1];
            items[0] = text;
            maxHeight = text.height;
            totalWidth = text.width;
            return;
        }
        Object[] newItems = new Object[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        newItems[items.length] = text;
        if (maxHeight < text.height) maxHeight = text.height;
        totalWidth += text.width;
        items = newItems;
    }

    /** draw all elements centered on y */
    public final void paintItems(Graphics g, int x, int y,
                                 int selected, boolean lined) {
        // At least one element must have been added. A line holding a single image draws it alone,
        // centered on the screen when its align is 'c'.
        if (items.length == 1 && imageCount == 1) {
            ImageItem image = (ImageItem) items[0];
            if (image.align == 'c')
                x = AppContext.screenWidth / 2 - image.width / 2;
            image.draw(g, x, y + maxHeight / 2 - image.height / 2,
                    selected, lined);
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof MenuItem) {
                MenuItem m = (MenuItem) items[i];
                // Elements are centered vertically. With maxHeight 24, an item of height 12 is
                // drawn 6 pixels down.
                m.draw(g, 57, x, y + maxHeight / 2 - m.height / 2, false);
                x += m.width;
            } else {
                ImageItem image = (ImageItem) items[i];
                x++;
                image.draw(g, x, y + maxHeight / 2 - image.height / 2,
                        selected, lined);
                x += image.width + 1;
            }
        }
    }

    /** join the string forms of the image elements held by this line */
    public final String toString() {
        // Text elements are skipped, so a line holding only text gives an empty string.
        if (imageCount > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < items.length; i++)
                if (items[i] instanceof ImageItem)
                    sb.append(((ImageItem) items[i]).toString());
            return sb.toString();
        }
        return "";
    }
}
