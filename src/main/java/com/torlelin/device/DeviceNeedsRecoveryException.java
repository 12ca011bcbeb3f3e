package com.torlelin.device;

/**
 * The device's automation is in a state it can't leave by itself; suggestedRecoveryMethod tells
 * the caller what brings it back.
 */
public class DeviceNeedsRecoveryException extends Exception {

   public enum DeviceRecoveryMethod {
      Reboot, RestartAutomation, AutomationRestarted
   }

   public final DeviceRecoveryMethod suggestedRecoveryMethod;
   private final String details;

   public DeviceNeedsRecoveryException( DeviceRecoveryMethod suggestedRecoveryMethod, String message ) {
      this( suggestedRecoveryMethod, message, null );
   }

   /**
    * The details (such as the automation's last answer) are added to the message.
    */
   public DeviceNeedsRecoveryException( DeviceRecoveryMethod suggestedRecoveryMethod, String message, String details ) {
      super( details == null ? message : message + " (" + details + ")" );
      this.suggestedRecoveryMethod = suggestedRecoveryMethod;
      this.details = details;
   }

   public String getDetails() {
      return details;
   }
}
