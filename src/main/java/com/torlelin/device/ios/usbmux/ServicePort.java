package com.torlelin.device.ios.usbmux;

/**
 * A well-known device port, by name; it accepts only itself.
 */
public class ServicePort extends BridgePort {
   private final String name;

   public ServicePort( int port, String name ) {
      super( port );
      this.name = name;
   }

   @Override
   public String name() {
      return name;
   }

   @Override
   public boolean accepts( ServicePort port ) {
      return port == this;
   }

   @Override
   public String toString() {
      return name + ":" + getPort();
   }
}
