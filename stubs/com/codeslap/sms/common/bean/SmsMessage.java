/*
 * Stand-in for the message bean of the on-device ADB SMS service's client library
 * (com.codeslap.sms.common.bean.SmsMessage), which no registry serves.
 */
package com.codeslap.sms.common.bean;

public class SmsMessage {
   private String address;
   private String body;
   private int type;

   public String getAddress() {
      return address;
   }

   public String getBody() {
      return body;
   }

   public void setBody( String body ) {
      this.body = body;
   }

   /** 1 for a received message, otherwise sent. */
   public int getType() {
      return type;
   }
}
