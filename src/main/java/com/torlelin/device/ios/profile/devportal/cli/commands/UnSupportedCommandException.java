package com.torlelin.device.ios.profile.devportal.cli.commands;

/**
 * No command, or one the tool doesn't know, was given.
 */
public class UnSupportedCommandException extends RuntimeException {
   public UnSupportedCommandException() {
      super( Status.ERR_INVALID_COMMAND.getDescription() );
   }
}
