package imagestudio.dialogs;

import com.torlelin.lcmt.qcrest.Entity;
import com.torlelin.lcmt.qcrest.QCRestClient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import imagestudio.app.controller.ApplicationController;

/**
 * Lets the user pick one test run of the current project.
 */
public class RunSelectionDialog
{
   private final List<Entity> runs;
   private final QCRestClient client;
   private Entity selected;

   public RunSelectionDialog( List<Entity> runs, QCRestClient client )
   {
      this.runs = runs;
      this.client = client;
   }

   /** Shows the runs in a modal dialog; the chosen run, or null when the dialog is cancelled. */
   public Entity selectRun()
   {
      final JDialog dialog = new JDialog( ApplicationController.getInstance().getFrame(),
            "Select Test Run - " + client.getCurrentProjectName(), true );
      final JList<Entity> list = new JList<>( new Vector<>( runs ) );
      list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      JButton ok = new JButton( "Ok" );
      JButton cancel = new JButton( "Cancel" );
      ok.addActionListener( e -> {
         selected = list.getSelectedValue();
         dialog.dispose();
      } );
      cancel.addActionListener( e -> {
         selected = null;
         dialog.dispose();
      } );
      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
      buttons.add( ok );
      buttons.add( cancel );
      dialog.getContentPane().setLayout( new BorderLayout() );
      dialog.add( new JScrollPane( list ), BorderLayout.CENTER );
      dialog.add( buttons, BorderLayout.SOUTH );
      dialog.setSize( 400, 400 );
      dialog.setLocationRelativeTo( dialog.getOwner() );
      dialog.setVisible( true );
      return selected;
   }
}
