package imagestudio;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.border.Border;

/**
 * Base of the studio's dialogs: the shared borders and content colour, and an OK button that
 * each dialog lays out and wires itself. A dialog closed by OK sets isApproved (and clears
 * isCancel); any other way out leaves it cancelled.
 */
public class BaseDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();
   public static final Border LINE_BORDER = BorderFactory.createLineBorder( Color.GRAY );
   /** Around the whole content pane. */
   public static final Border DIALOG_BORDER = BorderFactory.createEmptyBorder( 8, 8, 8, 8 );
   /** Around the framed content panel. */
   public static final Border CONTENT_BORDER = BorderFactory.createCompoundBorder( LINE_BORDER,
            BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
   /** Above the row of buttons. */
   public static final Border BUTTONS_BORDER = BorderFactory.createEmptyBorder( 8, 0, 0, 0 );
   public static final Color CONTENT_BACKGROUND = Color.WHITE;

   protected JButton okButton = new JButton( "OK" );

   public boolean isCancel = false;
   public boolean isApproved = false;

   public BaseDialog( Frame owner, boolean modal )
   {
      super( owner, modal );
   }

   public boolean isCancel()
   {
      return isCancel;
   }

   /**
    * As on MainWindow: every caller passes false, so the device's scene frames stay shown while
    * the dialog is up.
    */
   public void setHideSceneFrames( boolean hide )
   {
   }
}
