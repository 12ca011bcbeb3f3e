package com.codewithcontent.experitest.mobileRemote.windows.bbusb;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the USB channel enumeration of the BlackBerry USB library (a native Windows
 * driver, not rebuilt here): without the driver no device is seen on USB, so the PIN list is
 * empty.
 */
public class ExperitestUsbChannelImpl {

   /**
    * The PINs of the BlackBerry devices on USB.
    */
   public static List<Long> GetPINs() {
      return new ArrayList<Long>();
   }
}
