package com.codewithcontent.experitest.mobileRemote.windows.bbusb;

import com.codewithcontent.experitest.mobileRemote.common.ExperitestRemoteComm;

import java.io.IOException;

/**
 * Plain stand-in for the USB remote channel to a BlackBerry device (the library drives the phone
 * through a native Windows USB driver, which is not rebuilt here). No channel can be opened: the
 * constructor fails with an IOException, as the library does when no device with the PIN is on
 * USB, so the device is reported as not connected.
 */
public class ExperitestRemoteCommImpl implements ExperitestRemoteComm {

   private final long pin;

   public ExperitestRemoteCommImpl( long pin, String password ) throws IOException {
      this.pin = pin;
      throw notConnected();
   }

   private IOException notConnected() {
      return new IOException( "No USB channel to the BlackBerry device with PIN " + Long.toHexString( pin ) );
   }

   @Override
   public void sendTouchEvent( TouchEvent[] events ) throws IOException {
      throw notConnected();
   }

   @Override
   public void sendNavigationEvent( String kind, int x, int y, int amount ) throws IOException {
      throw notConnected();
   }

   @Override
   public void sendSwipeEvent( String kind, int x, int y, int x2, int y2 ) throws IOException {
      throw notConnected();
   }

   @Override
   public void sendKeyEvent( int keyCode, int modifiers, String kind ) throws IOException {
      throw notConnected();
   }

   @Override
   public String sendCommand( String command, String argument ) throws IOException {
      throw notConnected();
   }

   @Override
   public byte[] getUIDump() throws IOException {
      throw notConnected();
   }

   @Override
   public byte[] getLocator( String locator ) throws IOException {
      throw notConnected();
   }

   /**
    * No screenshot is had without a channel.
    */
   @Override
   public byte[] getScreenshot( StringBuffer formatName ) {
      return null;
   }

   @Override
   public void close() {
   }
}
