package imagestudio.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListener;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.deviceactions.input.DeviceKeyDispatcher;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.recorder.ForwardingMouseRecorder;

import imagestudio.panels.buttons.HardwareKeyButton;

/**
 * The studio's window for one device: its screen panel with a toolbar of hardware keys and tools
 * below it. Subclasses build it by calling initialize, registerScreenListener, buildLayout and
 * initEventHandling, overriding them to add their own controls. Nothing here is created on the
 * headless path: only a shown device opens one.
 */
public abstract class DevicePanel extends JFrame
{
   private static final long serialVersionUID = 1L;

   public static final Dimension DEFAULT_BUTTON_SIZE = new Dimension( 35, 35 );

   private final AbstractDevice device;

   /** The device's screen, shown at the window's center. */
   public DeviceScreenPanel screenPanel;
   /** The object spy's properties window while it is open. */
   public PropertiesDialog dialog;
   /** The last screen frame received, shown on the event thread. */
   public ScreenFrame currentScreenData;
   /** The recorder that receives this window's mouse and key input while recording. */
   public ForwardingMouseRecorder screenListener;
   /** Whether the screen is shown unscaled in a scroll pane. */
   protected boolean scroll = false;
   protected DeviceKeyDispatcher keyDispatcher;

   protected JToolBar jtbHardkeys = new JToolBar();
   /** Tools that don't fit on the toolbar, opened from its last button. */
   protected JPopupMenu moreButtons = new JPopupMenu();

   public HardwareKeyButton jbKbHome;
   public HardwareKeyButton jbKbOrientation;
   public HardwareKeyButton jbKbKeyboard;
   public HardwareKeyButton jbkbRecentApps;
   public HardwareKeyButton jbkbUnlock;
   public JToggleButton jbKbHierarcy = new JToggleButton();
   public JToggleButton jtbCapture = new JToggleButton();
   public JToggleButton jtbAlwaysOnTop = new JToggleButton();
   public JToggleButton jbkbForceTouch = new JToggleButton();
   public JToggleButton jtbScale = new JToggleButton();
   public JButton networkCondition = new JButton();
   public JButton jbkbMonitor = new JButton();
   public JButton jbKbLog = new JButton();
   public JButton jbKbLogView = new JButton();

   protected DevicePanel( AbstractDevice device, DeviceKind kind )
   {
      super( device == null ? "" : device.getDeviceName() );
      this.device = device;
      this.screenPanel = new DeviceScreenPanel( this, device, kind );
   }

   public AbstractDevice getDevice()
   {
      return device;
   }

   public ForwardingMouseRecorder getScreenListener()
   {
      return screenListener;
   }

   /** Creates the controls. */
   public void initialize()
   {
      jbKbHome = keyButton( HardwareKey.Home, "Home" );
      jbKbOrientation = keyButton( HardwareKey.ChangeOrientation, "Toggle Orientation" );
      jbKbKeyboard = keyButton( HardwareKey.CloseKeyboard, "Close Keyboard" );
      jbkbRecentApps = keyButton( HardwareKey.RecentApps, "Recent Apps" );
      jbkbUnlock = keyButton( HardwareKey.Unlock, "Unlock the device" );
      jbKbHierarcy.setToolTipText( "Object Spy" );
      jtbCapture.setToolTipText( "Capture" );
      jtbAlwaysOnTop.setToolTipText( "Always on top" );
      jbkbForceTouch.setToolTipText( "Force touch" );
      jbkbForceTouch.setEnabled( false );
      jtbScale.setToolTipText( "Scale" );
      networkCondition.setToolTipText( "Network conditions" );
      jbkbMonitor.setToolTipText( "Monitor" );
      jbKbLog.setToolTipText( "Device Log" );
      jbKbLogView.setToolTipText( "Log view" );
   }

   private HardwareKeyButton keyButton( HardwareKey key, String tip )
   {
      HardwareKeyButton button = new HardwareKeyButton( device, key );
      button.setFocusable( false );
      button.setToolTipText( tip );
      button.setPreferredSize( DEFAULT_BUTTON_SIZE );
      return button;
   }

   /** Starts delivering the device's screen frames and connection changes to this window. */
   public void registerScreenListener()
   {
      if ( this instanceof ScreenListener ) {
         ScreenListenerManager.INSTANCE.addListener( device, this, (ScreenListener) this );
      }
   }

   /** Lays out the screen and the toolbar. */
   public void buildLayout()
   {
      getContentPane().setLayout( new BorderLayout() );
      getContentPane().add( scroll ? new JScrollPane( screenPanel ) : screenPanel, BorderLayout.CENTER );
      getContentPane().add( buildToolbarLayout(), BorderLayout.SOUTH );
      pack();
   }

   protected JComponent buildToolbarLayout()
   {
      jtbHardkeys.setFloatable( false );
      return jtbHardkeys;
   }

   /** Puts the button that opens the further tools on the toolbar. */
   protected void addButtons()
   {
      JButton more = new JButton( "..." );
      more.setFocusable( false );
      more.setToolTipText( "More" );
      more.addActionListener( e -> moreButtons.show( more, 0, -moreButtons.getPreferredSize().height ) );
      jtbHardkeys.add( more );
   }

   protected void initEventHandling()
   {
      jtbAlwaysOnTop.addActionListener( e -> setAlwaysOnTop( jtbAlwaysOnTop.isSelected() ) );
   }

   /** Closes the object spy: its properties window and the element overlay on the screen. */
   public void closeHierarchyView()
   {
      if ( dialog != null ) {
         dialog.dispose();
         dialog = null;
      }
      screenPanel.setScreenView( null );
      screenPanel.setHierarcyMode( false );
      screenPanel.initScene();
      screenPanel.repaint();
   }

   public abstract void setInjector( Object injector, Object device );

   public void setStatusMessage( String message )
   {
      String name = device == null ? "" : device.getDeviceName();
      setTitle( message == null || message.isEmpty() ? name : name + " - " + message );
   }

   /** Only a window that records analog touches keeps the flag (it overrides this). */
   public void setAnalogRecording( boolean analogRecording )
   {
   }
}
