/*
 * Shows a full-screen panel holding either a long message word-wrapped into lines, or a scrollable
 * list with one highlighted item, under an optional title bar and with a scroll bar when the rows
 * overflow. showMessage wraps text through wrapText, while showList only stores items; a later
 * setFullScreen call sizes the content area, resets the selection and splits list items at their
 * first newline. handleGameAction moves selectedIndex and highlightOffset on key presses, and
 * paint turns them into the visible window through drawLines. Commands go to the midlet's
 * gameCanvas, and three static fields shared across instances gate key input.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.ixvovio.game.GameMIDletZUMA;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas listing text lines under an optional title. Commands are kept by the midlet's gameCanvas;
 * gameView draws the soft-key bar.
 */
public final class MessageBox
  extends FullCanvas
{
  public boolean fullScreen;
  public boolean anchorLeft;
  public int width;
  public int height;
  private int margin;
  private GameMIDletZUMA midlet;
  private String[] lines;
  private String title;
  /**
   * For lists this is the selected item index; for plain text it is the first line shown, because
   * highlightOffset stays 0 there.
   */
  private int selectedIndex;
  private int lineHeight;
  private int contentWidth;
  private int contentHeight;
  private int visibleLines;
  /**
   * Row of the highlight inside the visible window, so the window starts at line selectedIndex -
   * highlightOffset.
   */
  private int highlightOffset;
  /**
   * For each display line, the number of extra lines splitting added before it, so line minus
   * entry gives the item; the 15 entries cap how many lines a list may hold after splitting.
   */
  private int[] lineToText = new int[15];
  /**
   * Count of items split in two, so lines.length - splitCount is the item count.
   */
  private int splitCount;
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public boolean hasContent;
  private boolean plainText;
  public GameScreen gameView;
  
  public MessageBox(GameMIDletZUMA midlet)
  {
    this.fullScreen = true;
    this.anchorLeft = true;
    this.plainText = false;
    this.midlet = midlet;
    this.selectedIndex = 0;
    this.lineHeight = font.getHeight();
    this.height = (getHeight() + 0);
    this.width = getWidth();
    this.margin = 3;
    
    // Must run after width and height are set; it derives the content size and visibleLines, and
    // with lines still null nothing is split.
    setFullScreen(true);
  }
  
  /**
   * Null commands are skipped, so either soft key can be left empty.
   */
  public final void setCommands(Command left, Command right)
  {
    if (left != null) {
      addCommand(left);
    }
    if (right != null) {
      addCommand(right);
    }
    repaint();
  }
  
  public final void clearMenu()
  {
    this.midlet.gameCanvas.clearCommands();
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, this.width, this.height);
    
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
    if (this.hasContent) {
      drawLines(g);
    }
    g.setClip(0, 0, this.width, this.height);
    this.gameView.drawSoftKeys(g, this.fullScreen);
    // The first paint after showMessage clears the flag, which re-enables keyPressed.
    if (yieldRequested)
    {
      Thread.yield();
      yieldRequested = false;
    }
  }
  
  public final void hideNotify()
  {
    // Clearing the shared static fields lets key input reach any MessageBox again.
    messageShowing = false;
    
    activeMessage = null;
    if (GameMIDletZUMA.soundManager != null) {
      GameMIDletZUMA.soundManager.stopMusic();
    }
  }
  
  public final void keyPressed(int keyCode)
  {
    // While any instance is registered in activeMessage with a midlet, every box ignores keys, as
    // it also does until the first paint after showMessage.
    if ((activeMessage != null) && 
      (activeMessage.midlet != null)) {
      return;
    }
    if (yieldRequested) {
      return;
    }
    // Soft keys are offered to gameCanvas first; only keys it declines become game actions.
    if (this.midlet.gameCanvas.dispatchSoftKey(keyCode, this))
    {
      repaint();
      return;
    }
    boolean handled = handleGameAction(getGameAction(keyCode));
    if (handled) {
      repaint();
    }
  }
  
  public final boolean isSelectable()
  {
    return (this.hasContent) && (!this.plainText);
  }
  
  /**
   * Width example: full screen has margin 0, so indent is 3 and sideMargins 16; a 176-pixel screen
   * wraps at 160. Nothing resets the selection here.
   */
  public final void showMessage(String title, String text)
  {
    yieldRequested = true;
    this.title = title;
    
    int indent = this.margin + 3;
    
    int sideMargins = 2 * indent + 10;
    int maxWidth = this.width - sideMargins;
    
    this.lines = wrapText(text, maxWidth, font);
    
    this.hasContent = true;
    // plainText means no highlight, and with anchorLeft set the lines are drawn left-anchored at
    // the margin.
    this.plainText = true;
  }
  
  public final void showList(String title, String[] items, boolean plain) {
    this.title = title;
    this.lines = items;
    
    this.hasContent = true;
    this.plainText = plain;
  }
  
  public final void setFullScreen(boolean full) {
    this.fullScreen = full;
    this.selectedIndex = 0;
    this.highlightOffset = 0;
    this.splitCount = 0;
    if (full)
    {
      this.contentHeight = this.height;
      this.contentWidth = this.width;
      this.margin = 0;
    }
    else
    {
      this.contentHeight = (this.height - 6);
      this.contentWidth = (this.width - 6);
      this.margin = 3;
    }
    // These 14 pixels are added back when drawLines frames the box, so rows stop 14 pixels above
    // the frame's bottom.
    this.contentHeight -= 14;
    if ((this.lines != null) && (!this.plainText)) {
      splitNewlines(this.lines);
    }
    // Example: full screen 208 high with 16-pixel lines gives contentHeight 194 and (194 - 6) / 16
    // = 11 rows, title row included.
    this.visibleLines = ((this.contentHeight - 6) / this.lineHeight);
  }
  
  /**
   * Only the first newline splits an item; later newlines stay in the second half.
   */
  public final void splitNewlines(String[] items) {
    Vector vec = new Vector();
    int line = 0;
    int lineOffset = 0;
    this.splitCount = 0;
    for (int i = 0; i < items.length; i++)
    {
      if (items[i].indexOf("\n") != -1)
      {
        vec.addElement(items[i].substring(0, items[i].indexOf("\n")));
        this.lineToText[(line++)] = (lineOffset++);
        vec.addElement(items[i].substring(items[i].indexOf("\n") + 1, items[i].length()));
        this.lineToText[(line++)] = lineOffset;
        this.splitCount += 1;
      }
      else
      {
        this.lineToText[(line++)] = lineOffset;
        vec.addElement(items[i]);
      }
    }
    this.lines = new String[vec.size()];
    for (int i = 0; i < vec.size(); i++) {
      this.lines[i] = ((String)vec.elementAt(i));
    }
  }
  
  public final int getSelectedLineIndex() {
    if (this.selectedIndex < this.lineToText.length) {
      // The item's first line is the first whose line minus lineToText is the item: with
      // lineToText 0, 0, 1, 1, a selectedIndex of 2 returns 3.
      int line = this.selectedIndex;
      while ((line < this.lineToText.length - 1) && (line - this.lineToText[line] != this.selectedIndex)) {
        line++;
      }
      return line;
    }
    return 0;
  }
  
  /**
   * For a split item this returns its first half only.
   */
  public final String getSelectedText() {
    if ((this.lines != null) && (this.selectedIndex < this.lineToText.length)) {
      return this.lines[getSelectedLineIndex()];
    }
    return "";
  }
  
  private final boolean handleGameAction(int action) {
    boolean handled = true;
    Command cmd = null;
    // The title takes one of the visible rows.
    int numListLines = this.visibleLines;
    if (this.title != null) {
      numListLines--;
    }
    switch (action)
    {
    case UP: 
      if (this.selectedIndex > 0)
      {
        this.selectedIndex -= 1;
        if ((!this.plainText) && (this.highlightOffset > 0)) {
          this.highlightOffset -= 1;
        }
      }
      break;
    case DOWN: 
      // The limit is the last item index. For plain text the window scrolls instead, so the limit
      // drops by a page less one: 10 lines and 4 visible rows stop at 6, showing lines 6 to 9.
      int lastIndex = this.lines.length - 1 - this.splitCount;
      if (this.plainText) {
        lastIndex -= numListLines - 1;
      }
      if (this.selectedIndex < lastIndex)
      {
        this.selectedIndex += 1;
        // In lists highlightOffset is the highlight's row inside the window. The window scrolls
        // only after the highlight reaches the last row.
        if ((!this.plainText) && (this.highlightOffset < numListLines - 1 - this.splitCount)) {
          this.highlightOffset += 1;
        }
      }
      break;
    case LEFT: 
      cmd = this.midlet.previousItemCommand;
      break;
    case RIGHT: 
      cmd = this.midlet.nextItemCommand;
      break;
    // The select command is dispatched but false is returned, so keyPressed does not repaint for
    // it.
    case FIRE: 
      cmd = this.midlet.selectCommand;
      handled = false;
      break;
    default: 
      handled = false;
    }
    if (cmd != null) {
      this.midlet.commandAction(cmd, this);
    }
    return handled;
  }
  
  private final void drawLines(Graphics graphics) {
    graphics.setFont(font);
    graphics.setClip(0, 0, this.width, this.height);
    int textX;
    if (!this.fullScreen)
    {
      graphics.setColor(0);
      graphics.fillRect(this.margin - 1, this.margin + 0 - 1, 
        this.contentWidth + 1, 
        this.contentHeight + 1 + 14);
      graphics.setColor(15263744);
      graphics.drawRect(this.margin - 1, this.margin + 0 - 1, 
        this.contentWidth + 1, 
        this.contentHeight + 1 + 14);
    }
    int yPos = 0;
    int startLine = this.selectedIndex - this.highlightOffset;
    int numListLines = this.title != null ? this.visibleLines - 1 : this.visibleLines;
    
    int endLine = Math.min(this.selectedIndex - this.highlightOffset + numListLines, this.lines.length);
    
    int xPos = this.margin;
    yPos = this.margin + 0;
    // The list starts one pixel up, overlapping the title bar's last row.
    int titleStep = this.lineHeight - 1;
    if (this.title != null)
    {
      graphics.setColor(20640);
      graphics.fillRect(xPos, yPos, this.contentWidth, this.lineHeight);
      graphics.setColor(15263744);
      graphics.drawString(this.title, this.width >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
      yPos += titleStep;
    }
    yPos += 3;
    
    int anchor = Graphics.TOP | Graphics.HCENTER;
    for (int i = startLine; i < endLine; i++)
    {
      // Maps a line back to its item, so both halves of a split item highlight together: with
      // lineToText 0, 0, 1, 1, line 2 gives item 1.
      // Lines past the 15-entry table (long messages) belong to no item.
      int item = i < this.lineToText.length ? i - this.lineToText[i] : -1;
      if ((isSelectable()) && (item == this.selectedIndex))
      {
        graphics.setColor(3894016);
        graphics.fillRect(xPos, yPos, this.contentWidth, this.lineHeight);
      }
      anchor = Graphics.TOP | Graphics.HCENTER;
      textX = this.width >> 1;
      if ((this.plainText) && (this.anchorLeft))
      {
        anchor = Graphics.TOP | Graphics.LEFT;
        textX = xPos;
      }
      // Dark outline first, then the text itself on top
      graphics.setColor(0);
      graphics.drawString(this.lines[i], textX + 1, yPos, anchor);
      graphics.drawString(this.lines[i], textX + 1, yPos + 1, anchor);
      graphics.drawString(this.lines[i], textX, yPos + 1, anchor);
      graphics.setColor(15263744);
      graphics.drawString(this.lines[i], textX, yPos + 0, anchor);
      
      yPos += this.lineHeight;
    }
    // Slider example: 20 lines, 10 rows and a 160-pixel track with startLine 5 put the slider 40
    // pixels down and 81 high.
    if (this.lines.length > numListLines)
    {
      xPos = this.margin + this.contentWidth - 4;
      yPos = this.margin + 0 + this.lineHeight;
      

      int trackHeight = this.contentHeight - this.lineHeight;
      int sliderTopY = startLine * trackHeight / this.lines.length;
      int sliderHeight = numListLines * trackHeight / this.lines.length;
      
      graphics.setColor(20640);
      graphics.fillRect(xPos, yPos, 4, trackHeight);
      
      graphics.setColor(16777215);
      graphics.fillRect(xPos, yPos + sliderTopY, 4, sliderHeight + 1);
    }
  }
  
  /**
   * maxWidth must be positive, as it divides the width estimate that sizes the Vector.
   */
  public static final String[] wrapText(String textString, int maxWidth, Font font) {
    String[] s = null;
    int curWidth = 0;
    int start = 0;int end = 0;int len = textString.length();
    boolean splitInWord = false;
    
    Vector vec = new Vector(font.stringWidth(textString) / maxWidth, 4);
    // Empty text skips the loop and yields an empty array; a trailing newline adds no empty line,
    // but "a\n\nb" gives "a", "", "b".
    while (end < len)
    {
      int lastSpace = -1;
      while (end < len)
      {
        char c = textString.charAt(end);
        if (c == '\n') {
          break;
        }
        int charWidth = font.charWidth(c);
        if (curWidth + charWidth > maxWidth) {
          break;
        }
        curWidth += charWidth;
        if (c == ' ') {
          lastSpace = end;
        }
        end++;
      }
      splitInWord = false;
      // Stopping on a space or newline breaks right there; otherwise the break moves back to the
      // last space, or cuts the word. Example with 6-pixel characters and maxWidth 30: "aaa bbbb"
      // stops at the first b, backs up to the space and yields "aaa" and "bbbb".
      if (end < len) {
        switch (textString.charAt(end))
        {
        case '\n': 
        case ' ': 
          break;
        default: 
          // A space at index 0 is not used as a break point, because lastSpace must be above 0.
          if (lastSpace > 0) {
            end = lastSpace;
          } else {
            splitInWord = true;
          }
          break;
        }
      }
      vec.addElement(end > start ? textString.substring(start, end) : "");
      // Skips the space or newline at the break; when a word is cut, start steps back so the
      // character that did not fit opens the next line, as "abcdefgh" at 30 pixels yields "abcde"
      // and "fgh".
      end++;
      
      start = end;
      if (splitInWord) {
        start--;
      }
      // The character carried over to the next line counts towards its width.
      curWidth = splitInWord ? font.charWidth(textString.charAt(start)) : 0;
    }
    s = new String[vec.size()];
    for (int i = 0; i < s.length; i++) {
      s[i] = ((String)vec.elementAt(i));
    }
    return s;
  }
  
  /**
   * The listener is dropped; key-driven commands reach midlet.commandAction directly from
   * handleGameAction.
   */
  public final void setCommandListener(CommandListener cl) {}
  
  /**
   * Commands are kept by gameCanvas so that gameView can draw them on the soft-key bar.
   */
  public final void addCommand(Command cmd)
  {
    this.midlet.gameCanvas.addCommand(cmd);
  }
  
  public final void removeCommand(Command cmd)
  {
    this.midlet.gameCanvas.removeCommand(cmd);
  }
  
  /**
   * Set by showMessage and cleared by the next paint; keyPressed ignores keys while it is set.
   */
  public static boolean yieldRequested = false;
  public static boolean messageShowing;
  /**
   * Cleared by hideNotify; while it holds an instance with a midlet, keyPressed in every instance
   * returns at once.
   */
  public static MessageBox activeMessage;
}
