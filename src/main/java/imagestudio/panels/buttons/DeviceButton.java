package imagestudio.panels.buttons;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.HardwareKey;

/**
 * The hardware key button under the name the Android device windows use.
 */
public class DeviceButton extends HardwareKeyButton
{
   private static final long serialVersionUID = 1L;

   public DeviceButton( AbstractDevice device, HardwareKey key )
   {
      super( device, key );
   }
}
