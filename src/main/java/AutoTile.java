/*
 * Draws one 16×16 map tile from four 8×8 quadrants, choosing each quadrant's art from a
 * neighbour-flag byte. The constructor splits a packed record into a header byte, a table of 20
 * cell bytes per animation frame, and the encoded image that follows. draw decodes the flags,
 * picks a cell per quadrant, and looks it up in the current frame's table. It then shifts the
 * image sideways so that an 8×8 clip window shows the matching column. The flag fields and
 * cellIndexes are rewritten on every draw call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AutoTile
{
	public Image image;
	private static final int CELLS_PER_FRAME = 20;
	public byte rowCount;
	public boolean mirrored;
	public byte tileData []; 
	public byte cellIndexes [] = new byte[4];
	public boolean topEdge, leftEdge, bottomEdge, rightEdge;
	public boolean fillTop, fillLeft, fillBottom, fillRight;
	public int frame;
	
	public AutoTile(byte source[], int offset, int length, int currentSet)
	{
		// The low nibble of the header holds the frame count minus one, so rowCount runs from 1 to
		// 16; bit 0x10 only changes the animation speed in draw.
		rowCount = (byte)((source[offset] & 0xF)+1);
		mirrored = (source[offset] & 0x10) >= 0x10;
		tileData = new byte[rowCount*CELLS_PER_FRAME];
		System.arraycopy(source, offset + 2, tileData, 0, rowCount*CELLS_PER_FRAME);
		if (ResourceManager.currentSet > -1 && currentSet != -1 && ResourceManager.tileCounts[ResourceManager.currentSet][currentSet] > 0)
		{
			// overwrite part of the embedded image data with the set-specific bytes
			byte [] extra = ResourceManager.loadResource("/d/"+currentSet+".tij"+ResourceManager.tileCounts[ResourceManager.currentSet][currentSet]);
			// Patches the caller's source array in place, 41 bytes into the image data, so it has
			// to run before createImage decodes those bytes.
			System.arraycopy(extra, 0, source, offset+2+rowCount*CELLS_PER_FRAME+1+40, extra.length); 
		}
		image = Image.createImage(source, 2 + offset+rowCount*CELLS_PER_FRAME, length - 2 - rowCount*CELLS_PER_FRAME);
	}
	
	public final void draw(Graphics g, int x, int y, byte type, int animFrame)
	{
		// Non-mirrored tiles advance one frame every four ticks and mirrored ones every two; for
		// example, tick 10 gives step 2 or step 5.
		if (!mirrored)
			animFrame >>= 2;
		else
			animFrame >>= 1;
		topEdge = (type & 1) > 0;
		leftEdge = (type & 2) > 0;
		bottomEdge = (type & 4) > 0;
		rightEdge = (type & 8) > 0;
		fillTop = (type & 16) > 0;
		fillLeft = (type & 32) > 0;
		fillBottom =  (type & 64) > 0;
		fillRight = (type & 128) > 0;
			
		// Each quadrant uses cell 0–3 by default, adds 4 or 8 for one edge flag, adds 12 for both,
		// or uses 16–19 when neither edge is set but its fill flag is; for example, type 3 (top
		// and left) gives cell 12 here.
		if (leftEdge && topEdge)
			cellIndexes[0] = 12;
		else if (leftEdge && !topEdge)
			cellIndexes[0] = 4;
		else if (!leftEdge && topEdge)
			cellIndexes[0] = 8;
		else if (!leftEdge && !topEdge && fillTop)
			cellIndexes[0] = 16;
		else
			cellIndexes[0] = 0;
		if (bottomEdge && topEdge)
			cellIndexes[1] = 13;
		else if (bottomEdge && !topEdge)
			cellIndexes[1] = 5;
		else if (!bottomEdge && topEdge)
			cellIndexes[1] = 9;
		else if (!bottomEdge && !topEdge && fillLeft)
			cellIndexes[1] = 17;
		else
			cellIndexes[1] = 1;
		if (leftEdge && rightEdge)
			cellIndexes[2] = 14;
		else if (leftEdge && !rightEdge)
			cellIndexes[2] = 6;
		else if (!leftEdge && rightEdge)
			cellIndexes[2] = 10;
		else if (!leftEdge && !rightEdge && fillBottom)
			cellIndexes[2] = 18;
		else
			cellIndexes[2] = 2;
		if (bottomEdge && rightEdge)
			cellIndexes[3] = 15;
		else if (bottomEdge && !rightEdge)
			cellIndexes[3] = 7;
		else if (!bottomEdge && rightEdge)
			cellIndexes[3] = 11;
		else if (!bottomEdge && !rightEdge && fillRight)
			cellIndexes[3] = 19;
		else
			cellIndexes[3] = 3;
		frame = rowCount > 0 ? animFrame % rowCount : 0;
		g.setClip(x, y, 8, 8);
		// Each table byte is an image column in 8-pixel units: a value of 3 moves the image 24
		// pixels left, so the clip shows image pixels 24–31.
		g.drawImage(image, x-(tileData[frame*CELLS_PER_FRAME+cellIndexes[0]] << 3), y, Graphics.TOP|Graphics.LEFT);
		g.setClip(x+8, y, 8, 8);
		g.drawImage(image, x+8-(tileData[frame*CELLS_PER_FRAME+cellIndexes[1]] << 3), y, Graphics.TOP|Graphics.LEFT);
		g.setClip(x, y+8, 8, 8);
		g.drawImage(image, x-(tileData[frame*CELLS_PER_FRAME+cellIndexes[2]] << 3), y+8, Graphics.TOP|Graphics.LEFT);
		g.setClip(x+8, y+8, 8, 8);
		g.drawImage(image, x+8-(tileData[frame*CELLS_PER_FRAME+cellIndexes[3]] << 3), y + 8, Graphics.TOP|Graphics.LEFT);
	}
		
}
