/*
 * Stand-in for the conversation bean of the on-device ADB SMS service's client library
 * (com.codeslap.sms.common.bean.Conversation), which no registry serves.
 */
package com.codeslap.sms.common.bean;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
   private List<SmsMessage> messages = new ArrayList<SmsMessage>();

   public List<SmsMessage> getMessages() {
      return messages;
   }
}
