package imagestudio.uiport;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;
import com.torlelin.device.DeviceHandlerFactory;

import imagestudio.ports.IosPort;

/**
 * The one factory shared by all iOS simulators: each gets the same kind of UI port as a real
 * iOS device.
 */
public class EmulatorUiPortFactory implements DeviceHandlerFactory
{
   private static final EmulatorUiPortFactory INSTANCE = new EmulatorUiPortFactory();

   private EmulatorUiPortFactory()
   {
   }

   public static EmulatorUiPortFactory getInstance()
   {
      return INSTANCE;
   }

   @Override
   public Class<? extends DeviceHandler> getHandlerClass()
   {
      return IosPort.class;
   }

   @Override
   public DeviceHandler createHandler( Device device )
   {
      return new IosPort( device );
   }
}
