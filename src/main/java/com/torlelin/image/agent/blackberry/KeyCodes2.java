package com.torlelin.image.agent.blackberry;

public class KeyCodes2 {
	public static final int KEY_UP = 38;
	public static final int KEY_DOWN = 40;
	public static final int KEY_LEFT = 37;
	public static final int KEY_RIGHT = 39;
	public static final int KEY_MENU = 4098;
	public static final int KEY_PHONE_ON = 17;
	public static final int KEY_PHONE_OFF = 18;
	public static final int KEY_BACK = 8;

	

}
