package imagestudio.ports;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;

import imagestudio.handler.AbstractDeviceHandler;

/**
 * UI port of a real iOS device.
 */
public class IosPort extends AbstractDeviceHandler
{
   public IosPort( Device device )
   {
      super( device );
   }

   @Override
   protected DeviceHandler createFor( Device device )
   {
      return new IosPort( device );
   }
}
