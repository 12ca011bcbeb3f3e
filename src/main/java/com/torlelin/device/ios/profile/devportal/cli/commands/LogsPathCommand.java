package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.cli.config.Configuration;

/**
 * Prints the path of the tool's log file.
 */
public class LogsPathCommand extends Command {
   @Override
   public void act() {
      System.out.println( Configuration.getInstance().getLogPath() );
   }

   @Override
   public String getOperationString() {
      return "Printing log path";
   }

   @Override
   public String getFailureString() {
      return "Failed: Printing log path";
   }

   @Override
   public void parseParamas() {
   }

   @Override
   public void validateParamas() {
   }
}
