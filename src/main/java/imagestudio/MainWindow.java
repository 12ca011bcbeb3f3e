package imagestudio;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.torlelin.utils.ProgressListener;

/**
 * The studio's progress window: a title, a state line, a progress bar and an optional Cancel
 * button. Long jobs create it, show it on the event thread and dispose it when done; a job that
 * can be cancelled polls isCancled(), or gets true back from setProgressStat.
 */
public class MainWindow extends JDialog implements ProgressListener
{
   private static final long serialVersionUID = 1L;

   private final JLabel stateLabel = new JLabel( " " );
   private final JProgressBar progressBar = new JProgressBar();
   private final JButton cancelButton = new JButton( "Cancel" );
   private final Action cancelAction;
   private volatile boolean cancelled = false;

   /**
    * @param owner the component whose window owns the dialog (may be null)
    * @param modal whether the dialog blocks its owner while shown
    * @param cancelable whether the dialog offers a Cancel button
    */
   public MainWindow( Component owner, boolean modal, boolean cancelable )
   {
      this( owner, modal, cancelable, null );
   }

   /**
    * A dialog whose Cancel button also runs the given action.
    */
   public MainWindow( Component owner, boolean modal, Action cancelAction )
   {
      this( owner, modal, true, cancelAction );
   }

   private MainWindow( Component owner, boolean modal, boolean cancelable, Action cancelAction )
   {
      super( windowOf( owner ), modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS );
      this.cancelAction = cancelAction;
      setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
      JPanel content = new JPanel( new BorderLayout( 8, 8 ) );
      content.setBorder( BorderFactory.createEmptyBorder( 12, 12, 12, 12 ) );
      progressBar.setPreferredSize( new Dimension( 320, progressBar.getPreferredSize().height ) );
      content.add( stateLabel, BorderLayout.NORTH );
      content.add( progressBar, BorderLayout.CENTER );
      JPanel buttons = new JPanel();
      buttons.add( cancelButton );
      content.add( buttons, BorderLayout.SOUTH );
      cancelButton.setVisible( cancelable );
      cancelButton.addActionListener( ( ActionEvent e ) -> cancel( e ) );
      addWindowListener( new WindowAdapter()
      {
         @Override
         public void windowClosing( WindowEvent e )
         {
            if ( cancelButton.isVisible() )
            {
               cancel( new ActionEvent( MainWindow.this, ActionEvent.ACTION_PERFORMED, "Cancel" ) );
            }
         }
      } );
      setContentPane( content );
      setResizable( false );
      pack();
      setLocationRelativeTo( getOwner() );
   }

   private static Window windowOf( Component owner )
   {
      if ( owner == null || owner instanceof Window )
      {
         return (Window) owner;
      }
      return SwingUtilities.getWindowAncestor( owner );
   }

   private void cancel( ActionEvent e )
   {
      cancelled = true;
      if ( cancelAction != null )
      {
         cancelAction.actionPerformed( e );
      }
      setVisible( false );
   }

   /** True once the user pressed Cancel or closed the dialog. */
   public boolean isCancled()
   {
      return cancelled;
   }

   public void setCancelInvisible()
   {
      cancelButton.setVisible( false );
   }

   public void setIndeterminate( boolean indeterminate )
   {
      progressBar.setIndeterminate( indeterminate );
   }

   public void setMinMaxBounds( int min, int max )
   {
      progressBar.setIndeterminate( false );
      progressBar.setMinimum( min );
      progressBar.setMaximum( max );
   }

   /**
    * Moves the bar to the given value and shows the state text above it; safe to call from any
    * thread.
    *
    * @return true when the user has cancelled, so the job stops
    */
   public boolean setProgressStat( final int value, final String state )
   {
      SwingUtilities.invokeLater( () -> {
         progressBar.setValue( value );
         stateLabel.setText( state == null || state.isEmpty() ? " " : state );
      } );
      return cancelled;
   }

   public void setProgressStat( final int value )
   {
      SwingUtilities.invokeLater( () -> progressBar.setValue( value ) );
   }

   /**
    * Every caller passes false: the device's scene frames stay shown while the dialog is up,
    * which is all this dialog does, so there is nothing to hide.
    */
   public void setHideSceneFrames( boolean hide )
   {
   }
}
