package com.torlelin.device.ios;

/**
 * One frame of the cached iOS screen stream, as its JSON metadata tells it (filled by Gson): the
 * frame size, the rectangles to draw and the rectangle ids the device dropped from its cache.
 */
class CachedScreenDraw {
   private int w;
   private int h;
   private CachedDrawInstruction[] instractions;
   private CachedDropUid[] drop_uids;

   int getW() {
      return w;
   }

   int getH() {
      return h;
   }

   CachedDrawInstruction[] getInstractions() {
      return instractions;
   }

   CachedDropUid[] getDrop_uids() {
      return drop_uids;
   }
}
