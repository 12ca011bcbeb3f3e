package com.torlelin.device.wp.messages;

/**
 * Answer of "/json/getMethods": the methods of a UI element.
 */
public class WPGetMethodsMsg extends WPGeneralMsg {

   private static final long serialVersionUID = 1L;

   private WPMethodMsg[] methods;

   public WPMethodMsg[] getMethods() {
      return methods;
   }
}
