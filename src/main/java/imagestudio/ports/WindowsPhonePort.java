package imagestudio.ports;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;

import imagestudio.handler.AbstractDeviceHandler;

/**
 * UI port of a Windows Phone device.
 */
public class WindowsPhonePort extends AbstractDeviceHandler
{
   public WindowsPhonePort( Device device )
   {
      super( device );
   }

   @Override
   protected DeviceHandler createFor( Device device )
   {
      return new WindowsPhonePort( device );
   }
}
