package imagestudio.panels.buttons;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.HardwareKey;

import imagestudio.actions.ActionTracker;

/**
 * A device window's button for one of the device's hardware keys: a click hands the key to the
 * device off the event thread. The button stays disabled while any disabling reason is set.
 */
public class HardwareKeyButton extends JButton
{
   private static final long serialVersionUID = 1L;

   private final AbstractDevice device;
   private final HardwareKey key;
   private final Set<String> disablingReasons = new LinkedHashSet<String>();

   public HardwareKeyButton( AbstractDevice device, HardwareKey key )
   {
      this.device = device;
      this.key = key;
      addActionListener( e -> {
         ActionTracker.externalActionPerformed( String.valueOf( key ), this );
         new Thread( () -> this.device.canHandle( this.key ), "Hardware key " + key ).start();
      } );
   }

   public void addDisablingReason( String reason )
   {
      disablingReasons.add( reason );
      super.setEnabled( false );
   }

   public void removeDisablingReason( String reason )
   {
      disablingReasons.remove( reason );
      super.setEnabled( disablingReasons.isEmpty() );
   }

   @Override
   public void setEnabled( boolean enabled )
   {
      super.setEnabled( enabled && disablingReasons.isEmpty() );
   }
}
