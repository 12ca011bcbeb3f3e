package imagestudio;

import com.torlelin.imagestudio.ProxySettings;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import imagestudio.actions.ActionTracker;
import imagestudio.app.controller.ApplicationController;

/**
 * Edits the proxy settings and saves them to the preferences; when showMessage is set, a message
 * confirms the saving.
 */
public class ProxySettingsAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;
   private static ProxySettingsAction instance;

   private boolean showMessage = true;
   private boolean changed;

   private ProxySettingsAction()
   {
      super( "Proxy Settings", null );
   }

   public static synchronized ProxySettingsAction getInstance()
   {
      if ( instance == null ) {
         instance = new ProxySettingsAction();
      }
      return instance;
   }

   /** Whether the last run of the action saved new settings. */
   public boolean isChanged()
   {
      return changed;
   }

   public void setShowMessage( boolean showMessage )
   {
      this.showMessage = showMessage;
   }

   @Override
   public void act( ActionEvent evt )
   {
      changed = false;
      ProxySettings settings = new ProxySettings().loadFromPreferences();
      JCheckBox enabled = new JCheckBox( "Use a proxy", settings.isEnabled() );
      JCheckBox system = new JCheckBox( "Use the system proxy", settings.isUseSystemProxy() );
      JTextField host = new JTextField( settings.getHost(), 20 );
      JTextField port = new JTextField( String.valueOf( settings.getPort() ), 6 );
      JTextField exclude = new JTextField( settings.getExcludeList(), 20 );
      JTextField user = new JTextField( settings.getUsername(), 20 );
      JPasswordField password = new JPasswordField( settings.getPassword(), 20 );
      JPanel panel = new JPanel( new GridLayout( 0, 2, 6, 6 ) );
      panel.add( enabled );
      panel.add( system );
      panel.add( new JLabel( "Host" ) );
      panel.add( host );
      panel.add( new JLabel( "Port" ) );
      panel.add( port );
      panel.add( new JLabel( "No proxy for" ) );
      panel.add( exclude );
      panel.add( new JLabel( "User name" ) );
      panel.add( user );
      panel.add( new JLabel( "Password" ) );
      panel.add( password );
      if ( JOptionPane.showConfirmDialog( ApplicationController.getInstance().getFrame(), panel, "Proxy Settings",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION ) {
         return;
      }
      settings.setEnabled( enabled.isSelected() );
      settings.setUseSystemProxy( system.isSelected() );
      settings.setHost( host.getText().trim() );
      try {
         settings.setPort( Integer.parseInt( port.getText().trim() ) );
      } catch ( NumberFormatException e ) {
         MessageDialog.showError( "The port must be a number", "Proxy Settings" );
         return;
      }
      settings.setExcludeList( exclude.getText().trim() );
      settings.setUsername( user.getText().trim() );
      settings.setPassword( new String( password.getPassword() ) );
      boolean saved = settings.saveToPreferences();
      changed = saved;
      settings.applySystemProperties();
      if ( !saved ) {
         MessageDialog.showError( "Failed to save the proxy settings", "Proxy Settings" );
      } else if ( showMessage ) {
         MessageDialog.showMessage( "Proxy settings saved", "Proxy Settings" );
      }
   }
}
