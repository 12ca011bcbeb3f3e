package com.codewithcontent.experitest.mobileRemote.windows.bbusb;

import com.codewithcontent.experitest.mobileRemote.common.ExperitestRemoteComm;

/**
 * Stand-in for the touch event of the BlackBerry USB library: a kind and a point. No channel reads
 * it here (see ExperitestRemoteCommImpl), so nothing is kept.
 */
public class TouchEventImpl implements ExperitestRemoteComm.TouchEvent {

   public TouchEventImpl( String kind, int x, int y ) {
   }
}
