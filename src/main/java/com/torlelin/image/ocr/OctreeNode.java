/*
 * One node of the colour tree built by OctreeQuantizer. Each child slot stands for one combination
 * of a single bit from each of red, green, blue and alpha. A node accumulates pixel count, channel
 * sums and error. Pruning folds a subtree into its parent, buildPalette turns nodes that hold
 * pixels into palette entries, and findNearest searches a subtree for the closest entry.
 */
package com.torlelin.image.ocr;

class OctreeNode
{
	OctreeQuantizer tree;
	OctreeNode parent;
	OctreeNode[] children;
	int childCount;
	int id;
	int level;
	int pixelCount;
	int sumRed, sumGreen, sumBlue, sumAlpha;
	long error;
	int paletteIndex;
	
	/**
	 * The root is its own parent, so parent is never null anywhere in the tree.
	 */
	OctreeNode(OctreeQuantizer tree)
	{
		this(tree, 0, 0, null);
		parent = this;
	}
	
	OctreeNode(OctreeQuantizer tree, int id, int level, OctreeNode parent)
	{
		this.tree = tree;
		this.parent = parent;
		this.id = id;
		this.level = level;
		this.children = new OctreeNode[16];
		this.childCount = 0;
		if (parent != null) {
			parent.children[id] = this;
			parent.childCount++;
		}
		tree.numNodes++;
	}
	
	void pruneAtDepth()
	{
		int i;
		if (childCount > 0) {
			for (i=0; i<16; i++) {
				if (children[i] != null) children[i].pruneAtDepth();
			}
		}
		if (level == tree.depth) prune();
	}
	
	void pruneDeeperThanDepth()
	{
		int i;
		if (childCount > 0) {
			for (i=0; i<16; i++) {
				if (children[i] != null) children[i].pruneDeeperThanDepth();
			}
		}
		if (level > tree.depth) prune();
	}
	
	/**
	 * Works in post-order: the children fold into this node first, then its totals move to its
	 * parent and it is detached, so no pixel counts are lost.
	 */
	void prune()
	{
		int i;
		if (childCount > 0) {
			for (i=0; i<16; i++) {
				if (children[i] != null) children[i].prune();
			}
		}
		parent.pixelCount += pixelCount;
		parent.sumRed += sumRed;
		parent.sumGreen += sumGreen;
		parent.sumBlue += sumBlue;
		parent.sumAlpha += sumAlpha;
		parent.children[id] = null;
		parent.childCount--;
		tree.numNodes--;
	}
	
	/**
	 * Nodes with error at or below threshold are merged upward. Each survivor that holds pixels
	 * takes one palette slot, and the smallest surviving error becomes tree.threshold.
	 */
	void reduceByError(long threshold) 
	{
		int i;
		if (childCount > 0) {
			for (i=0; i<16; i++) {
				if (children[i] != null) children[i].reduceByError(threshold);
			}
		}
		if (error <= threshold) prune();
		else {
			if (pixelCount > 0) tree.paletteSize++;
			if (error < tree.threshold) tree.threshold = error;
		}
	}
	
	/**
	 * Keeps in info the palette entry with the smallest squared RGBA distance. Entries are read
	 * with & 255 to get 0 to 255, so buildPalette must have run first.
	 */
	void findNearest(int r, int g, int b, int a, SpacingInfo info)
	{
		int i, er, eg, eb, ea, d;
		if (childCount > 0) {
			for (i=0; i<16; i++) {
				if (children[i] != null) children[i].findNearest(r, g, b, a, info);
			}
		}
		if (pixelCount != 0) {
			er = (tree.palette[0][paletteIndex] & 255) - r;
			eg = (tree.palette[1][paletteIndex] & 255) - g;
			eb = (tree.palette[2][paletteIndex] & 255) - b;
			ea = (tree.palette[3][paletteIndex] & 255) - a;
			d = er * er + eg * eg + eb * eb + ea * ea;
			if (d < info.distance) {
				info.distance = d;
				info.offset = paletteIndex;
			}
		}
	}
	
	/**
	 * Assigns consecutive indices, starting at index, in post-order to nodes with pixels, and
	 * stores each one's per-channel average. Returns the next free index.
	 */
	int buildPalette(byte[][] pal, int index)
	{
		int i;
		if (childCount > 0) {
			for (i=0; i<16; i++) {
				if (children[i] != null) {
					index = children[i].buildPalette(pal, index);
				}
			}
		}
		if (pixelCount != 0) {
			pal[0][index] = (byte) (int) (sumRed / pixelCount + 0.5);
			pal[1][index] = (byte) (int) (sumGreen / pixelCount + 0.5);
			pal[2][index] = (byte) (int) (sumBlue / pixelCount + 0.5);
			pal[3][index] = (byte) (int) (sumAlpha / pixelCount + 0.5);
			paletteIndex = index++;
		}
		return index;
	}
}
