package imagestudio;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.utils.MessageBundle;

import imagestudio.actions.ActionTracker;

/**
 * Imports an iOS developer profile: asks for the provisioning profile, its certificate (p12) and
 * the certificate's password, and hands them to the provisioning profile manager.
 */
public class ImportProfileAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;

   private static ImportProfileAction instance;

   private ImportProfileAction()
   {
      super( MessageBundle.getString( "importIosDeveloperProfile.Dialog.title" ), null );
   }

   public static synchronized ImportProfileAction getInstance()
   {
      if ( instance == null )
         instance = new ImportProfileAction();
      return instance;
   }

   @Override
   public void act( ActionEvent evt )
   {
      String title = getName();
      File profile = choose( title + ": provisioning profile" );
      if ( profile == null )
         return;
      File cert = choose( title + ": certificate" );
      if ( cert == null )
         return;
      JPasswordField password = new JPasswordField();
      if ( JOptionPane.showConfirmDialog( null, password, title + ": certificate password",
            JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION )
         return;
      try
      {
         ProvisioningProfileManager.getInstance().importProfile( profile, cert, new String( password.getPassword() ) );
      }
      catch ( Exception e )
      {
         _log.error( "Profile import failed", e );
         JOptionPane.showMessageDialog( null, e.getMessage(), title, JOptionPane.ERROR_MESSAGE );
      }
   }

   private static File choose( String title )
   {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle( title );
      return chooser.showOpenDialog( null ) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
   }
}
