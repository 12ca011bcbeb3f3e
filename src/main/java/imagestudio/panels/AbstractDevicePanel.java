package imagestudio.panels;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.torlelin.device.AbstractDevice;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.utils.NamedThreadFactory;

/**
 * A device window whose subclasses and their helpers reach the device through a field and run
 * their background work (such as loading the object spy's hierarchy) on the window's executor.
 */
public abstract class AbstractDevicePanel extends DevicePanel
{
   private static final long serialVersionUID = 1L;

   public final AbstractDevice device;
   public final ExecutorService executorsService = Executors.newCachedThreadPool( new NamedThreadFactory( "Device panel " ) );

   protected AbstractDevicePanel( AbstractDevice device, DeviceKind kind )
   {
      super( device, kind );
      this.device = device;
   }
}
