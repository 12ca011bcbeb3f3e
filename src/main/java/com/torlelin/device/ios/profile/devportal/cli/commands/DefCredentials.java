package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.credentials.DevPortalCredentials;

/**
 * The credentials of a def command, read from its options at each call (the team id may be
 * chosen after they are made).
 */
class DefCredentials implements DevPortalCredentials {
   private final DefCommand command;

   DefCredentials( DefCommand command ) {
      this.command = command;
   }

   @Override
   public String getAppleId() {
      return command.appleId;
   }

   @Override
   public String getPassword() {
      return command.passwordForAppleId;
   }

   @Override
   public String getTeamId() {
      return command.teamId;
   }

   @Override
   public String getP12Pwd() {
      return command.p12Pwd;
   }
}
