package com.torlelin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Collecting the output of a command run as AdbRunner.runAndCollect runs it.
 */
public class AdbRunnerTest {

   /** Output larger than the pipe holds is read while the command runs, and all of it comes back. */
   @Test( timeout = 30000 )
   public void collectsOutputLargerThanThePipe() throws Exception {
      ProcessBuilder command = new ProcessBuilder( "seq", "100000" );
      String out = AdbRunner.getInstance().runAndCollect( command.start(), OutputStreamSelection.STDOUT, command );
      assertEquals( 100000, out.split( "\n" ).length );
   }
}
