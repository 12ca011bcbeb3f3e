package com.torlelin.device.android.instrumentation;

/**
 * A request to the instrumented application, sent as one JSON line: the command name, the element
 * it targets (locator and index), its parameters and, for operations, the operation with its
 * element class and bounds.
 */
public class Command {
	private String command;
	private String elementLocator;
	private int index;
	private String[] parameters;
	private String operation;
	private String className;
	private int x;
	private int y;
	private int w;
	private int h;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setElementLocator(String elementLocator) {
		this.elementLocator = elementLocator;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setW(int w) {
		this.w = w;
	}

	public void setH(int h) {
		this.h = h;
	}
}
