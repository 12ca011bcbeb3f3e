package com.torlelin.device.ios.profile.devportal.cli.commands;

/**
 * Prints the usage of every command.
 */
public class HelpCommand extends Command {
   @Override
   public void act() {
      PrintOuts.printHelp();
   }

   @Override
   public String getOperationString() {
      return "Printing help";
   }

   @Override
   public String getFailureString() {
      return "Failed: Printing help";
   }

   @Override
   public void parseParamas() {
   }

   @Override
   public void validateParamas() {
   }
}
