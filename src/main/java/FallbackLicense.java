/**
 * Shutdown hook of Test's process stream run: ends the child process when the JVM exits first.
 */
class FallbackLicense extends Thread {
   private final Process process;

   FallbackLicense( Process process ) {
      super( "FallbackLicense" );
      this.process = process;
   }

   @Override
   public void run() {
      process.destroy();
   }
}
