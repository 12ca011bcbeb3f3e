package com.torlelin.device.ios.profile.devportal.cli.commands;

/**
 * What an unknown command runs: it fails as an invalid command.
 */
public class UnSupportedCommand extends Command {
   @Override
   public void act() {
      throw new UnSupportedCommandException();
   }

   @Override
   public String getOperationString() {
      return "Unsupported command";
   }

   @Override
   public String getFailureString() {
      return "Failed: Unsupported command";
   }

   @Override
   public void parseParamas() {
   }

   @Override
   public void validateParamas() {
   }
}
