package com.torlelin.device.wp.messages;

import java.io.Serializable;

/**
 * Answer of the Windows Phone tool (WP8.exe) and of the agent on the phone, read from their JSON
 * output: a status code (0 for success), its description and the returned value.
 */
public class WPGeneralMsg implements Serializable {

   private static final long serialVersionUID = 1L;

   private int statusCode;
   private String statusDescription;
   private String value;

   public int getStatusCode() {
      return statusCode;
   }

   public void setStatusCode( int statusCode ) {
      this.statusCode = statusCode;
   }

   public String getStatusDescription() {
      return statusDescription;
   }

   public void setStatusDescription( String statusDescription ) {
      this.statusDescription = statusDescription;
   }

   public String getValue() {
      return value;
   }

   public boolean isError() {
      return statusCode != 0;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "{statusCode=" + statusCode + ", statusDescription=" + statusDescription + ", value=" + value + "}";
   }
}
