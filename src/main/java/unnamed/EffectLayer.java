package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EffectLayer {

	private static int W;
	private static int H;
	private static int HW;
	private static int HH;

	public static Font font;
	public GameScreen2 engine;
	public Level level;

	// Sprite layers; layer 2 is drawn by paint(), the others by paintLayer()
	public DataNode[] layers = new DataNode[3];

	// Floating sprites drawn with image 4
	public DataNode floaters = new DataNode();

	// Floating text labels
	public DataNode labels = new DataNode();

	// The texts waiting to be pushed to the board
	public String[] pendingTexts = new String[10];

	// The number of texts waiting
	public int pendingTextCount;

	// Measured width of each pending text
	public int[] textWidths = new int[10];

	public EffectLayer(GameScreen2 engine) {
		this.engine = engine;

		// Width of image 5
		W = this.engine.imageWidths[5];

		// Height of image 5
		H = this.engine.imageHeights[5];

		HW = W >> 1;
		HH = H >> 1;

		for (int i = 0; i < this.layers.length; i++) {
			this.layers[i] = new DataNode();
		}
		reset();
	}

	// Releases the layer sprites, floaters and labels, clears pendingTextCount and drops the level
	public final void reset() {
		releaseLayerSprites();
		releaseFloaters();
		releaseLabels();
		this.pendingTextCount = 0;
		this.level = null;
	}

	private void releaseLayerSprites() {
		for (int i = 0; i < 3; i++) {
			DataNode node = this.layers[i].firstChild;
			while (node != null) {
				int[] data = node.values;// get current data
				node = node.previous; // go to the previous data
				this.engine.releaseStat(data); // release the current entry
			}
			DataNode.reset(this.layers[i]); // clear the layer list
		}
	}

	// Release all floaters and clear the list
	private void releaseFloaters() {
		DataNode node = this.floaters.firstChild;
		while (node != null) {
			int[] data = node.values; // get current data
			node = node.previous; // go to the previous data
			this.engine.releaseCurve(data); // release the current entry
		}
		DataNode.reset(this.floaters); // clear the floater list
	}

	// Release all labels and clear the list
	private void releaseLabels() {
		DataNode node = this.labels.firstChild;
		while (node != null) {
			int[] data = node.values; // get the current data
			node = node.previous; // go to the previous data
			this.engine.releaseShape(data); // release the current entry
		}
		DataNode.reset(this.labels); // clear the label list
	}

	// Releases all kinds of layer effects
	public final void releaseAll() {
		releaseLayerSprites();
		releaseFloaters(); // release floaters
		releaseLabels(); // release labels
	}

	public final void addSprite(int pX, int pY, int pVx, int pVy, int layer, int pTime, int pDelay) {
		int[] data;
		if ((data = this.engine.acquireStat()) == null) { // no free slot, return out
			return;
		}
		DataNode.insertLast(this.layers[layer], this.engine.levelSlots[data[7]], data);
		data[0] = pX;
		data[1] = pY;
		data[2] = pVx;
		data[3] = pVy;
		data[6] = (pTime == 0) ? 100 : pTime;
		data[5] = 0;
		data[4] = -pDelay;
	}

	public final void addSpriteSimple(int pX, int pY, int i, int pDelay) {
		addSprite(pX, pY, 0, 0, i, 0, pDelay);
	}

	public final void addFloater(int pX, int pY, int pVy) {
		int[] data;
		if ((data = this.engine.acquireCurve()) == null) {
			return;
		}
		DataNode.insertLast(this.floaters, this.engine.curveSlots[data[4]], data);
		data[0] = pX;
		data[1] = pY;
		data[2] = (-pVy);
	}

	public final void addText(String text) {
		if (this.pendingTextCount < 10) {
			this.pendingTexts[this.pendingTextCount] = text;
			this.pendingTextCount++;
		}
	}

	public final void addLabels(int pX, int pY, int pRgb, int pVy, int pScoreTime, int pTime) {
		if (this.pendingTextCount == 0) { // if there is no text return out of method
			return;
		}
		int pTextH = 0;
		int pLineW = 0; 
		int tmpH = font.getHeight();
		for (int i = 0; i < this.pendingTextCount; i++) {
			this.textWidths[i] = font.stringWidth(this.pendingTexts[i]);
			if (this.textWidths[i] > pLineW) { // keep the widest line
				pLineW = this.textWidths[i];
			}
			pTextH += tmpH;
		}
		if (pX - ((pLineW >> 1) << 10) < 0) {
			pX = (pLineW >> 1) << 10;
		} else if (pX + ((pLineW >> 1) << 10) > this.level.viewport[1][0] << 10) {
			pX = (this.level.viewport[1][0] << 10) - ((pLineW >> 1) << 10);
		}
		int stepUnits = 1048576 / this.level.scale; // fixed-point units per time step
		tmpH = pTime * stepUnits;
		if (pY - ((pTextH >> 1) << 10) - tmpH < 0) { // Keep the text block on the board
			pY = ((pTextH >> 1) << 10) + tmpH;
		} else if (pY + ((pTextH >> 1) << 10) > this.level.viewport[1][1] << 10) {
			pY = (this.level.viewport[1][1] << 10) - ((pTextH >> 1) << 10);
		}
		pX -= (pLineW >> 1) << 10;
		tmpH = pY - ((pTextH >> 1) << 10);
		for (int i = 0; i < this.pendingTextCount; i++) {
			int[] data;
			if ((data = this.engine.acquireShape()) == null) { // no free slot, skip this text
				continue;
			}
			DataNode.insertLast(this.labels, this.engine.shapeSlots[data[7]], data);
			data[0] = (pX + (((pLineW - this.textWidths[i]) >> 1) << 10)); 
			data[1] = tmpH;
			data[2] = (-pVy);
			data[3] = pRgb;
			this.engine.labels[data[7]] = this.pendingTexts[i];
			data[5] = pScoreTime;
			data[6] = pTime;
			tmpH += (font.getHeight() << 10);
		}
		this.pendingTextCount = 0;
	}

	private void advanceLayers(int pTime) {
		for (int i = 0; i < 3; i++) {
			DataNode node = this.layers[i].firstChild;
			while (node != null) {
				int[] data = node.values;
				node = node.previous;
				data[4] += pTime;
				if (data[4] < 0) { // still delayed, keep going
					continue;
				}
				if (data[4] >= data[6]) {
					this.engine.releaseStat(data);
				} else {
					data[0] += (data[2] * pTime << 10) / this.level.scale;
					data[1] += (data[3] * pTime << 10) / this.level.scale;
					data[5] = ((data[4] * 6) / data[6]);
				}
			}
		}
	}

	private void advanceFloaters(int pTime) {
		DataNode node = this.floaters.firstChild;
		while (node != null) {
			int[] data = node.values;
			node = node.previous;
			data[2] += pTime;
			if (data[2] < 0) { // still delayed, keep going
				continue;
			}
			if (data[2] >= 100) {
				this.engine.releaseCurve(data);
			} else {
				data[3] = ((data[2] * 5) / 100);
			}
		}
	}

	private void advanceLabels(int pTime) {
		DataNode node = this.labels.firstChild;
		while (node != null) {
			int[] data = node.values;
			node = node.previous;
			data[2] += pTime;
			if ((data[2] > 0) && (data[5] > 0)) {
				this.level.addScore(data[5], true);
				data[5] = 0;
			}
			if (data[2] < 0) { // still delayed, keep going
				continue;
			}
			if (data[2] > data[6]) {
				this.engine.releaseShape(data);
			} else {
				data[1] -= (1024 * pTime << 10) / this.level.scale;
			}
		}
	}

	public final void advance(int pTime) {
		advanceLayers(pTime);
		advanceFloaters(pTime);
		advanceLabels(pTime);
	}

	private void drawLayer(int layer, Graphics g) {
		DataNode node = this.layers[layer].firstChild;
		while (node != null) {
			int[] data = node.values;
			node = node.previous;
			if (data[4] < 0) { // still delayed, keep going
				continue;
			}
			int drawY;
			if ((drawY = (data[1] >> 10) - HH
					+ this.level.viewport[0][1]) > -5) {
				g.drawImage(this.engine.cannonImages[data[5]],
						(data[0] >> 10) - HW
								+ this.level.viewport[0][0], drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void drawFloaters(Graphics g) {
		int pW = this.engine.imageWidths[4];
		int pH = this.engine.imageHeights[4];
		DataNode node = this.floaters.firstChild;
		while (node != null) {
			int[] data = node.values;
			node = node.previous;
			if (data[2] >= 0) {
				g.drawImage(this.engine.shotImages[data[3]],
						(data[0] >> 10) - (pW >> 1)
								+ this.level.viewport[0][0],
						(data[1] >> 10) - (pH >> 1)
								+ this.level.viewport[0][1],
						Graphics.TOP | Graphics.LEFT);
			}

		}
	}

	/* Draw the floating text labels */
	private void drawLabels(Graphics g){
		DataNode node = this.labels.firstChild;
		 while (node != null) {
		      int[] data = node.values;
		      node = node.previous;
		      int clipY;
		      int clipX;
		      int clipW;
		      int clipH;
		      if (data[2] >= 0) {
					clipX = g.getClipX();
					clipY = g.getClipY();
					clipW = g.getClipWidth();
					clipH = g.getClipHeight();
					g.setClip( this.level.viewport[0][0],
							this.level.viewport[0][1],
							this.level.viewport[1][0],
							this.level.viewport[1][1]);
					g.setFont(font);
					
					g.setColor(data[3]);
					g.drawString(this.engine.labels[data[7]], (data[0] >> 10) + this.level.viewport[0][0],
							(data[1] >> 10) + this.level.viewport[0][1], Graphics.TOP | Graphics.LEFT);
					g.setClip(clipX, clipY, clipW, clipH);
				}
		      
		    }
		  }
		

	public final void paintLayer(Graphics g, int layer) {
		drawLayer(layer, g);
	}

	public final void paint(Graphics g) {
		drawLayer(2, g);
		drawFloaters(g);
		drawLabels(g);
	}

}
