package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.recorder.EventListener;
import com.torlelin.recorder.RecordedEvent;
import com.torlelin.recorder.Recorder;
import com.torlelin.recorder.ScreenCaptureThread;

/**
 * Records the input given to a device's window: while launched, the events the window publishes
 * go to the listeners and the screen recorder.
 */
public class DevicePanelRecorder implements Recorder
{
   private final AbstractDevice device;
   private EventListener[] listeners = new EventListener[0];
   private ScreenCaptureThread screenRecorder;
   private volatile boolean launched;

   public DevicePanelRecorder( AbstractDevice device )
   {
      this.device = device;
   }

   public AbstractDevice getDevice()
   {
      return device;
   }

   @Override
   public void setRecordEventListener( EventListener... listeners )
   {
      this.listeners = listeners;
   }

   @Override
   public void setScreenRecorder( ScreenCaptureThread screenRecorder )
   {
      this.screenRecorder = screenRecorder;
   }

   @Override
   public void launch( boolean isJava, boolean useITunes )
   {
      launched = true;
   }

   @Override
   public void publishEvent( RecordedEvent e )
   {
      if ( !launched ) {
         return;
      }
      if ( e.screenRecorder == null ) {
         e.screenRecorder = screenRecorder;
      }
      for ( EventListener l : listeners ) {
         l.onEvent( e );
      }
   }

   @Override
   public void kill()
   {
      launched = false;
      listeners = new EventListener[0];
   }
}
