package imagestudio;

import com.torlelin.recorder.RecordDataSource;
import com.torlelin.recorder.RecordingState;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import imagestudio.app.controller.ApplicationController;

/**
 * Asks what to record: the device, the application (or one of the special choices: a web page,
 * continuing the current web page or application, visual recording) and the web page's URL.
 */
public class AppSelectionDialog extends JDialog implements RecordDataSource
{
   private static final long serialVersionUID = 1L;

   public static final String WEB = "Web";
   public static final String CONTINUE_WEB = "Continue Web";
   public static final String CURRENT_LAUNCHED_APPLICATION = "Current Launched Application";
   public static final String VISUAL_RECORDING = "Visual Recording";

   private static final int URL_HISTORY_SIZE = 10;
   private static final LinkedList<String> urlHistory = new LinkedList<>();

   private final JComboBox<Object> devices;
   private final JComboBox<String> application = new JComboBox<>(
         new String[] { WEB, CONTINUE_WEB, CURRENT_LAUNCHED_APPLICATION, VISUAL_RECORDING } );
   private final JComboBox<String> url;
   private final JCheckBox instrumented = new JCheckBox( "Instrumented" );
   private final JCheckBox continuing = new JCheckBox( "Continue the running application" );
   private final JCheckBox outsideApp = new JCheckBox( "Record outside the application" );
   private boolean cancel = true;

   public AppSelectionDialog( Object[] deviceChoices )
   {
      super( ApplicationController.getInstance().getFrame(), "Record", true );
      devices = new JComboBox<>( deviceChoices );
      application.setEditable( true );
      synchronized ( urlHistory ) {
         url = new JComboBox<>( urlHistory.toArray( new String[0] ) );
      }
      url.setEditable( true );
      JPanel fields = new JPanel( new GridLayout( 0, 2, 6, 6 ) );
      fields.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      fields.add( new JLabel( "Device" ) );
      fields.add( devices );
      fields.add( new JLabel( "Application" ) );
      fields.add( application );
      fields.add( new JLabel( "URL" ) );
      fields.add( url );
      fields.add( instrumented );
      fields.add( continuing );
      fields.add( outsideApp );
      JButton record = new JButton( "Record" );
      JButton cancelButton = new JButton( "Cancel" );
      record.addActionListener( e -> {
         cancel = false;
         dispose();
      } );
      cancelButton.addActionListener( e -> dispose() );
      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      buttons.add( record );
      buttons.add( cancelButton );
      getContentPane().setLayout( new BorderLayout() );
      add( fields, BorderLayout.CENTER );
      add( buttons, BorderLayout.SOUTH );
      getRootPane().setDefaultButton( record );
      pack();
   }

   /** Puts a URL first in the list offered the next time, without repeats. */
   public static void setURLHistory( String address )
   {
      if ( address == null || address.isEmpty() ) {
         return;
      }
      synchronized ( urlHistory ) {
         urlHistory.remove( address );
         urlHistory.addFirst( address );
         while ( urlHistory.size() > URL_HISTORY_SIZE ) {
            urlHistory.removeLast();
         }
      }
   }

   public boolean isCancel()
   {
      return cancel;
   }

   @Override
   public RecordingState getRecordData()
   {
      RecordingState data = new RecordingState();
      data.setDevice( devices.getSelectedItem() );
      Object app = application.getSelectedItem();
      data.setApplication( app == null ? "" : app.toString().trim() );
      Object address = url.getSelectedItem();
      data.setUrl( address == null ? null : address.toString().trim() );
      data.setInstrumented( instrumented.isSelected() );
      data.setContinuing( continuing.isSelected() );
      data.setOutsideApp( outsideApp.isSelected() );
      data.setDynamic( true );
      return data;
   }
}
