package com.torlelin.device.wp.messages;

/**
 * Answer of the "appLaunch" command.
 */
public class WPLaunchApplicationMsg extends WPGeneralMsg {

   private static final long serialVersionUID = 1L;
}
