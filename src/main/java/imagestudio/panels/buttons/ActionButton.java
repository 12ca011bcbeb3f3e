package imagestudio.panels.buttons;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.HardwareKey;

/**
 * A device window's button for a device action named by a hardware key, such as Unlock.
 */
public class ActionButton extends HardwareKeyButton
{
   private static final long serialVersionUID = 1L;

   public ActionButton( AbstractDevice device, HardwareKey key )
   {
      super( device, key );
   }
}
