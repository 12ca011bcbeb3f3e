/*
 * Stand-in for the "all messages" answer of the on-device ADB SMS service's client library
 * (com.codeslap.sms.common.bean.GetAllMessagesResponse), which no registry serves.
 */
package com.codeslap.sms.common.bean;

import java.util.ArrayList;
import java.util.List;

public class GetAllMessagesResponse {
   private List<Conversation> conversations = new ArrayList<Conversation>();

   public List<Conversation> getConversations() {
      return conversations;
   }
}
