package imagestudio;

import com.torlelin.device.Device;
import com.torlelin.nativeuiapi.UiElementMethod;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import imagestudio.app.controller.ApplicationController;

/**
 * Lists the UI API methods of an element; the call script of the chosen method, for the element
 * and the device's type, can be copied.
 */
public class ElementUiApiCallDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   public ElementUiApiCallDialog( final Device device, final String elementIdentification, UiElementMethod[] methods )
   {
      super( ApplicationController.getInstance().getFrame(), "UI API - " + elementIdentification, false );
      final JList<UiElementMethod> list = new JList<>( methods );
      list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      final JTextArea script = new JTextArea( 6, 40 );
      script.setEditable( false );
      list.addListSelectionListener( e -> {
         UiElementMethod m = list.getSelectedValue();
         script.setText( m == null ? "" : m.getCallScript( device.getDeviceType() ) );
      } );
      JButton copy = new JButton( "Copy" );
      copy.addActionListener( e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( script.getText() ), null ) );
      JButton close = new JButton( "Close" );
      close.addActionListener( e -> dispose() );
      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      buttons.add( copy );
      buttons.add( close );
      JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, new JScrollPane( list ), new JScrollPane( script ) );
      split.setResizeWeight( 0.7 );
      getContentPane().setLayout( new BorderLayout() );
      add( split, BorderLayout.CENTER );
      add( buttons, BorderLayout.SOUTH );
      setPreferredSize( new Dimension( 520, 460 ) );
      pack();
      setLocationRelativeTo( getOwner() );
   }
}
