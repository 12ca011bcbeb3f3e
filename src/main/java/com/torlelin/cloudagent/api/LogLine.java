package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One device log line sent by the cloud agent. Its fields are plain strings, so a reader can
 * limit deserialization to this class and java.lang.
 */
public class LogLine implements Serializable {
   private static final long serialVersionUID = 1L;

   public String severityLevel;
   public String pid;
   public String tid;
   public String appName;
   public String tag;
   public String timeStamp;
   public String message;

   public String getMessage() {
      return message;
   }
}
