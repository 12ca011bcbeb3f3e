package com.torlelin.device.ios.profile.devportal.cli.commands;

/**
 * The commands of the command line tool, each by the name given as its first argument.
 */
public enum COMMANDS {
   VERSION( "version" ), HELP( "help" ), LOG_PATH( "logPath" ), LIST_Teams( "listTeams" ), CREATE_P12( "createP12" ),
   PROFILE( "profile" ), DEF( "def" ), NOT_SUPPORTED( "notSupported" );

   private final String name;

   COMMANDS( String name ) {
      this.name = name;
   }

   /** The command of that name (case ignored), else NOT_SUPPORTED. */
   public static COMMANDS find( String name ) {
      for ( COMMANDS command : values() ) {
         if ( command != NOT_SUPPORTED && command.name.equalsIgnoreCase( name ) ) {
            return command;
         }
      }
      return NOT_SUPPORTED;
   }

   @Override
   public String toString() {
      return name;
   }
}
