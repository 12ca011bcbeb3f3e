/*
 * Callback interface that receives one untyped value per onValue call.
 */
package com.torlelin.device;

public interface ValueListener {
   void onValue(Object value);
}
