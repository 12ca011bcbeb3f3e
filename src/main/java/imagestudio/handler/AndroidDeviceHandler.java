package imagestudio.handler;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;

/**
 * Screen handler of an Android device.
 */
public class AndroidDeviceHandler extends AbstractDeviceHandler
{
   public AndroidDeviceHandler( Device device )
   {
      super( device );
   }

   @Override
   protected DeviceHandler createFor( Device device )
   {
      return new AndroidDeviceHandler( device );
   }
}
