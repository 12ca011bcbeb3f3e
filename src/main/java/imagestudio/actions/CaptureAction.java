package imagestudio.actions;

import java.io.File;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.recorder.ScreenViews;

/**
 * Captures a device's screen as a new scene of the project.
 */
public class CaptureAction
{
   private CaptureAction()
   {
   }

   /**
    * Captures the screen of the named device into the given scene file (a new one when null).
    * With checkRotation the scene also gets the device's dump overlay, so the studio can tell
    * its orientation. Returns null when no device has that name.
    */
   public static Scene capture( String deviceName, File file, boolean checkRotation )
   {
      for ( Device device : DeviceManager.getInstance().getDevices() )
      {
         if ( device.getDeviceInfo().getName().equals( deviceName ) || device.toString().equals( deviceName ) )
         {
            return ScreenViews.saveScreenshot( device, file, checkRotation, null );
         }
      }
      return null;
   }
}
