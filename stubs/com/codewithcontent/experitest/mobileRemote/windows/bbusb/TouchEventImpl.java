package com.codewithcontent.experitest.mobileRemote.windows.bbusb;

import com.codewithcontent.experitest.mobileRemote.common.ExperitestRemoteComm;

/**
 * Stand-in for the touch event of the BlackBerry USB library: a kind and a point.
 */
public class TouchEventImpl implements ExperitestRemoteComm.TouchEvent {

   private final String kind;
   private final int x;
   private final int y;

   public TouchEventImpl( String kind, int x, int y ) {
      this.kind = kind;
      this.x = x;
      this.y = y;
   }

   @Override
   public String getKind() {
      return kind;
   }

   @Override
   public int getX() {
      return x;
   }

   @Override
   public int getY() {
      return y;
   }
}
