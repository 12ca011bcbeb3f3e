package com.torlelin.device.ios.profile.devportal.cli.commands;

import java.util.concurrent.TimeoutException;

/**
 * What the command line tool prints for help and for a failed command.
 */
final class PrintOuts {
   private PrintOuts() {
   }

   static void printHelp() {
      System.out.println( Cli.PRODUCT_NAME + " " + Cli.VERSION );
      System.out.println( "usage: " + Cli.PRODUCT_NAME + " <command> [options]" );
      System.out.println( "commands: " + COMMANDS.VERSION + ", " + COMMANDS.HELP + ", " + COMMANDS.LOG_PATH + ", " + COMMANDS.LIST_Teams
         + ", " + COMMANDS.CREATE_P12 + ", " + COMMANDS.PROFILE + ", " + COMMANDS.DEF );
      ListTeamsCommand.printHelp();
      P12Command.printHelp();
      ProfileCommand.printHelp();
      DefCommand.printHelp();
   }

   static void printParameterException( Command command, Exception e ) {
      System.err.println( Status.ERR_INVALID_PARAMETER.getDescription() + ": " + e.getMessage() );
      printFailure( command );
   }

   static void printTimeOutException( Command command, TimeoutException e ) {
      System.err.println( Status.ERR_TIMEOUT.getDescription() );
      printFailure( command );
   }

   static void printException( Command command, Exception e ) {
      System.err.println( ( command == null ? Status.ERR_OPERATION_FAILED.getDescription() : command.getFailureString() ) + ": " + e.getMessage() );
   }

   private static void printFailure( Command command ) {
      if ( command != null ) {
         System.err.println( command.getFailureString() );
      }
   }
}
