package com.torlelin.device.wp.messages;

import java.io.Serializable;

/**
 * One method of a UI element, as its prototype, e.g. "String GetText(Int32 index)".
 */
public class WPMethodMsg implements Serializable {

   private static final long serialVersionUID = 1L;

   private String prototype;

   public String getPrototype() {
      return prototype;
   }
}
