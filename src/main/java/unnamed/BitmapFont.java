package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font drawn from a strip image. The metrics data (group 7) holds the height in its first byte,
 * then for each char 32..126 its x offset in the strip (short) and its width (byte).
 */
public class BitmapFont {

	public Image image;
	public int height;
	private short[] offsets = new short[95];
	private byte[] widths = new byte[95];

	public BitmapFont() {
	}

	public void load(byte[] data) {
		height = data[0] & 0xff;
		for (int i = 0; i < 95; i++) {
			offsets[i] = (short) (((data[1 + i * 3] & 0xff) << 8) | (data[2 + i * 3] & 0xff));
			widths[i] = data[3 + i * 3];
		}
	}

	public int charWidth(char c) {
		if (c < 32 || c > 126) {
			return 0;
		}
		return widths[c - 32];
	}

	public int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(text);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(text) >> 1;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int w = charWidth(c);
			if (w > 0) {
				g.clipRect(x, y, w, height);
				g.drawImage(image, x - offsets[c - 32], y, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipW, clipH);
			}
			x += w;
		}
	}
}
