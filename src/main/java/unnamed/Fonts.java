/*
 * Full-screen canvas that shows either a splash screen, with a logo and two soft-key labels while
 * GameCanvas.splash is set, or a titled panel of text lines. setMessage word-wraps
 * one string to the screen width. setItems installs selectable items, which setCompactLayout
 * splits at line breaks and records in lineIndex, so it must run after setItems for such items to
 * be split. Keys go first to the game canvas soft-key handler, then to handleAction, which moves
 * the selection or forwards commands to the midlet's commandAction.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class Fonts extends Canvas {
	private GameMIDletZUMA midlet;
	private String title;
	public static Image logo;
	public int width;
	public int height;
	private int fontHeight;
	public boolean compact = true;
	public boolean anchorLeft = true;
	private int offset;
	public GameScreen view;
	/**
	 * For each display line, how many extra lines split items have added above it; the line minus
	 * its entry gives its item. Holds at most 15 lines.
	 */
	private int[] lineIndex = new int[15];
	private int extraLines;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private String[] lines;
	private boolean hasText;
	private boolean wrapped;
	/**
	 * Row of the selection within the visible page in list mode; the first drawn line is selected
	 * minus highlightOffset.
	 */
	private int highlightOffset;
	/**
	 * Selected item in list mode; the top visible line in wrapped mode.
	 */
	private int selected;
	private int contentWidth;
	private int contentHeight;
	private int visibleLines;

	public Fonts(GameMIDletZUMA midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.selected = 0;
		this.fontHeight = font.getHeight();
		this.height = this.getHeight() + 0;
		this.width = this.getWidth();
		this.offset = 1;
		// Sets offset, content size and visibleLines, so fontHeight, width and height must already
		// be set.
		this.setCompactLayout(true);
		Image.createImage(this.width, this.height);
		int[] pixels = new int[this.width * this.height];

		for (int index = this.width * this.height - 1; index >= 0; --index) {
			pixels[index] = -1073741824;
		}

		Image.createRGBImage(pixels, this.width, this.height, true);
	}

	public final void setCommands(Command first, Command second) {
		if (first != null) {
			this.addCommand(first);
		}

		if (second != null) {
			this.addCommand(second);
		}

		this.repaint();
	}

	/**
	 * Clears the commands held by the midlet's game canvas; nothing else happens here.
	 */
	public final void clearCommands() {
		this.midlet.gameCanvas.clearCommands();
	}

	public final void paint(Graphics graphics) {
		try {
			// The splash branch reserves the bottom 14 pixels for a soft-key strip drawn 3 pixels
			// taller. The labels are anchored at its left and right edges.
			if (GameCanvas.splash) {
				try {
					graphics.setClip(0, 0, this.getWidth(), this.getHeight() - 14);
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight() - 14);
					graphics.drawImage(logo, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
					graphics.setClip(0, 0, this.getWidth(), this.getHeight());
					graphics.setColor(20640);
					graphics.fillRect(0, this.height - 14 - 3, this.width, 17);
					graphics.setColor(16777215);
					graphics.drawString(StringTable.leftSoftKeyLabel, 5, this.height - 14 - 1, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(StringTable.rightSoftKeyLabel, this.width - 5, this.height - 14 - 1, Graphics.TOP | Graphics.RIGHT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				graphics.setClip(0, 0, this.width, this.height);
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.width, this.height);
				if (this.hasText) {
					this.drawContent(graphics);
				}

				graphics.setClip(0, 0, this.width, this.height);
				this.view.drawSoftKeys(graphics, this.compact);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void hideNotify() {
		System.out.println("Fonts.hideNotify()");
		// Music is stopped whenever the canvas is hidden, if a sound manager exists and music is
		// on.
		if (GameMIDletZUMA.soundManager != null && GameMIDletZUMA.sfxEnabled[0]) {
			GameMIDletZUMA.soundManager.stopMusic();
		}

	}

	public final void showNotify() {
		System.out.println("Fonts.showNotify()");
	}

	public final void keyPressed(int keyCode) {
		System.out.println("keyPressed = " + keyCode);

		try {
			byte handled;
			// The soft-key handler has priority, and only unhandled keys become game actions. A
			// repaint follows only when one reports handling, and any exception is swallowed.
			if (this.midlet.gameCanvas.dispatchSoftKey(keyCode, this)) {
				handled = 1;
			} else {
				handled = 0;
				if (this.handleAction(this.getGameAction(keyCode))) {
					handled = 1;
				}
			}

			if (handled != 0) {
				this.repaint();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * List mode means text is present and not word-wrapped; only then is the selection
	 * highlighted.
	 */
	private boolean isListMode() {
		return this.hasText && !this.wrapped;
	}

	public final void setMessage(String title, String message) {
		this.title = title;
		// The wrap width leaves room for the border offset on both sides plus 10 pixels; width 176
		// and offset 1 give 162.
		this.lines = wrapText(message, this.width - 2 * (this.offset + 1) - 10, font);
		this.hasText = true;
		this.wrapped = true;
	}

	public final void setItems(String title, String[] items, boolean wrapped) {
		this.title = title;
		this.lines = items;
		this.hasText = true;
		this.wrapped = wrapped;
	}

	public final void setCompactLayout(boolean compact) {
		this.compact = compact;
		this.selected = 0;
		this.highlightOffset = 0;
		this.extraLines = 0;
		if (compact) {
			this.contentHeight = this.height;
			this.contentWidth = this.width;
			this.offset = 0;
		} else {
			this.contentHeight = this.height - 2;
			this.contentWidth = this.width - 2;
			this.offset = 1;
		}

		this.contentHeight -= 14;
		// List items are split only here and only when not wrapped.
		if (this.lines != null && !this.wrapped) {
			this.wrapLines(this.lines);
		}

		// Example: height 208 and font height 16 in compact mode give contentHeight 194 and 12
		// visible lines.
		this.visibleLines = (this.contentHeight - 2) / this.fontHeight;
	}

	// Splits items containing a line break into two lines and records, per item, the offset of its first line.
	private void wrapLines(String[] items) {
		Vector result = new Vector();
		int line = 0;
		int lineOffset = 0;
		this.extraLines = 0;

		for (int index = 0; index < items.length; ++index) {
			if (items[index].indexOf("\n") != -1) {
				result.addElement(items[index].substring(0, items[index].indexOf("\n")));
				this.lineIndex[line++] = lineOffset++;
				result.addElement(items[index].substring(items[index].indexOf("\n") + 1, items[index].length()));
				this.lineIndex[line++] = lineOffset;
				++this.extraLines;
			} else {
				this.lineIndex[line++] = lineOffset;
				result.addElement(items[index]);
			}
		}

		this.lines = new String[result.size()];

		for (int index = 0; index < result.size(); ++index) {
			this.lines[index] = (String) result.elementAt(index);
		}

	}

	public final int getSelectedLine() {
		// Maps the selected item to its first display line, the first line whose line minus its
		// lineIndex is the item; past the 15-entry table it returns 0.
		int line = this.selected;
		while (line < this.lineIndex.length - 1 && line - this.lineIndex[line] != this.selected) {
			++line;
		}
		return this.selected < this.lineIndex.length ? line : 0;
	}

	public final String getSelectedText() {
		return this.lines != null && this.selected < this.lineIndex.length ? this.lines[this.getSelectedLine()] : "";
	}

	private boolean handleAction(int gameAction) {
		boolean handled = true;
		Command command = null;
		// A title takes one row, leaving one fewer for lines.
		int pageLines = this.visibleLines;
		if (this.title != null) {
			--pageLines;
		}

		switch (gameAction) {
			case Canvas.UP:
				if (this.selected > 0) {
					--this.selected;
					if (!this.wrapped && this.highlightOffset > 0) {
						--this.highlightOffset;
					}
				}
				break;
			case Canvas.LEFT:
				command = this.midlet.previousItemCommand;
				break;
			case Canvas.RIGHT:
				command = this.midlet.nextItemCommand;
				break;
			case Canvas.DOWN:
				// In list mode the last index excludes split lines. In wrapped mode selected is
				// the top line, so it stops where the last page is full; 10 lines at 4 per page
				// stop at 6.
				int lastIndex = this.lines.length - 1 - this.extraLines;
				if (this.wrapped) {
					lastIndex -= pageLines - 1;
				}

				if (this.selected < lastIndex) {
					++this.selected;
					// highlightOffset grows until the selection reaches the last page row; after
					// that, further moves scroll the page.
					if (!this.wrapped && this.highlightOffset < pageLines - 1 - this.extraLines) {
						++this.highlightOffset;
					}
				}
				break;
			case Canvas.FIRE:
				if (this.title != null && this.title.equals(StringTable.selectTitle)) {
					command = List.SELECT_COMMAND;
				} else {
					// Other titles send selectCommand but report the key unhandled, so keyPressed does
					// not repaint.
					command = this.midlet.selectCommand;
					handled = false;
				}
				break;
			default:
				handled = false;
		}

		if (command != null) {
			this.midlet.commandAction(command, this);
		}

		return handled;
	}

	private void drawContent(Graphics graphics) {
		graphics.setFont(font);
		graphics.setClip(0, 0, this.width, this.height);
		if (!this.compact) {
			graphics.setColor(15263744);
			graphics.drawRect(this.offset - 1, this.offset + 0 - 1, this.contentWidth + 1, this.contentHeight + 1 + 14);
		}

		int firstLine = this.selected - this.highlightOffset;
		int pageLines = this.title != null ? this.visibleLines - 1 : this.visibleLines;
		int endLine = Math.min(this.selected - this.highlightOffset + pageLines, this.lines.length);
		int left = this.offset;
		int y = this.offset + 0;
		int titleStep = this.fontHeight - 1;
		if (this.title != null) {
			graphics.setColor(20640);
			graphics.fillRect(left, y, this.contentWidth, this.fontHeight);
			graphics.setColor(15263744);
			graphics.drawString(this.title, this.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += titleStep;
		}

		++y;

		for (int line = firstLine; line < endLine; ++line) {
			// A line is highlighted when line minus its lineIndex equals the selected item, so
			// both halves of a split item are highlighted.
			if (this.isListMode() && line - this.lineIndex[line] == this.selected) {
				graphics.setColor(3894016);
				graphics.fillRect(left, y, this.contentWidth, this.fontHeight);
			}

			// List items, and text with anchorLeft off, are centred horizontally; wrapped text with
			// anchorLeft on is left-aligned.
			int anchor = !this.wrapped || !this.anchorLeft ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
			int x = anchor == (Graphics.TOP | Graphics.LEFT) ? left : this.width >> 1;
			// Draw a dark shadow offset by one pixel, then the text on top.
			graphics.setColor(0);
			++x;
			graphics.drawString(this.lines[line], x, y, anchor);
			++y;
			graphics.drawString(this.lines[line], x, y, anchor);
			--x;
			graphics.drawString(this.lines[line], x, y, anchor);
			--y;
			graphics.setColor(15263744);
			graphics.drawString(this.lines[line], x, y, anchor);
			y += this.fontHeight;
		}

		if (this.lines.length > pageLines) {
			int barX = this.offset + this.contentWidth - 4;
			int barY = this.offset + 0 + this.fontHeight;
			int barHeight = this.contentHeight - this.fontHeight;
			int thumbOffset = firstLine * barHeight / this.lines.length;
			int thumbHeight = pageLines * barHeight / this.lines.length;
			graphics.setColor(20640);
			graphics.fillRect(barX, barY, 4, barHeight);
			graphics.setColor(16777215);
			graphics.fillRect(barX, barY + thumbOffset, 4, thumbHeight + 1);
		}

	}

	private static String[] wrapText(String text, int maxWidth, Font textFont) {
		int lineWidth = 0;
		int lineStart = 0;
		int position = 0;
		int length = text.length();
		// The initial capacity estimates the line count from total width; the outer loop returns
		// on its first pass.
		Vector result = new Vector(textFont.stringWidth(text) / maxWidth, 4);

		while (true) {
			while (position < length) {
				int lastSpace = -1;

				char current;
				int charWidth;
				// Characters are measured greedily until a newline, the end of the text, or one
				// that would overflow maxWidth.
				for (; position < length && (current = text.charAt(position)) != '\n'; ++position) {
					charWidth = textFont.charWidth(current);
					if (lineWidth + charWidth > maxWidth) {
						break;
					}

					lineWidth += charWidth;
					if (current == ' ') {
						lastSpace = position;
					}
				}

				int splitInWord = 0;
				// At a newline or space the line ends there and that character is skipped.
				// Otherwise the line falls back to lastSpace, or splits inside the word when
				// lastSpace is not above 0.
				if (position < length) {
					switch (text.charAt(position)) {
						case '\n':
						case ' ':
							break;
						default:
							if (lastSpace > 0) {
								position = lastSpace;
							} else {
								splitInWord = 1;
							}
					}
				}

				result.addElement(position > lineStart ? text.substring(lineStart, position) : "");
				++position;
				lineStart = position;
				// After a split inside a word, lineStart steps back so the next line begins with
				// the character that did not fit.
				if (splitInWord != 0) {
					--lineStart;
				}

				// The character carried over to the next line counts towards its width.
				lineWidth = splitInWord != 0 ? textFont.charWidth(text.charAt(lineStart)) : 0;
			}

			String[] wrapped = new String[result.size()];

			for (int index = 0; index < wrapped.length; ++index) {
				wrapped[index] = (String) result.elementAt(index);
			}

			return wrapped;
		}
	}

	/**
	 * Does nothing, so no listener is attached to this canvas; commands reach the midlet through
	 * handleAction.
	 */
	public final void setCommandListener(CommandListener listener) {
	}

	/**
	 * Commands are added to and removed from the midlet's game canvas rather than this canvas.
	 */
	public final void addCommand(Command command) {
		this.midlet.gameCanvas.addCommand(command);
	}

	public final void removeCommand(Command command) {
		this.midlet.gameCanvas.removeCommand(command);
	}
}
