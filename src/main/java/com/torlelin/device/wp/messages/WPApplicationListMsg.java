package com.torlelin.device.wp.messages;

/**
 * Answer of the "appList" command: the applications installed on the device.
 */
public class WPApplicationListMsg extends WPGeneralMsg {

   private static final long serialVersionUID = 1L;
}
