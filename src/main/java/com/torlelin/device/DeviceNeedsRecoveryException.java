package com.torlelin.device;

/**
 * The device's automation is in a state it can't leave by itself; suggestedRecoveryMethod tells
 * the caller what brings it back.
 */
public class DeviceNeedsRecoveryException extends RuntimeException {

   public enum DeviceRecoveryMethod {
      Reboot, RestartAutomation, AutomationRestarted
   }

   public final DeviceRecoveryMethod suggestedRecoveryMethod;
   /** The automation's answer that came with the suggestion, which a caller may still use. */
   public final String suppressedResult;

   public DeviceNeedsRecoveryException( DeviceRecoveryMethod suggestedRecoveryMethod, String message ) {
      this( suggestedRecoveryMethod, message, null );
   }

   /**
    * The details (such as the automation's last answer) are added to the message.
    */
   public DeviceNeedsRecoveryException( DeviceRecoveryMethod suggestedRecoveryMethod, String message, String details ) {
      super( details == null ? message : message + " (" + details + ")" );
      this.suggestedRecoveryMethod = suggestedRecoveryMethod;
      this.suppressedResult = details;
   }
}
