package com.torlelin.utils;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keyboard state of the application's windows. The first call starts tracking key presses (not in
 * a headless environment), so later calls can tell whether a key is held down.
 */
public class InputUtils {

   private static final Set<Integer> pressedKeys = ConcurrentHashMap.newKeySet();
   private static boolean tracking = false;

   /**
    * Whether the key with the given KeyEvent code is held down now; null asks for no key and only
    * starts the tracking.
    */
   public static boolean isKeyPressed( Integer keyCode ) {
      startTracking();
      return keyCode != null && pressedKeys.contains( keyCode );
   }

   private static synchronized void startTracking() {
      if ( tracking || GraphicsEnvironment.isHeadless() )
         return;
      tracking = true;
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( e -> {
         if ( e.getID() == KeyEvent.KEY_PRESSED )
            pressedKeys.add( e.getKeyCode() );
         else if ( e.getID() == KeyEvent.KEY_RELEASED )
            pressedKeys.remove( e.getKeyCode() );
         return false;
      } );
   }
}
