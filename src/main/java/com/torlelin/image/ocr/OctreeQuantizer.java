/*
 * Converts an image to indexed colour in three calls. addImage builds a tree of pixel colours,
 * reduceTo merges low-error nodes until the palette fits, and quantize builds the palette and maps
 * each pixel to its nearest entry. These calls share the root, palette size, transparency flag and
 * depth, and must run in that order. When fully transparent pixels exist they take palette entry
 * 0.
 */
package com.torlelin.image.ocr;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.util.Arrays;

class OctreeQuantizer
{
	OctreeNode root;
	int paletteSize;
	boolean hasTransparency;
	int transparentIndex;
	byte[][] palette;
	long threshold;
	int numNodes;
	int depth;
	
	OctreeQuantizer(int numColors)
	{
		depth = getDepth(numColors);
		paletteSize = 0;
		root = new OctreeNode(this);
	}
	
	/**
	 * Counts how many 2-bit right shifts it takes to empty numColors, adds one, and clamps the
	 * result to 2..8. For example, 256 gives 6 and 16 gives 4.
	 */
	int getDepth(int numColors)
	{
		int i;
		for (i = 1; numColors != 0; i++) numColors >>= 2;
		if (i > 8) i = 8;
		if (i < 2) i = 2;
		return i;
	}
	
	void addImage(BufferedImage im, boolean thresh)
	{
		int maxDepth = 8;
		hasTransparency = false;
		transparentIndex = 0;
		int numRows = im.getHeight();
		int rowWidth = im.getWidth();
		// Each row is drawn into a one-row ARGB buffer with the Src composite, so alpha is copied
		// rather than blended.
		BufferedImage row = new BufferedImage(rowWidth, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = row.createGraphics();
		int[] pixels = ((DataBufferInt) row.getRaster().getDataBuffer()).getData();
		g.setComposite(AlphaComposite.Src);
		for (int y=0;y<numRows;y++) {
			g.drawImage(im, null, 0, -y);
			// the tree got too large: fold the deepest level into its parents
			if (numNodes > ImageThresholder.LIMIT_VALUE) {
				root.pruneAtDepth();
				this.depth--;
			}
			for (int p=0,x=0; x<rowWidth; ) {
				int a,r,g2,b;
				int inputARGB = pixels[x];
				r = (pixels[x] >> 16) & ImageThresholder.CHANNEL_MASK;
				g2 = (pixels[x] >> 8) & ImageThresholder.CHANNEL_MASK;
				b = (pixels[x] >> 0) & ImageThresholder.CHANNEL_MASK;
				a = (pixels[x] >> 24) & ImageThresholder.CHANNEL_MASK;
				if (thresh) a = a < 128 ? 0 : 255;
				// A run of identical pixels is added once, with weight p equal to the run length.
				for (p=x++; x<rowWidth; x++) if (pixels[x] != inputARGB) break;
				p = x - p;
				if (a > 0) {
					OctreeNode node = root;
					// centre of the current cube, moved by half its size on each level
					int rMid = 128;
					int gMid = 128;
					int bMid = 128;
					int aMid = 128;
					// Each level builds a child index from bit d of every channel, with red as the
					// highest bit. For example, r=200, g=50, b=255, a=255 at d=7 gives index 11
					// and moves the centre to (192,64,192,192).
					for (int i=1, d=7, bit=64; i<=maxDepth; i++,d--,bit>>=1) {
						int index = (((r >> d) & 1) << 3) |
									(((g2 >> d) & 1) << 2) |
									(((b >> d) & 1) << 1) |
									((a >> d) & 1);
						rMid += ((index & 8) == 0) ? -bit : bit;
						gMid += ((index & 4) == 0) ? -bit : bit;
						bMid += ((index & 2) == 0) ? -bit : bit;
						aMid += ((index & 1) == 0) ? -bit : bit;
						OctreeNode child = node.children[index];
						if (child == null) {
							child = new OctreeNode(this, index, i, node);
							// Once 256 full-depth leaves exist, insertion stops at this.depth and
							// the deeper nodes are folded back.
							if (i == maxDepth) {
								paletteSize++;
								if (paletteSize == 256) {
									maxDepth = this.depth;
									root.pruneDeeperThanDepth();
								}
							}
						}
						node = child;
						int er = r - rMid,
							eg = g2 - gMid,
							eb = b - bMid,
							ea = a - aMid;
						// Adds the run-weighted squared distance from the centre of this node's
						// cube; root.error gathers the total that reduceTo starts from.
						node.error += p * (er * er + eg * eg + eb * eb + ea * ea);
						root.error += node.error;
					}
					node.pixelCount += p;
					node.sumRed += p * r;
					node.sumGreen += p * g2;
					node.sumBlue += p * b;
					node.sumAlpha += p * a;
				}
				else if (!hasTransparency) {
					hasTransparency = true;
					paletteSize++;
					transparentIndex = 1;
				}
			}
		}
	}
	
	/**
	 * Each pass prunes with the threshold found by the previous pass, starting at 0, and recounts
	 * paletteSize from the transparent slot. reduceByError then lowers threshold from root.error -
	 * 1 to the smallest surviving error.
	 */
	void reduceTo(int numColors)
	{
		long prev;
		threshold = 0;
		while (paletteSize > numColors) {
			prev = threshold;
			threshold = root.error - 1;
			paletteSize = transparentIndex;
			root.reduceByError(prev);
		}
	}
	
	BufferedImage quantize(BufferedImage im, boolean bitmapMask, boolean thresh)
	{
		palette = new byte[4][paletteSize];
		root.buildPalette(palette, transparentIndex);
		int width = im.getWidth(),
			height = im.getHeight();
		IndexColorModel model;
		// With thresh the alpha is binary, so the model is either opaque or uses index 0 as the
		// transparent pixel. Otherwise each entry keeps its own alpha.
		if (thresh) {
			if (hasTransparency) model = new IndexColorModel(depth, paletteSize, palette[0], palette[1], palette[2], 0);
			else model = new IndexColorModel(depth, paletteSize, palette[0], palette[1], palette[2]);
		}
		else model = new IndexColorModel(depth, paletteSize, palette[0], palette[1], palette[2], palette[3]);
		BufferedImage om = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
		SpacingInfo nearest = new SpacingInfo();
		byte[] pixels = ((DataBufferByte) om.getRaster().getDataBuffer()).getData();
		BufferedImage row = new BufferedImage(width, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = row.createGraphics();
		int[] inPixels = ((DataBufferInt) row.getRaster().getDataBuffer()).getData();
		g.setComposite(AlphaComposite.Src);
		for (int p=0,y=0; y<height; y++) {
			g.drawImage(im, null, 0, -y);
			for (int x=0; x<width; ) {
				int a,r,g2,b,rgba,index,pixel;
				rgba = inPixels[x];
				r = (rgba >> 16) & ImageThresholder.CHANNEL_MASK;
				g2 = (rgba >> 8) & ImageThresholder.CHANNEL_MASK;
				b = (rgba >> 0) & ImageThresholder.CHANNEL_MASK;
				a = (rgba >> 24) & ImageThresholder.CHANNEL_MASK;
				if (thresh) a = a < 128 ? 0 : 255;
				if (a == 0 && hasTransparency) index = 0;
				else {
					OctreeNode node = root;
					// Descends until a child is missing, then searches from that node's parent, so
					// its siblings are candidates too.
					for (int i=7; i > 0; i--) {
						index = (((r >> i) & 1) << 3) |
								(((g2 >> i) & 1) << 2) |
								(((b >> i) & 1) << 1) |
								((a >> i) & 1);
						if (node.children[index] == null) break;
						node = node.children[index];
					}
					nearest.distance = Integer.MAX_VALUE;
					node.parent.findNearest(r, g2, b, a, nearest);
					index = (byte) nearest.offset;
				}
				// p runs continuously across rows because the byte raster stores rows back to
				// back. A run from x=3 to x=7 writes one byte, fills three more and advances p by
				// four.
				pixels[p++] = (byte) index;
				for (pixel=x++; x<width; x++) if (inPixels[x] != rgba) break;
				if (x - pixel > 1) Arrays.fill(pixels, p, p + x - pixel - 1, (byte) index);
				p += x - pixel - 1;
			}
		}
		return om;
	}
}
