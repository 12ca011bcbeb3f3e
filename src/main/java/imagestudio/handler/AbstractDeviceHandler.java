package imagestudio.handler;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceHandler;
import com.torlelin.device.DeviceHandlerFactory;
import com.torlelin.device.RecorderWindow;

/**
 * Screen lifecycle of one device in the studio. The window is handed in by the studio when the
 * device is shown (setScreen); without one, starting and stopping the screen do nothing, so a
 * device works the same with no display.
 */
public abstract class AbstractDeviceHandler implements DeviceHandler
{
   private volatile RecorderWindow screen;

   protected AbstractDeviceHandler( Device device )
   {
   }

   /** A new handler of the same kind for the given device. */
   protected abstract DeviceHandler createFor( Device device );

   @Override
   public void initScreen()
   {
   }

   @Override
   public void startScreen()
   {
      RecorderWindow window = screen;
      if ( window != null ) {
         window.setVisible( true );
      }
   }

   @Override
   public void stopScreen()
   {
      RecorderWindow window = screen;
      if ( window != null ) {
         window.setVisible( false );
      }
   }

   @Override
   public RecorderWindow getScreen()
   {
      return screen;
   }

   @Override
   public void setScreen( RecorderWindow window )
   {
      this.screen = window;
   }

   @Override
   public boolean isScreenReady()
   {
      RecorderWindow window = screen;
      return window != null && window.isVisible();
   }

   @Override
   public void releaseScreen()
   {
      RecorderWindow window = screen;
      screen = null;
      if ( window != null ) {
         window.dispose();
      }
   }

   @Override
   public DeviceHandlerFactory getHandlerFactory( Device forDevice )
   {
      final Class<? extends DeviceHandler> type = getClass();
      return new DeviceHandlerFactory()
      {
         @Override
         public Class<? extends DeviceHandler> getHandlerClass()
         {
            return type;
         }

         @Override
         public DeviceHandler createHandler( Device d )
         {
            return createFor( d );
         }
      };
   }
}
