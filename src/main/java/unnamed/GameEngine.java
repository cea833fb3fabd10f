package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resource manager and loader. Group 1 images are "/1/<id>.png", every other group is
 * "/<group>/<id>.bin". Loaded files are kept as bytes until freeResource drops them.
 */
public class GameEngine implements Runnable {

	public static Image logo;
	public static ProgressBar progressBar;

	/** Files read while loading: {group, first id, last id}. Image 1 is the logo. */
	private static final int[][] RESOURCES = { { 1, 2, 3 }, { 1, 6, 64 }, { 6, 0, 11 }, { 7, 1, 2 } };

	private static int[] crcTable;

	private GameMIDletZUMA midlet;
	private GameCanvas canvas;
	private Hashtable cache = new Hashtable();

	public GameEngine(GameMIDletZUMA midlet, ResourceHolder holder, GameCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		try {
			logo = getImage(1);
			int total = 0;
			for (int i = 0; i < RESOURCES.length; i++) {
				total += RESOURCES[i][2] - RESOURCES[i][1] + 1;
			}
			progressBar = new ProgressBar(total);
			canvas.repaint();
			for (int i = 0; i < RESOURCES.length; i++) {
				for (int id = RESOURCES[i][1]; id <= RESOURCES[i][2]; id++) {
					if (getData(RESOURCES[i][0], id) == null) {
						fail(3);
						return;
					}
					progressBar.value++;
					canvas.repaint();
				}
			}
		} catch (Exception e) {
			fail(4);
			return;
		}
		midlet.loadFinished(0, null);
	}

	/**
	 * Reports a failed load. The error screen is drawn by the menu screen, and its exit command stops
	 * the canvas; only a finished load creates the one, gives it a background and binds the other,
	 * so all three are done here.
	 */
	private void fail(int code) {
		if (midlet.menuScreen == null) {
			midlet.menuScreen = new MessageScreen(midlet);
			midlet.menuScreen.backgroundImage = Image.createImage(midlet.menuScreen.width, midlet.menuScreen.height);
			canvas.startGame(null, midlet, midlet.menuScreen);
		}
		midlet.loadFinished(code, null);
	}

	/**
	 * Returns the bytes of a resource, reading it when it is not cached; null when it cannot be
	 * read.
	 */
	public byte[] getData(int group, int id) {
		Integer key = new Integer(group * 1000 + id);
		byte[] data = (byte[]) cache.get(key);
		if (data == null) {
			String name = group == 1 ? "/1/" + id + ".png" : "/" + group + "/" + id + ".bin";
			try {
				InputStream in = getClass().getResourceAsStream(name);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				data = out.toByteArray();
				cache.put(key, data);
			} catch (Exception e) {
				return null;
			}
		}
		return data;
	}

	public InputStream openStream(int group, int id) {
		return new DataInputStream(new ByteArrayInputStream(getData(group, id)));
	}

	public void freeResource(int group, int id) {
		cache.remove(new Integer(group * 1000 + id));
	}

	public Image getImage(int id) {
		byte[] data = getData(1, id);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Returns indexed image id with its PLTE chunk replaced by palette file /6/<palette>.bin (RGB
	 * triplets).
	 */
	public Image getImage(int id, int palette) {
		byte[] data = getData(1, id);
		byte[] colors = getData(6, palette);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(data, 0, 8);
		int pos = 8;
		while (pos < data.length) {
			int len = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
					| ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
				byte[] chunk = new byte[4 + colors.length];
				System.arraycopy(data, pos + 4, chunk, 0, 4);
				System.arraycopy(colors, 0, chunk, 4, colors.length);
				writeInt(out, colors.length);
				out.write(chunk, 0, chunk.length);
				writeInt(out, crc(chunk));
			} else {
				out.write(data, pos, len + 12);
			}
			pos += len + 12;
		}
		byte[] png = out.toByteArray();
		return Image.createImage(png, 0, png.length);
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static int crc(byte[] buf) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		int c = 0xffffffff;
		for (int i = 0; i < buf.length; i++) {
			c = crcTable[(c ^ buf[i]) & 0xff] ^ (c >>> 8);
		}
		return c ^ 0xffffffff;
	}

	/**
	 * Loading progress drawn under the logo.
	 */
	public static class ProgressBar {
		public int value;
		public int max;

		public ProgressBar(int max) {
			this.max = max;
		}

		public void draw(Graphics g, int x, int y, int w, int h) {
			g.setColor(0xffffff);
			g.drawRect(x, y, w - 1, h - 1);
			g.fillRect(x + 2, y + 2, (w - 4) * value / max, h - 4);
		}
	}
}
