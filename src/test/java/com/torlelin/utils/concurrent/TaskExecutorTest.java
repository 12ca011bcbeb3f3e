package com.torlelin.utils.concurrent;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Registered child processes as TaskExecutor ends them at exit.
 */
public class TaskExecutorTest {

   /** The exit hook destroys a registered process that still runs. */
   @Test( timeout = 30000 )
   public void theExitHookDestroysARegisteredProcess() throws Exception {
      TaskExecutor executor = new TaskExecutor();
      Process child = new ProcessBuilder( "sleep", "30" ).start();
      executor.registerRunningProcess( child );
      new ShutdownHook( executor ).run();
      child.waitFor( 5, TimeUnit.SECONDS );
      assertFalse( child.isAlive() );
   }
}
