package com.torlelin.node.server.operations.data;

/**
 * Asks for the xpath of the node with this name and bounds in a cached dump ("UNIQUE").
 */
public class UniqueXpathProperties extends Command {
	private int dumpId;
	private String nodeName;
	private int x;
	private int y;
	private int w;
	private int h;

	public UniqueXpathProperties() {
		super("UNIQUE");
	}

	public int getDumpId() {
		return dumpId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}
}
