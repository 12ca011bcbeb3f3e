package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * Tells the cloud agent why an operation is asked for, so it can log and route it.
 */
public class CloudApiOpReasoning implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String reason;

   public CloudApiOpReasoning( String reason ) {
      this.reason = reason;
   }

   /** The reason given by the studio/agent (STA) of version 9.0 and later. */
   public static CloudApiOpReasoning createSTA90() {
      return new CloudApiOpReasoning( "STA90" );
   }
}
