package imagestudio.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceStatus;

/**
 * Device operations that the studio's actions share.
 */
public class DeviceActions
{
   private static final long POLL_INTERVAL = 200;

   /**
    * Opens the device and waits until it reports itself open.
    *
    * @return true if the device was open within the timeout (milliseconds); false on timeout or
    *         when the waiting thread is interrupted
    */
   public static boolean openAndWait( AbstractDevice device, long timeout )
   {
      if ( device.getState() != DeviceStatus.Open )
      {
         device.openDevice();
      }
      long end = System.currentTimeMillis() + timeout;
      while ( device.getState() != DeviceStatus.Open )
      {
         if ( System.currentTimeMillis() >= end )
         {
            return false;
         }
         try
         {
            Thread.sleep( POLL_INTERVAL );
         }
         catch ( InterruptedException e )
         {
            Thread.currentThread().interrupt();
            return false;
         }
      }
      return true;
   }
}
