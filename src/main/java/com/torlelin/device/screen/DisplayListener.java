package com.torlelin.device.screen;

/**
 * The key under which a screen stream registers its frame handler with ScreenListenerManager, so
 * the stream can remove exactly its own registration.
 */
class DisplayListener {
   private final AbstractScreenStream stream;

   DisplayListener(AbstractScreenStream stream) {
      this.stream = stream;
   }

   @Override
   public String toString() {
      return "Display of " + stream.getClass().getSimpleName();
   }
}
