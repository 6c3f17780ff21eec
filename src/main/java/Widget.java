/*
 * Turns a map description string into per-node byte records, node names, info texts and edge
 * coordinates. It lays them out on a grid scaled to the screen and draws them with a blinking
 * cursor, entry and exit icons, and a text panel. loadMap must run first: it fills the arrays,
 * calls computeLayout to set the bounds, cellSize and origin, and adds the widget to
 * AppContext.screenManager; paint, handleKey, moveCursor and handlePointer all read those fields.
 * Keys and taps move the cursor or open a popup menu, and handleMessages hands each string to
 * handleCommand, which sends it with the map name and the selected node's 16-bit id. Headers are
 * cached in AppContext.history so a later load can name a header by its key alone.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget implements MenuScreen {
   // Six bytes per node: x, y, colour index, flags, id high byte, id low byte.
   public byte[] nodeData;
   public String[] nodeNames;
   // Four values per edge: x1, y1, x2, y2 in grid units.
   public byte[] edgeData;
   public String title;
   /**
    * Index of the selected node, kept in 0..nodeCount-1 by handleKey, moveCursor and
    * handlePointer.
    */
   public int cursor;
   public int nodeCount;
   /**
    * Node indices whose ids match the footer's entry and exit ids; -1 when there is no match or
    * the id is 0xFFFF.
    */
   public int entryIndex = -1;
   public int exitIndex = -1;
   /**
    * Appended, with the selected node id, to every command that handleCommand sends.
    */
   public String mapName;
   /**
    * A strip of 16x16 frames shared by all instances and loaded on the first successful parse.
    */
   public static Image iconImage;
   /**
    * Grid bounds recomputed by computeLayout, starting from sentinels of 100 and 0.
    */
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   public Menu popup;
   /**
    * Per-node index into AppContext.knownNames, or -1 when the name is not found; null when the
    * map has no link list.
    */
   public int[] nodeLinks;
   /**
    * Pixel size of one grid unit, at most 24, or fallbackSize when the grid is too dense.
    */
   public int cellSize;
   public int originX;
   public int originY;
   public int availHeight;
   public int fallbackSize;
   /**
    * Indexed by a node's colour digit modulo the seven entries, so digits 7..15 wrap back to the
    * start.
    */
   public int[] colorPalette = new int[]{0xffffff, 0x06d3a8, 0xa9e714, 0xef3d2a, 0xf3f30d, 0xc0c0c0, 0xf78102};
   /**
    * Two characters per node, aligned with the node order.
    */
   public String nodeCodes = null;
   public String[] nodeInfos;
   public MenuPanel infoPanel;
   /**
    * Cursor value for which infoPanel was last built; -1 forces a build on the first paint.
    */
   public int lastDrawn = -1;
   /**
    * Set when the footer's fourth token is "s"; it hides the node squares and the corner icon.
    */
   public boolean isSimple;
   public boolean infoVisible = true;

   /**
    * Header and footer are split at char 22; a leading char 21 means the header is used as is,
    * skipping the history. Returns false when a keyless header is not cached, or when any parse
    * step throws.
    */
   public final boolean loadMap(String data) {
      // Recomputed on every load so the layout follows the current screen and font metrics.
      this.availHeight = AppContext.screenHeight - AppContext.fontHeight - 12;
      this.fallbackSize = AppContext.fontHeight * 8 / 3;
      boolean escaped = false;

      try {
         // An empty string makes charAt throw, which the catch turns into false.
         if (data.charAt(0) == 21) {
            data = data.substring(1);
            escaped = true;
         }

         // If char 22 is absent, indexOf gives -1 and substring throws, so the load fails.
         int separator = data.indexOf("\u0016");
         String header = data.substring(0, separator);
         String footer = data.substring(separator + 1);
         separator = header.indexOf("\u0017");
         int index;
         if (!escaped) {
            // The history keeps key/value pairs; a header without a key refers to a cached one.
            if (separator >= 0) {
               // Caps the history at 20 entries (10 pairs). Removing index 1 before index 0 drops
               // the oldest pair without shifting the second removal.
               if (AppContext.history.size() >= 20) {
                  AppContext.history.removeElementAt(1);
                  AppContext.history.removeElementAt(0);
               }

               boolean found = false;

               // Keys sit at even indices and values at odd ones; a matching key gets its value
               // replaced, and the header becomes the text after char 23.
               for (index = 0; index < AppContext.history.size(); index += 2) {
                  if (AppContext.history.elementAt(index).equals(header.substring(0, separator))) {
                     String rest = header.substring(separator + 1);
                     AppContext.history.setElementAt(header = rest, index + 1);
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  AppContext.history.addElement(header.substring(0, separator));
                  header = header.substring(separator + 1);
                  AppContext.history.addElement(header);
               }
            } else {
               // Searches from the newest pair backwards, comparing the whole header to each key;
               // the loop has no body.
               for (index = AppContext.history.size() - 2; index >= 0 && !header.equals(AppContext.history.elementAt(index)); index -= 2) {
               }

               // Moves the found pair to the end, so it is evicted last, e.g. [a, A, b, B] with
               // key "a" becomes [b, B, a, A].
               if (index >= 0) {
                  String key = (String)AppContext.history.elementAt(index);
                  header = (String)AppContext.history.elementAt(index + 1);
                  AppContext.history.removeElementAt(index);
                  AppContext.history.removeElementAt(index);
                  AppContext.history.addElement(key);
                  AppContext.history.addElement(header);
               } else {
                  // An unknown key is requested with "mps e" and the load stops before any widget
                  // state changes.
                  AppContext.send("mps e " + header);
                  return false;
               }
            }
         }

         AppContext.canvas.tokenize(header, 0, "|");
         String titleText = AppContext.canvas.nextToken();
         String nodeList = AppContext.canvas.nextToken();
         String edgeList = AppContext.canvas.nextToken();
         String linkList = AppContext.canvas.nextToken();
         AppContext.canvas.tokenize(footer, 0, "|");
         int entryId = Integer.parseInt(AppContext.canvas.nextToken());
         int exitId = Integer.parseInt(AppContext.canvas.nextToken());
         this.mapName = AppContext.canvas.nextToken();
         // Only the fourth and sixth footer tokens are null-checked; the entry and exit ids must
         // be present, or parseInt throws.
         String token = AppContext.canvas.nextToken();
         if (token != null && token.equals("s")) {
            this.isSimple = true;
         } else {
            this.isSimple = false;
         }

         this.nodeCodes = AppContext.canvas.nextToken();
         token = AppContext.canvas.nextToken();
         // A non-empty sixth footer token overrides the link list from the header.
         if (token != null && !"".equals(token)) {
            linkList = token;
         }

         this.title = titleText;
         AppContext.canvas.tokenize(nodeList, 0, ",");
         // The node list starts with the node count in hex, e.g. "1a" gives 26.
         this.nodeCount = Integer.parseInt(AppContext.canvas.nextToken(), 16);
         this.nodeData = new byte[this.nodeCount * 6];
         this.nodeNames = new String[this.nodeCount];
         this.edgeData = new byte[edgeList.length()];
         this.nodeInfos = new String[this.nodeCount];
         index = 0;

         // Each token holds four single hex digits, two hex byte pairs, then the name with
         // optional "$" info. For example "3205012c..." gives x=3, y=2, colour 0, flags 5, id
         // 0x012c = 300.
         while ((token = AppContext.canvas.nextToken()) != null) {
            for (int digit = 0; digit < 4; ++digit) {
               this.nodeData[index + digit] = (byte)Integer.parseInt(String.valueOf(token.charAt(digit)), 16);
            }

            this.nodeData[index + 4] = (byte)Integer.parseInt(token.substring(4, 6), 16);
            this.nodeData[index + 5] = (byte)Integer.parseInt(token.substring(6, 8), 16);
            // Masking with 255 undoes byte sign extension, so bytes 0x01 and 0x2c give 256 + 44 =
            // 300.
            int nodeId = ((this.nodeData[index + 4] & 255) << 8) + (this.nodeData[index + 5] & 255);
            if (nodeId == entryId && entryId != 0xFFFF) {
               this.entryIndex = index / 6;
            }

            if (nodeId == exitId && exitId != 0xFFFF) {
               this.exitIndex = index / 6;
            }

            int infoStart = token.indexOf("$");
            String info;
            if (infoStart != -1) {
               this.nodeNames[index / 6] = token.substring(8, infoStart);
               info = token.substring(infoStart + 1);
            } else {
               this.nodeNames[index / 6] = token.substring(8);
               info = "\u6ca1\u6709\u76f8\u5173\u4fe1\u606f";
            }

            this.nodeInfos[index / 6] = info;
            index += 6;
         }

         // Each edge character is one hex digit; every four digits give x1, y1, x2 and y2.
         for (index = 0; index < edgeList.length(); ++index) {
            this.edgeData[index] = (byte)Integer.parseInt(String.valueOf(edgeList.charAt(index)), 16);
         }

         // The cursor starts on the exit node, else on the entry node, else it keeps its current
         // value (0 for a new widget).
         if (this.exitIndex != -1) {
            this.cursor = this.exitIndex;
         } else if (this.entryIndex != -1) {
            this.cursor = this.entryIndex;
         }

         // The result is ignored; on a dense grid cellSize falls back while the origin keeps its
         // previous values.
         this.computeLayout();
         if (iconImage == null) {
            iconImage = AppContext.getImage("mp");
         }

         // The previously active map widget leaves the screen list, and this one is appended at
         // the end below.
         if (AppContext.screenManager.activeWidget != null) {
            AppContext.screenManager.screens.removeElement(AppContext.screenManager.activeWidget);
         }

         if (linkList != null && !"".equals(linkList)) {
            AppContext.canvas.tokenize(linkList, 0, "&");
            // Link i is matched to knownNames by exact string equality; unmatched links stay -1.
            this.nodeLinks = new int[this.nodeCount];

            for (int link = 0; (linkList = AppContext.canvas.nextToken()) != null; ++link) {
               this.nodeLinks[link] = -1;

               for (int known = 0; known < AppContext.knownNames.length; ++known) {
                  if (linkList.equals(AppContext.knownNames[known])) {
                     this.nodeLinks[link] = known;
                     break;
                  }
               }
            }
         }

         // Reached only when parsing and layout did not throw, so a failed load never adds this
         // widget to the screen list.
         AppContext.screenManager.activeWidget = this;
         AppContext.screenManager.screens.addElement(this);
         AppContext.pendingTarget = -1;
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Always returns -1000, and ignores input while a popup is open. Left and right wrap, e.g. with
    * 5 nodes, left from node 0 goes to node 4.
    */
   public final int handleKey(int keyCode) {
      if (keyCode != -1000 && this.popup == null) {
         int action = keyCode == -1000 ? -1000 : AppContext.canvas.getGameAction(keyCode);
         // Left and right step through nodes with wrap-around.
         if (action == Canvas.LEFT) {
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = this.nodeCount - 1;
            }
         } else if (action == Canvas.RIGHT) {
            ++this.cursor;
            if (this.cursor > this.nodeCount - 1) {
               this.cursor = 0;
            }
         } else if (action == Canvas.UP) {
            this.moveCursor(true);
         } else if (action == Canvas.DOWN) {
            this.moveCursor(false);
         } else if (keyCode == Canvas.KEY_STAR) {
            this.infoVisible = !this.infoVisible;
         } else if (keyCode == -7) {
            if (this.popup != null) {
               AppContext.screenManager.screens.removeElement(this.popup);
            }

            AppContext.screenManager.screens.removeElement(this);
            AppContext.screenManager.activeWidget = null;
         } else if (action == Canvas.FIRE || keyCode == -6) {
            if (this.popup != null) {
               AppContext.screenManager.screens.removeElement(this.popup);
            }

            this.popup = AppContext.screenManager.createMenu(AppContext.screenManager.pendingMenu, true);
            return -1000;
         }

         return -1000;
      } else {
         return -1000;
      }
   }

   /**
    * Array elements are skipped and stay in the vector, while strings go to handleCommand. The
    * first negative result is returned at once; otherwise the result is 0.
    */
   public final byte handleMessages(Vector messages) {
      int index;
      // Handled entries are removed, so the index only advances past unhandled ones.
      for (index = 0; index < messages.size(); ) {
         Object element = messages.elementAt(index);
         byte result = 0;
         if (!element.getClass().isArray()) {
            result = this.handleCommand((String)element);
         }

         if (result != 0) {
            // The size check protects against a handler that has already shrunk the vector.
            if (messages.size() > index) {
               messages.removeElementAt(index);
            }

            if (result < 0) {
               return result;
            }
         } else {
            ++index;
         }
      }

      return 0;
   }

   /**
    * Both branches send "~", the command, the map name and the selected node's decimal id, e.g.
    * "~map move world 300". Commands ending in " ?" are not sent.
    */
   public final byte handleCommand(String command) {
      if (command.startsWith("map move")) {
         // Flag value 5 marks a place that has not been explored yet.
         if (this.nodeData[this.cursor * 6 + 3] == 5) {
            AppContext.messages.addElement("<pmg>\u90a3\u4e2a\u5730\u65b9\u60a8\u5c1a\u672a\u63a2\u7d22\uff0c\u8bf7\u63a2\u7d22\u8fc7\u518d\u8bd5\u3002");
         } else {
            int nodeId = (0xFF00 & this.nodeData[this.cursor * 6 + 4] << 8) + (this.nodeData[this.cursor * 6 + 5] & 255);
            AppContext.send("~" + command + " " + this.mapName + " " + nodeId);
            // Every map except "world" also pushes a LoadingScreen after a move request.
            if (!this.mapName.equals("world")) {
               AppContext.screenManager.screens.addElement(new LoadingScreen(1));
            }
         }
      } else if (command.startsWith("map ") && !command.endsWith(" ?")) {
         int nodeId = (0xFF00 & this.nodeData[this.cursor * 6 + 4] << 8) + (this.nodeData[this.cursor * 6 + 5] & 255);
         AppContext.send("~" + command + " " + this.mapName + " " + nodeId);
      }

      this.popup = null;
      // Every command is reported as handled, so handleMessages removes each string it passes here.
      return 1;
   }

   /**
    * cellSize is the smaller of screenWidth/columns and availHeight/rows, capped at 24. Example:
    * width 240 with x 2..9 gives 8 columns and 30 px; availHeight 280 with y 1..6 gives 6 rows and
    * 46 px; the result is 24 and originX = 120 - 96 = 24.
    */
   private boolean computeLayout() {
      // 100 is above any single hex digit, so the first node always replaces the sentinels.
      this.minX = 100;
      this.maxX = 0;
      this.minY = 100;
      this.maxY = 0;

      for (int i = 0; i < this.nodeCount; ++i) {
         if (this.minX > this.nodeData[i * 6]) {
            this.minX = this.nodeData[i * 6];
         }

         if (this.maxX < this.nodeData[i * 6]) {
            this.maxX = this.nodeData[i * 6];
         }

         if (this.minY > this.nodeData[i * 6 + 1]) {
            this.minY = this.nodeData[i * 6 + 1];
         }

         if (this.maxY < this.nodeData[i * 6 + 1]) {
            this.maxY = this.nodeData[i * 6 + 1];
         }
      }

      int columns = this.maxX - this.minX + 1;
      int rows = this.maxY - this.minY + 1;
      this.cellSize = AppContext.screenWidth / columns;
      if (this.cellSize > this.availHeight / rows) {
         this.cellSize = this.availHeight / rows;
      }

      this.cellSize = this.cellSize > 24 ? 24 : this.cellSize;
      if (this.cellSize < 5) {
         // Below 5 px the fallback size is used and false is returned before the origin is
         // updated.
         this.cellSize = this.fallbackSize;
         return false;
      } else {
         this.originX = AppContext.screenWidth / 2 - columns * this.cellSize / 2;
         this.originY = (AppContext.screenHeight - AppContext.fontHeight) / 2 - rows * this.cellSize / 2;
         return true;
      }
   }

   /**
    * Up from the top row wraps to the last node, and down from the bottom row wraps to node 0.
    * Otherwise it scans lower indices for up and higher ones for down, taking the nearest node on
    * a different row; if none qualifies, the cursor goes to node 0.
    */
   private void moveCursor(boolean up) {
      if (this.nodeData[this.cursor * 6 + 1] == this.minY && up) {
         this.cursor = this.nodeCount - 1;
      } else if (this.nodeData[this.cursor * 6 + 1] == this.maxY && !up) {
         this.cursor = 0;
      } else {
         // Squared distances from the current node; the nearest node on another row wins.
         int[] distances = new int[this.nodeCount];

         for (int i = 0; i < this.nodeCount; ++i) {
            distances[i] = (this.nodeData[i * 6] - this.nodeData[this.cursor * 6]) * (this.nodeData[i * 6] - this.nodeData[this.cursor * 6]) + (this.nodeData[i * 6 + 1] - this.nodeData[this.cursor * 6 + 1]) * (this.nodeData[i * 6 + 1] - this.nodeData[this.cursor * 6 + 1]);
         }

         int bestDistance = 10000;
         int candidate = this.cursor;
         int nearest = 0;

         while(true) {
            do {
               // The scan stops when the candidate leaves 0..nodeCount-1, and the best node found
               // so far becomes the cursor.
               if (!((candidate += up ? -1 : 1) < this.nodeCount) || candidate < 0) {
                  this.cursor = nearest;
                  return;
               }
            } while(bestDistance <= distances[candidate] || this.nodeData[candidate * 6 + 1] == this.nodeData[this.cursor * 6 + 1]);

            nearest = candidate;
            bestDistance = distances[candidate];
         }
      }
   }

   /**
    * Clips to one 16x16 cell and shifts the strip left by frame*16, so only that frame shows. The
    * clip stays narrowed, and callers reset it afterwards.
    */
   private static void drawIcon(Graphics g, int x, int y, int frame) {
      g.setClip(x, y, 16, 16);
      g.drawImage(iconImage, x - frame * 16, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Drawing order: background, edges, node squares and icons, cursor, entry and exit icons,
    * title, node name, soft keys, corner icon, info panel.
    */
   public final void paint(Graphics g) {
      AppContext.canvas.drawImage(g, "tou5", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
      g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
      g.setColor(0xffffff);

      for (int i = 0; i < this.edgeData.length / 4; ++i) {
         // Endpoints are offset by cellSize/3 into the cell; e.g. with cellSize 24, x=3 and
         // minX=2, the point is 24 + 8 = 32 px past originX.
         int x1 = this.cellSize * (this.edgeData[i * 4] - this.minX) + this.cellSize / 3;
         int y1 = this.cellSize * (this.edgeData[i * 4 + 1] - this.minY) + this.cellSize / 3;
         int x2 = this.cellSize * (this.edgeData[i * 4 + 2] - this.minX) + this.cellSize / 3;
         int y2 = this.cellSize * (this.edgeData[i * 4 + 3] - this.minY) + this.cellSize / 3;
         g.drawLine(this.originX + x1, this.originY + y1, this.originX + x2, this.originY + y2);
      }

      for (int i = 0; i < this.nodeCount; ++i) {
         int x = this.cellSize * (this.nodeData[i * 6] - this.minX) + this.originX;
         int y = this.cellSize * (this.nodeData[i * 6 + 1] - this.minY) + this.originY;
         // Squares are drawn only in non-simple mode and for nodes without a link; flag bit 4
         // turns a square grey.
         if (!this.isSimple && (this.nodeLinks == null || this.nodeLinks[i] == -1)) {
            if ((this.nodeData[i * 6 + 3] & 4) > 0) {
               g.setColor(0xc0c0c0);
            } else {
               g.setColor(this.colorPalette[(this.nodeData[i * 6 + 2] & 15) % this.colorPalette.length]);
            }

            // A square covers three quarters of a cell, e.g. 18 px when cellSize is 24.
            g.fillRect(x, y, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            g.setColor(0);
            g.drawRect(x, y, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
         }

         // Flag bit 1 adds frame 1 of the icon strip at the cell's centre.
         if ((this.nodeData[i * 6 + 3] & 1) > 0) {
            drawIcon(g, x + this.cellSize / 2, y + this.cellSize / 2, 1);
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
         }

         if (this.nodeLinks != null) {
            AppContext.canvas.drawFaceIcon(g, x, y, this.nodeLinks[i], x + 1, AppContext.screenWidth);
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
         }

         // nodeCodes must hold at least 2*nodeCount characters and only digits, 'n' or '?',
         // otherwise substring or parseInt throws during paint.
         if (this.nodeCodes != null && !"".equals(this.nodeCodes)) {
            // Two characters per node; 'n' ends the code and '?' leaves a gap.
            String codes = this.nodeCodes.substring(i * 2, i * 2 + 2);

            for (int j = 0; j < codes.length() && codes.charAt(j) != 'n'; ++j) {
               if (codes.charAt(j) != '?') {
                  // Each substring has length 2, so the digits land at x+4 and x+11.
                  AppContext.canvas.drawDigit(g, x + 18 - codes.length() * 7 + j * 7, y + 8, Integer.parseInt(String.valueOf(codes.charAt(j))));
               }
            }
         }
      }

      int cursorX = this.cellSize * (this.nodeData[this.cursor * 6] - this.minX) + this.originX;
      int cursorY = this.cellSize * (this.nodeData[this.cursor * 6 + 1] - this.minY) + this.originY;
      // The cursor frame is drawn in 3 of every 5 frames, which makes it blink.
      if (AppContext.frame % 5 < 3) {
         g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
         g.setColor(0xa0ffa0);
         // Two nested outlines sit 2 and 3 px outside the node square.
         int boxSize = this.cellSize * 3 / 4 + 4;
         g.drawRect(cursorX - 2, cursorY - 2, boxSize, boxSize);
         g.drawRect(cursorX - 3, cursorY - 3, boxSize + 2, boxSize + 2);
      }

      if (this.entryIndex >= 0) {
         int iconX = this.cellSize * (this.nodeData[this.entryIndex * 6] - this.minX) + this.originX;
         int iconY = this.cellSize * (this.nodeData[this.entryIndex * 6 + 1] - this.minY) + this.originY;
         drawIcon(g, iconX + this.cellSize / 4 - 12, iconY + this.cellSize / 2, 0);
      }

      if (this.exitIndex >= 0) {
         int iconX = this.cellSize * (this.nodeData[this.exitIndex * 6] - this.minX) + this.originX;
         int iconY = this.cellSize * (this.nodeData[this.exitIndex * 6 + 1] - this.minY) + this.originY;
         drawIcon(g, iconX + this.cellSize / 2 - 12, iconY + this.cellSize / 2 - 8, 2);
      }

      g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
      g.setColor(0);
      // Each text is drawn black 1 px lower first, which gives it a shadow.
      g.drawString(this.title, 1, 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffffff);
      g.drawString(this.title, 0, 0, Graphics.TOP | Graphics.LEFT);
      int textWidth = AppContext.font.stringWidth(this.nodeNames[this.cursor]);
      int textX = (AppContext.screenWidth - textWidth) / 2;
      int textY = AppContext.screenHeight - AppContext.fontHeight - 2;
      g.setColor(0);
      g.drawString(this.nodeNames[this.cursor], textX, textY + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffffff);
      g.drawString(this.nodeNames[this.cursor], textX, textY, Graphics.TOP | Graphics.LEFT);
      if (this.popup == null) {
         AppContext.hintX = -100;
         AppContext.hintY = -100;
         AppContext.canvas.drawSoftKeys(g, "\u9009\u62e9", "\u9000\u51fa", false);
      }

      if (!this.isSimple) {
         drawIcon(g, AppContext.screenWidth - 24, 8, 4);
      }

      // The panel is rebuilt only when the selection changes, so the text is laid out once per
      // node rather than on every frame.
      if (this.lastDrawn != this.cursor) {
         this.infoPanel = new MenuPanel();
         this.infoPanel.contentWidth = AppContext.screenWidth - 14;
         this.infoPanel.totalHeight += this.infoPanel.layoutText(this.nodeInfos[this.cursor], '0', this.infoPanel.contentWidth);
         this.infoPanel.state = 0;
         this.infoPanel.left = 7;
         this.lastDrawn = this.cursor;
      }

      if (this.infoPanel != null && this.infoVisible) {
         // Show the info panel on the half of the screen away from the cursor.
         if (this.nodeData[this.cursor * 6 + 1] <= (this.minY + this.maxY) / 2) {
            // Either the panel's bottom sits 28 px above the screen's bottom, or its top sits 20
            // px below the top.
            this.infoPanel.topY = AppContext.screenHeight - 28 - this.infoPanel.totalHeight;
            this.infoPanel.bottomY = AppContext.screenHeight - 28;
         } else {
            this.infoPanel.topY = 20;
            this.infoPanel.bottomY = this.infoPanel.topY + this.infoPanel.totalHeight;
         }

         this.infoPanel.paint(g);
      }

   }

   /**
    * Soft key taps go through handleKey with -6 or -7. Tapping a node's 18x18 area selects it, and
    * tapping the selected node opens the popup. With a null pointer, a press held past count 7
    * over a node opens the popup. Returns null when consumed, otherwise the pointer.
    */
   public final int[] handlePointer(int[] pointer) {
      if (pointer != null && AppContext.isLeftSoftKey(pointer)) {
         this.handleKey(-6);
         return null;
      } else if (pointer != null && AppContext.isRightSoftKey(pointer)) {
         this.handleKey(-7);
         return null;
      } else {
         for (int i = 0; i < this.nodeCount; ++i) {
            int x = this.cellSize * (this.nodeData[i * 6] - this.minX) + this.originX;
            int y = this.cellSize * (this.nodeData[i * 6 + 1] - this.minY) + this.originY;
            if (pointer != null) {
               if (AppContext.hitTest(pointer, x, y, 18, 18)) {
                  if (this.cursor != i) {
                     this.cursor = i;
                  } else {
                     if (this.popup != null) {
                        AppContext.screenManager.screens.removeElement(this.popup);
                     }

                     this.popup = AppContext.screenManager.createMenu(AppContext.screenManager.pendingMenu, true);
                     // The -6 code goes straight to the new menu, so one tap both opens the menu
                     // and acts on it.
                     this.popup.handleKey(-6);
                  }

                  return null;
               }
            } else if (AppContext.pointerPos != null && AppContext.hitTest(AppContext.pointerPos, x, y, 18, 18) && AppContext.pressCount > 7) {
               if (this.popup != null) {
                  AppContext.screenManager.screens.removeElement(this.popup);
               }

               this.popup = AppContext.screenManager.createMenu(AppContext.screenManager.pendingMenu, true);
               this.popup.handleKey(-6);
               // pointerPos is cleared so the same long press does not open the popup again on the
               // next call.
               AppContext.pointerPos = null;
               return null;
            }
         }

         // Taps that miss every node go to handleCommonPointer; a null pointer is returned
         // unchanged.
         return pointer != null && AppContext.handleCommonPointer(this) ? null : pointer;
      }
   }
}
