package imagestudio.handler;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;

/**
 * Screen handler of a Windows Phone device.
 */
public class WindowsPhoneDeviceHandler extends AbstractDeviceHandler
{
   public WindowsPhoneDeviceHandler( Device device )
   {
      super( device );
   }

   @Override
   protected DeviceHandler createFor( Device device )
   {
      return new WindowsPhoneDeviceHandler( device );
   }
}
