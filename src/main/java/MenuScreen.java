import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a screen: painting, key and pointer input, and the waiting message lines.
 */
public interface MenuScreen
{
	public void paint(Graphics g);
	public int handleKey(int key);
	public int[] handlePointer(int[] point);
	public byte handleMessages(Vector messages);
}
