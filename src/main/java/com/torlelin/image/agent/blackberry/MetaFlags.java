package com.torlelin.image.agent.blackberry;

public class MetaFlags {
	public static final int FLAG_SHIFT = 1;
	public static final int FLAG_ALT = 2;
	public static final int FLAG_CTRL = 4;
	public static final int FLAG_META = 8;
	public static final int FLAG_FN = 16;
	public static final int FLAG_SYM = 32;
	public static final int FLAG_CAPS = 64;
	public static final int FLAG_NUM = 32768;
	public static final int FLAG_HIGH = 536870912;
	public static final int FLAG_TOP = 1073741824;
}
