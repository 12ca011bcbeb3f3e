package imagestudio.uiport;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;

import imagestudio.handler.AbstractDeviceHandler;

/**
 * UI port of an Android device.
 */
public class AndroidUiPort extends AbstractDeviceHandler
{
   public AndroidUiPort( Device device )
   {
      super( device );
   }

   @Override
   protected DeviceHandler createFor( Device device )
   {
      return new AndroidUiPort( device );
   }
}
