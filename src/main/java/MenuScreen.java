import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a screen: painting, key and pointer input, and a type query.
 */
public interface MenuScreen
{
	public void paint(Graphics g);
	public int handleKey(int i);
	public int[] handlePointer(int[] touchPos);
	public byte typeOf(Vector vector);
}
