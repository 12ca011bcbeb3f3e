package imagestudio.handler;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;

/**
 * Screen handler of a BlackBerry device.
 */
public class BlackBerryDeviceHandler extends AbstractDeviceHandler
{
   public BlackBerryDeviceHandler( Device device )
   {
      super( device );
   }

   @Override
   protected DeviceHandler createFor( Device device )
   {
      return new BlackBerryDeviceHandler( device );
   }
}
