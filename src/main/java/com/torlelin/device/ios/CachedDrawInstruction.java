package com.torlelin.device.ios;

/**
 * A rectangle of a cached frame: where it is drawn, its id in the rectangle cache, and where its
 * image lies in the frame's slice data (no bytes when the cached rectangle is reused).
 */
class CachedDrawInstruction {
   private int x;
   private int y;
   private int rectangleUid;
   private int rectangleOffset;
   private int rectangleLength;
   private transient byte[] data;

   int getX() {
      return x;
   }

   int getY() {
      return y;
   }

   int getRectangleUid() {
      return rectangleUid;
   }

   int getRectangleOffset() {
      return rectangleOffset;
   }

   int getRectangleLength() {
      return rectangleLength;
   }

   byte[] getData() {
      return data;
   }

   void setData( byte[] data ) {
      this.data = data;
   }
}
