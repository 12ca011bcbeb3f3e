package com.torlelin.image.agent;

/**
 * Failure of an agent operation. Besides the message and the optional cause it carries a cause id
 * that tells what kind of failure it was (one of the constants below, or a free-form id such as
 * "TIME_OUT"); the command response reports it as "cause" and callers may reclassify it.
 */
public class InternalException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
   public static final String USER_INPUT_ERROR = "USER_INPUT_ERROR";
   public static final String OPERATION_FAILURE = "OPERATION_FAILURE";
   public static final String DEVICE_INTERACTION = "DEVICE_INTERACTION";
   public static final String ELEMENT_IDENTIFICATION = "ELEMENT_IDENTIFICATION";
   public static final String STOP_BY_USER = "STOP_BY_USER";
   public static final String UNKNOWN = "UNKNOWN";

   private String causeId;

   public InternalException( Throwable cause, String message, String causeId ) {
      super( message, cause );
      this.causeId = causeId;
   }

   public String getCauseId() {
      return causeId;
   }

   public void setCauseId( String causeId ) {
      this.causeId = causeId;
   }
}
