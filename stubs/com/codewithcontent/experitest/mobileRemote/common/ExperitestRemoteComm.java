package com.codewithcontent.experitest.mobileRemote.common;

import java.io.IOException;

/**
 * Stand-in for the remote channel interface of the BlackBerry USB library (a native Windows
 * library that talks to the phone over its USB channel). Only what the project calls is here.
 */
public interface ExperitestRemoteComm {

   /**
    * One touch of the screen: its kind ("fingerDown", "fingerUp", "click") and point.
    */
   interface TouchEvent {
   }

   void sendTouchEvent( TouchEvent[] events ) throws IOException;

   void sendNavigationEvent( String kind, int x, int y, int amount ) throws IOException;

   void sendSwipeEvent( String kind, int x, int y, int x2, int y2 ) throws IOException;

   void sendKeyEvent( int keyCode, int modifiers, String kind ) throws IOException;

   String sendCommand( String command, String argument ) throws IOException;

   byte[] getUIDump() throws IOException;

   byte[] getLocator( String locator ) throws IOException;

   byte[] getScreenshot( StringBuffer formatName );

   void close();
}
