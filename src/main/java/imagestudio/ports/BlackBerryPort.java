package imagestudio.ports;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;

import imagestudio.handler.AbstractDeviceHandler;

/**
 * UI port of a BlackBerry device.
 */
public class BlackBerryPort extends AbstractDeviceHandler
{
   public BlackBerryPort( Device device )
   {
      super( device );
   }

   @Override
   protected DeviceHandler createFor( Device device )
   {
      return new BlackBerryPort( device );
   }
}
