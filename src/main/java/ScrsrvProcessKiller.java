/**
 * Shutdown hook of Test's child process runs: ends the child process when the JVM exits first.
 */
class ScrsrvProcessKiller extends Thread {
   private final Process process;

   ScrsrvProcessKiller( Process process ) {
      super( "ScrsrvProcessKiller" );
      this.process = process;
   }

   @Override
   public void run() {
      process.destroy();
   }
}
