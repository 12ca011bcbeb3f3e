package com.torlelin.device.ios.profile.devportal.cli.commands;

/**
 * Prints the tool's name and version.
 */
public class VersionCommand extends Command {
   @Override
   public void act() {
      System.out.println( Cli.PRODUCT_NAME + " " + Cli.VERSION );
   }

   @Override
   public String getOperationString() {
      return "Printing version";
   }

   @Override
   public String getFailureString() {
      return "Failed: Printing version";
   }

   @Override
   public void parseParamas() {
   }

   @Override
   public void validateParamas() {
   }
}
