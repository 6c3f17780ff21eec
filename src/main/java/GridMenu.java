/*
 * Shows a rows×cols grid of laid-out MenuItem cells, with an optional header row, a selection
 * highlight and soft-key labels. parseLayout must run first: it sizes the cells and column widths
 * and fills every field the other methods read. handleKey moves a single linear selection index,
 * row*cols+col, and on activation sends keyPrefix plus the cell's bracketed text to
 * AppContext.runCommand before removing this screen. paint stores headerHeight and scrolls the
 * origin toward the selection. handlePointer then repeats paint's geometry to turn taps into
 * selection or activation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GridMenu implements MenuScreen
{
	private int rows, cols;
	public int headerHeight;
	private MenuItem cells[][],  header;
	private int colWidths[];
	private char align = 'l';
	private int rowHeight = AppContext.defaultRowHeight;
	public String softKeys[];
	private boolean rowMode, noFocus = false, noFirst = false, drawLines = true;
	private int selected , contentWidth, originX, originY, bgPending = -1;
	private String keyPrefix = "";
	
	public final boolean parseLayout(String layout)
	{
            // Option scanning starts at index 6 and stops at the first '>'. After each option, pos
            // jumps past the next ')'; if there is none, indexOf gives -1, pos becomes 0 and the
            // loop ends.
            int pos = 6;
            String r;
            
            int headerEnd = layout.indexOf('>');
            while (pos > 0 && pos < headerEnd)
            {
                    if (layout.startsWith("(c:", pos))
                    {
                            r = layout.substring(pos+3, layout.indexOf(')', pos));
                            int pos2 = r.indexOf('|');
                            softKeys = TextUtil.splitOptions(r.substring(0, pos2),r.substring(pos2+1));
                    }
                    else if (layout.startsWith("(cells:", pos))
                    {
                            r = layout.substring(pos+7, layout.indexOf(")", pos));
                            int pos2 = r.indexOf('*');
                            rows = Integer.parseInt(r.substring(0, pos2));
                            cols = Integer.parseInt(r.substring(pos2+1));
                            cells = new MenuItem[rows][cols];
                            colWidths = new int[cols];
                            for (int i = 0; i < colWidths.length; )
                            {
                                    colWidths[i++] = 2 * AppContext.unit;
                            }
                    }
                    else if (layout.startsWith("(x:", pos))
                            keyPrefix = layout.substring(pos+3, layout.indexOf(')', pos));
                    else if (layout.startsWith("(sel:", pos))
                    {
                            r = layout.substring(pos+5, layout.indexOf(")", pos));
                            selected = Integer.parseInt(r);
                            // The clamp uses the row and column counts parsed so far, so (cells:)
                            // has to come before (sel:).
                            if (selected > rows * cols - 1)
                                    selected = rows * cols - 1;
                    }
                    else if (layout.startsWith("(align:", pos))
                            align = layout.charAt(pos+7);
                    else if (layout.startsWith("(spl:", pos))
                    {
                            r = layout.substring(pos+5, layout.indexOf(")", pos));
                            int pos2 = r.indexOf('*');
                            int column = Integer.parseInt(r.substring(0, pos2));
                            int w = Integer.parseInt(r.substring(pos2+1));
                            // For example, (spl:1*3) makes column 1 three half-units wide; this
                            // writes into colWidths, so it needs an earlier (cells:).
                            colWidths[column] = AppContext.unit * w/2;
                    }
                    else if (layout.startsWith("(row)", pos))
                            rowMode = true;
                    else if (layout.startsWith("(noFocus)", pos))
                            noFocus = true;
                    else if (layout.startsWith("(noFirst)", pos))
                    {
                            noFirst = true;
                            // A default selection in row 0 moves to the same column of row 1,
                            // since row 0 is then never selectable.
                            if (selected == 0)
                                    selected += cols;
                    }
                    else if (layout.startsWith("(noline)", pos))
                            drawLines = false;
                    else if (layout.startsWith("(bg)", pos))
                            bgPending = -1; 
                    pos = layout.indexOf(")", pos)+1;

               }
		  
		  if (cols == 0 || rows == 0)
                    return false;

		  contentWidth = 0;
		  int i = 0;
		  for (; i < colWidths.length; i++)
		  {
			  contentWidth += colWidths[i];
		  }
		
		  // A grid narrower than the screen is centred; a wider one keeps originX at 0 and scrolls
		  // horizontally.
		  if (contentWidth < AppContext.screenWidth)
			  originX = AppContext.screenWidth/2 - contentWidth/2;
		  
		  int startPos = headerEnd + 1;
		  Vector row;
		  // Unless the body begins with "|[", the text between '>' and the next '|' becomes the
		  // header item.
		  if (!layout.startsWith("|[", headerEnd + 1))
		  {
			int pos2 = layout.indexOf("|", startPos);
                  header = new MenuItem();
			MenuItem.boldFlag = false;
			MenuItem.formatFlag = false;
			header.layout(layout.substring(headerEnd + 1, pos2),0, 1000, '9','9');
			startPos = pos2;
		  }
		  // Rows are separated by '/'; each row is split into cells by '|', starting from the
		  // row's second character.
		  AppContext.canvas.tokenize(layout, startPos, "/");
		  row = new Vector();
		  while ((r = AppContext.canvas.nextToken()) != null) 
		  {
			 row.addElement(r);
		  }
		  int nextCell;
		  MenuItem.boldFlag = false;
		  MenuItem.formatFlag = false;
		  for (int y = 0; (y < rows) && (y < row.size()); y++)
		  {
			  r = (String)row.elementAt(y);
			  if (r.length() > 0)
			  {
				int x = 0;
				AppContext.canvas.tokenize(r, 1, "|");
				  do
				  {
					  r = AppContext.canvas.nextToken();
					  if (r == null)
						  break;
					  // An empty token leaves the cell null but still uses up a column; tokens
					  // beyond cols, and rows beyond rows, are dropped.
					  if (r.length() > 0)
					  {
						  MenuItem c = new MenuItem();
						  // Text inside the leading brackets is the command sent on activation;
						  // only the rest of the token is laid out for display.
						  if (r.charAt(0) == '[')
						  {
							 nextCell = r.indexOf(']');
							 c.text = r.substring(1, nextCell);
							r = r.substring(nextCell + 1);						  
					  }				  
					  c.layout(r, 0, 1000, '9', '9');
					  cells[y][x] = c;
					  // Every row takes the height of the tallest cell, and never less than the
					  // default row height.
					  if (rowHeight < c.height)
						rowHeight = c.height;
					  }
				  x++;
				 if (x >= cols)
					  break;
					} while (true);
			   }				
		   }
		  if (softKeys == null)
			  softKeys = TextUtil.splitOptions("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
		  return true;
	}

	/**
	 * Always returns -1000. Arrow keys wrap within the grid, and when noFirst is set they skip row
	 * 0.
	 */
	public final int handleKey(int key)
	{
		int mapped;
		mapped = AppContext.mapKey(key);
		 
		if (mapped == Canvas.UP)
		{
			// Example with 3 rows, 2 columns and noFirst: from index 3, UP gives 1, which lies in
			// row 0, so it moves to 2*2+1 = 5, the last row.
			if (selected >= cols)
				selected -= cols;
			else
                            selected += (cols * (rows - 1)); 
			if (noFirst && selected < cols)
                            selected = (cols * (rows - 1)) + selected;
		}
		 else if (mapped == Canvas.DOWN)
			 {
				// From the last row, the modulo wraps to row 0; with noFirst, the next check lands
				// on row 1 instead, so index 5 becomes 3.
				if (selected < cols * (rows - 1))
					  selected += cols;
				else
					  selected %= cols;
				if (noFirst && selected < cols)
					  selected = cols + selected;
			 }
			 else if (mapped == Canvas.LEFT)
			 {
			// LEFT and RIGHT step through the flat index, crossing row ends and wrapping between
			// the first and last cell.
			selected --;
			if (selected < 0)
				selected = cols * rows - 1;
			if (noFirst && selected  < cols)
				selected = cols * (rows - 1) + selected;
		}
		else if (mapped == Canvas.RIGHT)
		{
			selected ++;
			if (selected > cols * rows - 1)
				selected = 0;
			if (noFirst && selected < cols)
				selected = cols + selected;
		}
		// raw key codes -7 and -6 are the soft keys
		else if (key == -7)
		{
			// Key -7 sends keyPrefix followed by '?' and closes the grid, whatever is selected.
			AppContext.runCommand(keyPrefix + '?');
			AppContext.screenManager.screens.removeElement(this);
		}
		else if (mapped == Canvas.FIRE || key == -6)
		{
			// In row mode, the first cell in the selected row that has command text decides the
			// command, whichever column is selected.
			if (rowMode)
			{
				int y = selected / cols;
				for (int x = 0; x < cells[y].length; ++x)
				{
					if (cells[y][x] != null && cells[y][x].text != null)
					{
						AppContext.runCommand(keyPrefix + cells[y][x].text);
						AppContext.screenManager.screens.removeElement(this);
						return -1000;
					}
				}
			}
			else
			{
				if (cells[selected / cols][selected % cols] != null && cells[selected / cols][selected % cols].text != null)
				{
					AppContext.runCommand(keyPrefix + cells[selected / cols][selected % cols].text);
					AppContext.screenManager.screens.removeElement(this);
				}
			}
		}
		return -1000;
	}
	
	/**
	 * Every path returns null. Soft-key areas and two 20-pixel arrow hotspots at the right edge
	 * are tested before any cell.
	 */
	public final int[] handlePointer(int[] point)
	{
		if (point == null)
			return null;
		if (AppContext.isLeftSoftKey(point))
		{
			AppContext.pointerPos = null;
			handleKey(-6);
			return null;
		}
		if (AppContext.isRightSoftKey(point))
		{
			AppContext.pointerPos = null;
			handleKey(-7);
			return null;
		}
		if (AppContext.hitTest(point, AppContext.screenWidth - 20, 0, 20, 20))
		{
			handleKey(AppContext.canvas.getKeyCode(Canvas.UP));
			AppContext.pointerPos = null;
			return null;
		}
		if (AppContext.hitTest(point, AppContext.screenWidth - 20,AppContext.screenHeight - 30,20, 20))
		{
			handleKey(AppContext.canvas.getKeyCode(Canvas.DOWN));
			AppContext.pointerPos = null;
			return null;
		}
		// headerHeight is set by paint, so hits are tested against the layout of the last painted
		// frame.
		int py = headerHeight;
		for (int i = 0; i < cells.length; i++)
		{
			for (int j = 0; j < cells[i].length; j++)
			{
				if (cells[i][j] != null)
				{
				   int px = originX + columnOffset(j);
					if (align == 'r')
						px += colWidths[j] - cells[i][j].width;
					else if (align == 'c')
						px += colWidths[j]/2 - cells[i][j].width/2;
					if (AppContext.hitTest(point, px, originY + py, cells[i][j].width, rowHeight))
					{
						// The first tap on a cell selects it; a second tap on the same cell
						// activates it through the -6 key path.
						if (selected != i * cols + j)
							selected = i * cols + j;
						else 
							handleKey(-6);
						return null;
					}
				}
			}
			py += rowHeight;
		}
		return null;
	}
	
	public final byte handleMessages(Vector messages)  
	{
		return 0;		
	}
	
	/**
	 * Takes the selected cell's screen position and moves the origin by at most 16 pixels per
	 * call, so paint scrolls the view over several frames.
	 */
	private void scrollIntoView(int x, int y)
	{
		if (x < 0)
		{
			originX += 16;
			if (originX > 0)
				originX = 0;
		}
		else if (x + colWidths[selected % cols] > AppContext.screenWidth)
			originX -= 16;

		if (y <= (header == null ? 0 : header.height) + (noFirst ? rowHeight : 0))
		{
			originY+=16;
			if (originY > 0)
				originY = 0;
		}
		// The bottom 22 pixels are kept clear. For example, with a 320-pixel screen and 20-pixel
		// rows, a cell at y=300 triggers the shift.
		if (y + rowHeight > AppContext.screenHeight - 22)
			originY -= 16;
	}
	 
	/**
	 * Returns the summed width of the columns left of col; columnOffset(cols) is the full width,
	 * which places the right border line.
	 */
	private int columnOffset(int col)
	{
		int w = 0;
		for (int i = 0; i < col; i++)
		{
			w += colWidths[i];
		}
		return w;
	}
	public final void paint(Graphics g)
	{
		int y = 0, xstart, ystart, i ,j, visibleRows = 0;
		
		if (bgPending == -1)
			AppContext.canvas.drawImage(g,"tou7", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
		headerHeight =  header == null ? 0 : header.height;
		// Scrolling happens before anything is drawn, so this frame already uses the updated
		// origin.
		scrollIntoView(originX + columnOffset(selected % cols), originY + rowHeight*(selected / cols) + headerHeight);
		if (header != null && originY >= -headerHeight)
				header.draw(g, 57,originX, originY, false);
		// Counts the rows whose bottom edge stays above the bottom margin. Example: origin 0, no
		// header, 20-pixel rows, 320-pixel screen: row 15's top at 300 exceeds 298, so visibleRows
		// is 14.
		for (i = 0; i <= rows; i++)
		{
			if ((originY + headerHeight + (rowHeight * i)) > AppContext.screenHeight - 22)
		    {
				 visibleRows = i - 1;
				 break;
		 	}
			visibleRows = i;
		}
		if (visibleRows > rows)
			visibleRows = rows;
		if (!noFocus)
		{
			 xstart = originX + columnOffset(selected % cols);
			 ystart = originY + rowHeight*(selected / cols) + headerHeight;
			 // The highlight is drawn only while the selected row lies within the counted visible
			 // rows.
			 if (ystart < originY + headerHeight + rowHeight*visibleRows)
			 {
				 g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
				 g.setColor(0x21849c);
				 if (rowMode)
					   g.fillRect(originX, ystart,contentWidth, rowHeight);
				 else
					   g.fillRect(xstart, ystart, colWidths[selected % cols], rowHeight);
			  }
		}
		if (drawLines)
		{
			g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
			g.setColor(0xffffff);
			ystart = originY + headerHeight;
			// one line above each visible row and one below the last
			for (j = 0; j <= visibleRows; j++)
			{
			   g.drawLine(originX, ystart + rowHeight*j, originX + contentWidth, ystart + rowHeight * j);
			}
			for (i = 0; i <= cols; i++)
			{
			   g.drawLine(originX + columnOffset(i), ystart, originX + columnOffset(i), ystart + rowHeight*visibleRows);
			}
		}
		// Cells are laid out from row 0 at originY plus the header height, in the same way
		// handlePointer lays them out for hit testing.
		y = headerHeight;
		for (i = 0; i < cells.length; i++)
		{
			for (j = 0; j < cells[i].length; j++)
			{
				if (cells[i][j] != null)
				{
					xstart = originX + columnOffset(j);
					if (align == 'r')
						xstart += colWidths[j] - cells[i][j].width;
					else if (align == 'c')
						xstart += colWidths[j]/2 - cells[i][j].width/2;
					cells[i][j].draw(g, 57, xstart, originY + y, false);
				}
			}
			y += rowHeight;
			// Stops after the last visible row, leaving i at that row; the down arrow below
			// appears only when rows remain past it.
			if (header == null ? y >= rowHeight*visibleRows : y >= rowHeight*visibleRows + header.height)
			   break;
		   }
			// The arrows bob vertically with AppContext.frame % 4. The up arrow appears whenever
			// the grid has scrolled upward.
			if (originY < 0)
				AppContext.canvas.drawArrow(g, AppContext.screenWidth - 10, AppContext.frame % 4, 2);
			if (i < cells.length - 1)
			   AppContext.canvas.drawArrow(g, AppContext.screenWidth - 10, (AppContext.screenHeight - 30) - AppContext.frame % 4, 3);
			// Only entries 1 and 3 of the array from TextUtil.splitOptions are used as the left
			// and right labels.
			if (softKeys != null)
			   AppContext.canvas.drawSoftKeys(g, softKeys[1], softKeys[3], false);
	}
}
