package com.torlelin.device.ios.profile.devportal.cli.commands;

/**
 * The exit codes of the command line tool.
 */
public enum Status {
   SUCCESS( 0, "Success" ), ERR_INVALID_COMMAND( 1, "Invalid command" ), ERR_INVALID_PARAMETER( 2, "Invalid parameter" ),
   ERR_TIMEOUT( 3, "Operation timed out" ), ERR_OPERATION_FAILED( 4, "Operation failed" );

   private final int code;
   private final String description;

   Status( int code, String description ) {
      this.code = code;
      this.description = description;
   }

   public int getCode() {
      return code;
   }

   public String getDescription() {
      return description;
   }
}
