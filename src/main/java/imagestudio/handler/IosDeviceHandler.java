package imagestudio.handler;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;

/**
 * Screen handler of an iOS device or simulator.
 */
public class IosDeviceHandler extends AbstractDeviceHandler
{
   public IosDeviceHandler( Device device )
   {
      super( device );
   }

   @Override
   protected DeviceHandler createFor( Device device )
   {
      return new IosDeviceHandler( device );
   }
}
