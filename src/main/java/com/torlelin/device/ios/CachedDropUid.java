package com.torlelin.device.ios;

/**
 * The id of a rectangle the device dropped from its cache.
 */
class CachedDropUid {
   private int UID;

   int getUID() {
      return UID;
   }
}
