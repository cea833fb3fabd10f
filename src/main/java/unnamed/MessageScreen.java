/*
 * Full-screen canvas that shows either a wrapped text message or a selectable list over a dimmed
 * background, with the game canvas's command bar at the bottom. showMessage or showList fill
 * lines; setFullSize then sets the frame geometry and, for unpaged lists, runs setLines, which
 * splits items at newlines and fills lineIndexMap, so calling it after showList is what maps
 * multi-line items. paint caches background and overlay in buffer, while drawList redraws the text
 * each time and publishes the row layout in static fields that the pointer handlers use for hit
 * tests. Keys and taps end in handleKey or in midlet commands, with soft keys dispatched through
 * gameCanvas.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageScreen extends Canvas
{
	public boolean fullSize = true;
	public boolean anchorLeft = true;
	public GameCanvas softKeys;

	private GameMIDletZUMA midlet;
	private String title;
	public Image backgroundImage;

	public int width, height;
	private int margin, lineHeight;
	/**
	 * For each displayed line, how many extra lines from split items come before its item, so line
	 * minus entry gives the item index; it has room for 15 lines.
	 */
	private int lineIndexMap[] = new int[15];
	/**
	 * Number of items setLines split in two; handleKey subtracts it to find the last item.
	 */
	private int paragraphBreaks;
	public static BitmapFont font;
	private Image buffer;
	public boolean needsRedraw;
	
	private Image overlay;	

	private String lines[];
	public boolean visible;
	private boolean paged;
	/**
	 * Row of the selection inside the visible window; drawList starts at selectedIndex -
	 * highlightOffset.
	 */
	private int highlightOffset;
	public int selectedIndex;
	private int contentWidth, contentHeight;
	private int visibleLines;
	
	// pointer input
	public static int listTop=0, listLeft=0, listRight=0, itemHeight=0;
	/**
	 * Layout written by the last drawList call and read by the pointer handlers to map a y
	 * position to a row.
	 */
	public static int firstVisible=0, lastVisible=0, pressedIndex=-1;
	/**
	 * Press and drag positions; -1 in the up pair means no drag since the last release, which
	 * pointerReleased treats as a tap.
	 */
	private static int pointerDownX=-1, pointerDownY=-1, pointerUpX=-1, pointerUpY=-1;
	

	public MessageScreen(GameMIDletZUMA midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		selectedIndex = 0;

		// initialize the font
		font = new BitmapFont();
		// The font is static, so each new screen replaces the one every screen draws with; its
		// data resource is freed once loaded.
		font.image = GameMIDletZUMA.gameEngine.getImage(64);
		font.load(GameMIDletZUMA.gameEngine.getData(7, 2));
		GameMIDletZUMA.gameEngine.freeResource(7, 2);

		// lineHeight, width and height must be set before setFullSize, which derives visibleLines
		// and the content box from them.
		lineHeight = font.height;
		width = getWidth();
		height = getHeight() + GameMIDletZUMA.canvasVariance;
		margin = 8;
		setFullSize(fullSize);
		buffer = Image.createImage(width, height);
		needsRedraw = true;
		
		int[] rgb=new int[width*height];
		
		// Every pixel is black with alpha 0xC0, so drawing the overlay dims what lies beneath by
		// about three quarters.
		for (int i=width*height-1;i>=0;i--){
			rgb[i]=0xC0000000;
		}
		
		overlay=Image.createRGBImage(rgb,width,height,true);
	}

	public final void setCommands(Command leftCommand, Command rightCommand) {
		if (leftCommand != null) {
			addCommand(leftCommand);
		}
		if (rightCommand != null) {
			addCommand(rightCommand);
		}
		repaint();
	}

	public final void clearCommands() {
		midlet.gameCanvas.clearCommands();
	}

	public final void paint(Graphics g) {
		try {
			g.setClip(0, 0, width, height);

			// Background, frame and overlay are composed into buffer only when needsRedraw is set;
			// later paints just blit the buffer and draw the text again.
			if (needsRedraw) {
				Graphics oldG = g;
				g = buffer.getGraphics();
				needsRedraw = false;

				if (!fullSize) {
					midlet.gameState.board.hudDirty = 255;	// draw the command bar opaque
					softKeys.paint(g);
					// Limits the overlay to the same box drawList outlines, so the rest of the
					// windowed frame stays undimmed.
					g.setClip(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1 + 20);
				}
				else {
					g.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
				}
				
				g.drawImage(overlay,0,0,Graphics.TOP|Graphics.LEFT);
				
				// Restores the screen Graphics so the buffer is drawn onto the display.
				g = oldG;
			}

			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (visible) {
				drawList(g);
			}

			g.setClip(0, 0, width, height);
			softKeys.drawCommandBar(g, fullSize);
		}
		catch (Exception e) {
		}
	}

	public final void hideNotify() {
		if (GameMIDletZUMA.soundManager != null)
			GameMIDletZUMA.soundManager.stopMusic();
	}

	/**
	 * Only the size is stored; the content box is recomputed only by setFullSize, and buffer and
	 * overlay keep their size.
	 */
	public final void sizeChanged(int w, int h) {
		width = w;
		height = h;
	}

	// key events and menu choices
	public final void keyPressed(int keyCode) {
		try {
			// Soft keys take precedence; other keys go through getGameAction, and the screen
			// repaints only when something was handled.
			boolean didSomething = false;

			// check to see if there is a soft key to handle this
			if (midlet.gameCanvas.dispatchSoftKey(keyCode, this)) {
				didSomething = true;
			}
			else {
				int gameKey = getGameAction(keyCode);
				didSomething = handleKey(gameKey);
			}
			if (didSomething) {
				repaint();
			}
		}
		catch (Exception e) {
		}
	}

	public final boolean hasSelectableList() {
		return visible && !paged;
	}

	public final void showMessage(String title, String msg) {
		this.title = title;
		// The wrap width leaves margin plus 8 on each side and 10 more; with the full-size margin
		// of 0 on a 240-pixel screen that is 240 - 16 - 10 = 214.
		lines = wrapText(msg, width - 2 * (margin + 8) - 10, font);
		visible = true;
		paged = true;
	}

	/**
	 * Items are stored as given; splitting at newlines and the selection reset happen in
	 * setFullSize.
	 */
	public final void showList(String title, String[] items, boolean[] itemsCompleted, boolean paged) {
		this.title = title;
		lines = items;
		visible = true;
		this.paged = paged;
	}

	public final void setFullSize(boolean isFull) {
		// needsRedraw is raised only when the mode changes, since the cached buffer depends on it.
		if (isFull != this.fullSize) {
			needsRedraw = true;
		}
		this.fullSize = isFull;
		selectedIndex = 0;
		highlightOffset = 0;
		paragraphBreaks = 0;
		if (fullSize) {
			contentHeight = height;
			contentWidth = width;
			margin = 0;
		}
		else {
			contentHeight = height - 16;
			contentWidth = width - 16;
			margin = 8;
		}
		// Reserves 20 pixels for the command bar: a 240x320 full screen gets a 240x300 content
		// box, and with a 16-pixel font visibleLines is (300 - 16) / 16 = 17.
		contentHeight -= 20;

		// Reads the stored paged flag, so unpaged lists are re-split each time the mode is set.
		if (lines != null && !paged) {
			setLines(lines);
		}
		visibleLines = (contentHeight - 16) / lineHeight;
	}

	public final void setLines(String[] items) {
		Vector nlines = new Vector();
		int nlinesIndex = 0;
		int linesIndex = 0;
		paragraphBreaks = 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i].indexOf("\n") != -1) {
				nlines.addElement(items[i].substring(0, items[i].indexOf("\n")));
				lineIndexMap[nlinesIndex++] = linesIndex++;
				nlines.addElement(items[i].substring(items[i].indexOf("\n") + 1, items[i].length()));
				lineIndexMap[nlinesIndex++] = linesIndex;
				++paragraphBreaks;
			}
			else {
				lineIndexMap[nlinesIndex++] = linesIndex;
				nlines.addElement(items[i]);
			}
		}

		lines = new String[nlines.size()];
		for (int i = 0; i < nlines.size(); ++i) {
			lines[i] = (String)nlines.elementAt(i);
		}
	}

	/**
	 * The map is kept per line, and line - map is the line's item. In that example, item 2 maps to
	 * line 3, which is "D".
	 */
	public final int getSelectedLineIndex() {
		if (selectedIndex < lineIndexMap.length) {
			int line = selectedIndex;
			// Each split item adds one to the map, so an item's first line is never before its
			// index; the scan starts at selectedIndex and stops at the first match or at the map's
			// last slot.
			while (line < lineIndexMap.length - 1 && line - lineIndexMap[line] != selectedIndex) {
				++line;
			}
			return line;
		}

		return 0;
	}

	public final String getSelectedText() {
		// Returns the first line of the selected item, or an empty string when no lines are
		// loaded.
		if (lines != null && selectedIndex < lineIndexMap.length) {
			return lines[getSelectedLineIndex()];
		}
		else {
			return "";
		}
	}

	private boolean handleKey(int gameKey) {
		boolean didSomething = true;
		Command handler = null;
		int avail = visibleLines;
		if (title != null) {
			avail--;
		}
		switch (gameKey) {
			case Canvas.DOWN:
				// bottom is the last item index; in paged mode it drops by a page less one line,
				// so selectedIndex acts as the top line being scrolled, e.g. 30 lines, no breaks
				// and avail 9 give 29 - 8 = 21.
				int bottom = lines.length - 1 - paragraphBreaks;
				if (paged) {
					bottom -= (avail - 1);
				}
				if (selectedIndex < bottom) {
					++selectedIndex;
					// In lists the highlight moves down inside the window until the last visible
					// row; after that the window scrolls instead.
					if (!paged && highlightOffset < (avail - 1) - paragraphBreaks) {
						++highlightOffset;
					}
				}
				break;
			case Canvas.UP:
				if (selectedIndex > 0) {
					--selectedIndex;
					if (!paged && highlightOffset > 0) {
						--highlightOffset;
					}
				}
				break;
			case Canvas.RIGHT:
				handler = midlet.nextItemCommand;
				break;
			case Canvas.LEFT:
				handler = midlet.previousItemCommand;
				break;
			case Canvas.FIRE:
				handler = midlet.selectCommand;
				// FIRE dispatches the select command either way, but reports nothing done, and so
				// skips the repaint, unless demo mode is on.
				if (!GameMIDletZUMA.demoEnabled) {
					didSomething = false;
				}
				break;
			default:
				didSomething = false;
		}
		if (handler != null) {
			midlet.commandAction(handler, this);
		}
		return didSomething;
	}

	private void drawList(Graphics g) {
		g.setClip(0, 0, width, height);
		if (!fullSize) {
			g.setColor(0xE8E800);
			g.drawRect(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1 + 20);
		}
		// firstIndex is the top line shown; avail leaves out the title row.
		int firstIndex = selectedIndex - highlightOffset;
		int avail = (title != null) ? visibleLines - 1 : visibleLines;

		int lastIndex = firstIndex + avail;
		lastIndex = Math.min(lastIndex, lines.length);

		int left = margin;
		int x = left;
		int y = margin;

		int advance = lineHeight - 1;

		if (title != null) {
			g.setColor(0x50A0);
			g.fillRect(left, y, contentWidth, lineHeight);
			font.drawString(g, title, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += advance;
		}

		// When every line fits from the top, the block is centred: contentHeight 300, advance 15
		// and 6 lines give an offset of (300 - 90) >> 1 = 105.
		if (lastIndex == lines.length && firstIndex == 0) {
			y += ((contentHeight - advance * lastIndex) >> 1);
		}
		else {
			y += 8;
		}

		int highlight=-1,align=Graphics.LEFT | Graphics.TOP;

		// These statics feed pointerPressed and pointerReleased; listRight takes contentWidth.
		listTop=y;
		listLeft=left;
		listRight=contentWidth;
		itemHeight=-1;
		firstVisible=firstIndex;
		lastVisible=lastIndex;

		for (int i = firstIndex; i < lastIndex; ++i) {

			// Row pitch is measured between the first two rows; if only one row is drawn, the
			// fallback after the loop is used.
			if (i==firstIndex+1){
				itemHeight=y-listTop;
			}
		
			if (this.hasSelectableList()){

				// Every line whose item index (line minus map entry) equals selectedIndex is
				// highlighted, so both halves of a split item light up.
				if (i - lineIndexMap[i] == selectedIndex) {
					highlight=0;
				}

				if (highlight!=-1){
					g.setColor(0x3B6B00);
					g.fillRect(left, y, contentWidth, lineHeight);
				}
			}
			
			if (paged && anchorLeft) {
				align = Graphics.LEFT | Graphics.TOP;
			}else {
				align = Graphics.HCENTER | Graphics.TOP;
			}

			int lineX=x;

			if (align==(Graphics.HCENTER | Graphics.TOP)){
				lineX=width >> 1;
			}

			font.drawString(g, lines[i], lineX, y, align);
			y += lineHeight;
			highlight=-1;

		}

		if (itemHeight==-1){itemHeight=y+lineHeight-listTop;}
			
		// The scroll bar appears when lines exceed the window, with thumb offset and length in
		// proportion: 30 lines, avail 10, barHeight 200 and firstIndex 15 give thumbTop 100 and
		// thumbHeight 66.
		if (lines.length > avail) {
			int barTop;
			int thumbTop;
			int barHeight;
			int thumbHeight;
			int barLeft = margin + contentWidth - 4;
			barTop = margin + lineHeight;
			thumbTop = 0;
			barHeight = contentHeight - lineHeight;

			thumbTop += (firstIndex * barHeight) / lines.length;
			thumbHeight = (avail * barHeight) / lines.length;
			g.setColor(0x50A0);
			g.fillRect(barLeft, barTop, 4, barHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(barLeft, barTop + thumbTop, 4, thumbHeight + 1);
		}
	}

	public static final String[] wrapText(String txt, int maxWidth, BitmapFont font) {
		int lineWidth = 0;
		int p = 0;
		int begin = 0;
		int slen = txt.length();
		int nextStart;
		Vector vOutput = new Vector(12, 6);
		String line;
		char ch;

		while (p < slen) {
			lineWidth = 0;
			// Adds character widths until the line exceeds maxWidth or a newline is met; p ends
			// one past the character that overflowed.
			while (lineWidth <= maxWidth && p < slen) {
				if (txt.charAt(p) == '\n') {
					break;
				}
				ch = txt.charAt(p);
				lineWidth += font.charWidth(ch);
				++p;
			}
			nextStart = p;
			// Only a tail that fits skips break handling and becomes the last line as is.
			if (p < slen || (p == slen && lineWidth > maxWidth)) {
				if (lineWidth > maxWidth && p > begin) { // Wrap if possible...
					// Backs up from the overflowing character to the last space or backslash at or
					// after begin.
					while ((--p >= begin) && txt.charAt(p) != ' ' && txt.charAt(p) != '\\') { ; }
				}
				if (p >= begin) {
					nextStart = p + 1;
					// A space is dropped from both lines while a backslash stays at the end of
					// this one; a newline also lands here and is dropped. For "ab cd" with 6-pixel
					// characters and maxWidth 20, c overflows at 24, the scan stops at the space
					// and the lines are "ab" and "cd".
					if (txt.charAt(p) == '\\') {
						p = nextStart;
					}
				}
				else {  // Backed up to left margin
					// With no break character the line is cut before the overflowing character,
					// unless that would leave it empty; then that one character is kept so the
					// loop advances.
					if (nextStart - 1 > begin) {
						--nextStart;
					}
					p = nextStart;
				}
			}
			line = txt.substring(begin, p);
			vOutput.addElement(line);
			p = nextStart;
			begin = p;
		}
		String[] output = new String[vOutput.size()];
		vOutput.copyInto(output);
		return output;
	}

	/**
	 * Ignored; commands reach gameCanvas through addCommand and removeCommand.
	 */
	public final void setCommandListener(CommandListener cl) {
	}

	public final void addCommand(Command cmd) {
		midlet.gameCanvas.addCommand(cmd);
	}

	public final void removeCommand(Command cmd) {
		midlet.gameCanvas.removeCommand(cmd);
	}

	public final void pointerPressed(int pX, int pY) {
		
		pointerDownX = pX;
		pointerDownY = pY;
		
		int cbmargin = fullSize ? 0 : 8;

		// The bottom 20 pixels, raised by 8 in windowed mode, belong to the command bar.
		if (pY>=GameCanvas.viewHeight-20-cbmargin){
			GameCanvas.handleSoftKeyTap(pX, pY);
	
		} else if (this.visible && this.hasSelectableList()) {

			// Outside the drawn rows nothing is selected; inside, the row is (pY - listTop) /
			// itemHeight + firstVisible, e.g. listTop 40, itemHeight 16, pY 75 and firstVisible 3
			// give row 5.
			if (pX<listLeft||pX>=listRight||pY<listTop||pY>=listTop+itemHeight*(lastVisible-firstVisible)){ 
				} else {
					int rowIndex=(pY-listTop)/itemHeight+firstVisible;
					pressedIndex=rowIndex;
					selectedIndex = rowIndex;
					// Keeps drawList's first row unchanged, since firstIndex = selectedIndex -
					// highlightOffset.
					highlightOffset=rowIndex-firstVisible;
			}
			
		}
		
		repaint();

	}
		
	public final void pointerReleased(int pX, int pY) {
		
		int cbmargin = fullSize ? 0 : 8;
		
		// Computed from the layout of the last drawList call, before knowing whether the release
		// lies in the list.
		int rowIndex=(pY-listTop)/itemHeight+firstVisible;
		
		if (pY>=GameCanvas.viewHeight-20-cbmargin){
			int cmd = GameCanvas.handlePointerUp(pX, pY);
			// The bar's command comes back as a key code and is replayed as a press and release.
			if (cmd != -1) {
				keyPressed(cmd);
				keyReleased(cmd);
			}	
					
		} else if (this.visible && this.hasSelectableList() && pX>=listLeft&&pX<listRight&&pY>=listTop&&pY<listTop+itemHeight*(lastVisible-firstVisible)){ 
			
			// Only a release on the row that was pressed activates it: the toggle menu gets
			// KEY_NUM6, other lists KEY_NUM5, both through keyPressed.
			if (rowIndex==pressedIndex) {
					
				if (this.title.equals(StringTable.toggleMenuTitle)) {
					
					keyPressed(KEY_NUM6);
					keyReleased(KEY_NUM6);
					
				} else {
					
					keyPressed(KEY_NUM5);
					keyReleased(KEY_NUM5);
				}
					
			}
												
		} else if (pointerDownX!=-1&&pointerUpX==-1 || Math.abs(pointerDownX-pointerUpX)<9 && Math.abs(pointerDownY-pointerUpY)<9) { 
			
			// Reached on a tap, meaning no drag since the press or under 9 pixels of movement on
			// each axis, since && binds tighter than ||; raw key codes are then replayed according
			// to the title.
			String firstLine = null;
			
			if (this.lines!=null){
				firstLine=this.lines[0];
			}
									
			if (title.equals("Quick Guide") || title.equals("Warning") || title.equals("Warning") ||title.equals("Stats")  || title.equals("Congratulations!")){
		
				keyPressed(-6);
				keyReleased(-6);
					
			} else if (title.equals("Adventure")){
					// Adventure pages whose first line carries << or >> split row 0 into three
					// zones around the centred width of "STAGE 10": right of it sends -4, left of
					// it sends -3 and the middle sends -6.
					if (this.lines!=null&&(firstLine.startsWith("<<")||firstLine.endsWith(">>"))) {
						if (rowIndex==0) {
							
							int halfMsgWidth=font.stringWidth("STAGE 10")>>1;
							
							if (pointerDownX>(getWidth()>>1)+halfMsgWidth){
								keyPressed(-4);
								keyReleased(-4);
							}else if (pointerDownX<(getWidth()>>1)-halfMsgWidth){
								keyPressed(-3);
								keyReleased(-3);
							}
							else {
								keyPressed(-6);
								keyReleased(-6);
							}	
						} else {
							// Taps on other rows end here without a repaint, after clearing the
							// drag marker.
							pointerUpX=-1;
							pointerUpY=-1;
							return;
						}
					} else {
						keyPressed(-6);
						keyReleased(-6);
					}	
			}
		}
					
		// Clearing the up position makes the next gesture count as a tap until a drag occurs.
		pointerUpX=-1;
		pointerUpY=-1;
							
		repaint();
	}

	public final void pointerDragged(int pX, int pY) {
		
		pointerUpX=pX;
		pointerUpY=pY;
		
		int avail = (title != null) ? visibleLines - 1 : visibleLines;
		// A list that fits its window is not scrolled.
		if (lines.length <= avail) {return;}

		// Each 20 pixels of movement from the anchor is one step and integer division ignores
		// smaller moves; dragging up gives a positive row and moves DOWN, e.g. anchor 100 and pY
		// 75 give row 1.
		int row=(pointerDownY-pY)/20;
		
		if (row<=0){
			if (row<0){
				handleKey(Canvas.UP);
			}else{
			return;	
			}
			
			// The anchor moves to the current point after a step, and each event takes at most one
			// step whatever the row count.
			pointerDownY=pY;
			repaint();	
		} else {	
			handleKey(Canvas.DOWN);
			pointerDownY=pY;
			repaint();	
		} 

	}

}
