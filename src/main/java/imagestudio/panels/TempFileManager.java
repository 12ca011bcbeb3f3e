package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.imagestudio.model.DeviceKind;

/**
 * A device window (see DevicePanel), the base that the phone screen windows extend.
 */
public abstract class TempFileManager extends DevicePanel
{
   private static final long serialVersionUID = 1L;

   protected TempFileManager( AbstractDevice device, DeviceKind kind )
   {
      super( device, kind );
   }
}
