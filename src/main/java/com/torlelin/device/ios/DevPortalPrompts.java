package com.torlelin.device.ios;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.CertificateInfo;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceInfo;
import com.torlelin.device.ios.profile.devportal.api.AppleCredentials;
import com.torlelin.device.ios.profile.devportal.api.CertificateChoice;
import com.torlelin.device.ios.profile.devportal.api.ProvisioningContext;
import com.torlelin.device.ios.profile.devportal.api.SigningPrompter;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import utils.Pair;

/**
 * Asks the desktop user, in dialogs, what signing through the Apple developer portal needs. Without
 * a display there is no one to ask, and every question goes unanswered.
 */
public class DevPortalPrompts implements SigningPrompter {
   private static final Logger _log = Logger.getLogger( DevPortalPrompts.class );
   private static final String TITLE = "Apple Developer Account";

   @Override
   public boolean confirm( AppleAccount account, DeviceInfo device ) {
      if ( noDisplay( "confirm adding device " + device ) ) {
         return false;
      }
      return JOptionPane.showConfirmDialog( null, "Register device " + device + " to the Apple developer account " + account + "?",
            TITLE, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
   }

   @Override
   public String promptPassword( AppleAccount account, String reason ) {
      if ( noDisplay( "password of " + account ) ) {
         return null;
      }
      JPasswordField password = new JPasswordField( 20 );
      JPanel panel = new JPanel( new GridLayout( 0, 1 ) );
      panel.add( new JLabel( reason ) );
      panel.add( new JLabel( "Password of " + account.getAppleId() + ":" ) );
      panel.add( password );
      if ( JOptionPane.showConfirmDialog( null, panel, TITLE, JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION ) {
         return null;
      }
      return new String( password.getPassword() );
   }

   @Override
   public AppleCredentials promptCredentials( String reason ) {
      if ( noDisplay( "Apple developer credentials" ) ) {
         return null;
      }
      JTextField appleId = new JTextField( 20 );
      JPasswordField password = new JPasswordField( 20 );
      JTextField teamId = new JTextField( 12 );
      JPanel panel = new JPanel( new GridLayout( 0, 1 ) );
      panel.add( new JLabel( reason ) );
      panel.add( new JLabel( "Apple ID:" ) );
      panel.add( appleId );
      panel.add( new JLabel( "Password:" ) );
      panel.add( password );
      panel.add( new JLabel( "Team ID:" ) );
      panel.add( teamId );
      if ( JOptionPane.showConfirmDialog( null, panel, TITLE, JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION ) {
         return null;
      }
      final String id = appleId.getText().trim();
      final String pwd = new String( password.getPassword() );
      final String team = teamId.getText().trim();
      return new AppleCredentials() {
         @Override
         public String getAppleId() {
            return id;
         }

         @Override
         public String getPassword() {
            return pwd;
         }

         @Override
         public String getTeamId() {
            return team;
         }
      };
   }

   @Override
   public Pair<CertificateChoice, CertificateInfo> promptCertificateChoice( AppleAccount account, CertificateInfo candidate,
         ProvisioningContext context, String message ) {
      if ( noDisplay( "choice for certificate " + candidate ) ) {
         return new Pair<>( CertificateChoice.CANCEL, candidate );
      }
      CertificateChoice[] choices = { CertificateChoice.REVOKE, CertificateChoice.CREATE_NEW, CertificateChoice.CANCEL };
      String[] labels = { "Revoke the certificate", "Create a new certificate", "Cancel" };
      int answer = JOptionPane.showOptionDialog( null, message + "\n\nCertificate: " + candidate + "\nAccount: " + account, TITLE,
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, labels, labels[ 2 ] );
      return new Pair<>( answer < 0 ? CertificateChoice.CANCEL : choices[ answer ], candidate );
   }

   private static boolean noDisplay( String question ) {
      if ( GraphicsEnvironment.isHeadless() ) {
         _log.warn( "No display to ask the user for the " + question );
         return true;
      }
      return false;
   }
}
