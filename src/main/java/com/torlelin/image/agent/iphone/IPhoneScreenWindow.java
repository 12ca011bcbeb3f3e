/*
 * Swing window that shows an iOS device's live screen, with a toolbar of hardware keys and log,
 * power and object spy buttons. The constructor builds the UI through initialize and registers a
 * key dispatcher for the device. setInjector then attaches the IPhoneConnection and registers for
 * screen events. Each frame arrives in handleNewScreenData, which resizes and recenters the window
 * only when the frame size changes and otherwise just hands the image to the screen panel. The
 * button actions and close handler in this package read and change its package-private fields,
 * such as injector, device and the toolbar buttons.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenConnectionListener;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.input.DeviceKeyDispatcher;
import com.torlelin.image.sync.DeviceMultiplierManager;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.licenseutil.LicenseUtils;
import com.incors.plaf.alloy.AlloyRootPaneUI;

import imagestudio.BaseDialog;
import imagestudio.actions.ActionTracker;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.TempFileManager;
import imagestudio.panels.buttons.HardwareKeyButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * The screen window from which it is possible to view the screen and interact
 * with it
 */
@Deprecated
public class IPhoneScreenWindow extends TempFileManager implements ScreenCaptureListener, ScreenConnectionListener {
	/**
	 * Package-visible so WindowCloseHandler can log through it.
	 */
	static Logger _log = Logger.getLogger(IPhoneScreenWindow.class);
	
boolean analogRecording = false;
	
	public boolean isAnalogRecording() {
		return analogRecording;
	}

	@Override
	public void setAnalogRecording(boolean analogRecording) {
		this.analogRecording = analogRecording;
	}	
	
	
	private JToolBar	jtbHardkeys = new JToolBar();

	JButton					jbKbHome;

	JButton					jbKbKeyboard;

	private JButton			jbKbPower		= new JButton();
	JButton					jbKbOrientation;
	private JButton			jbKbLog			= new JButton();
	JToggleButton			jbKbHierarcy	= new JToggleButton();
	/**
	 * Connection to the device. It is null until setInjector gets one and again after the window
	 * closes, so PowerButtonAction and WindowCloseHandler check it first.
	 */
	IPhoneConnection		injector;

	IosDevice		device;

	/**
	 * Starts at 0x0, so the first frame of any real size always triggers the layout step.
	 */
	private Dimension	oldImageDimension	= new Dimension(0, 0);
	/**
	 * Set on the first frame and never cleared in this class; isDialogRunning reports it.
	 */
	private boolean	dailogRunning = false;

	
	public IPhoneScreenWindow(AbstractDevice deviceInfo) {
		super(deviceInfo, DeviceKind.IPHONE);
		// The cast fails with ClassCastException for any device that is not an IosDevice. It must
		// run before initialize, because the hardware-key buttons take this.device.
		this.device = (IosDevice) deviceInfo;
		setUndecorated(false);
        getRootPane().setUI(new AlloyRootPaneUI());
		getRootPane().setBorder(BaseDialog.EMPTY_BORDER);
		getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
		initialize();
		
		// The dispatcher is added to the current keyboard focus manager, so it is offered key
		// events for the whole application, not only this window.
		keyDispatcher = new DeviceKeyDispatcher(deviceInfo,this);
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		manager.addKeyEventDispatcher(keyDispatcher);
	}
	

	public void setInjector(IPhoneConnection iPhoneConnection, IosDevice device2) {
		this.device = device2;
		this.injector = iPhoneConnection;

		// The device is replaced even when the connection is null; only a non-null connection
		// registers the screen listener.
		if (this.injector == null)
			return;
		
		registerScreenListener();
	}

	
    
    
    @Override
	public void handleNewScreenData(ScreenFrame data) {
		Dimension imageDimension = new Dimension(data.getWidth(),data.getHeight());
		BufferedImage newImage = data.image;
		boolean isLandscapeMode;
		// A frame wider than it is tall counts as landscape.
		isLandscapeMode = imageDimension.width > imageDimension.height;

		dailogRunning = true;
		
		// Layout work runs only when the frame size differs from the last one seen.
		if (imageDimension.width != oldImageDimension.width || imageDimension.height != oldImageDimension.height) {
			/*
			 * set the image's original declared size, so it will not do any
			 * scaling
			 */
			screenPanel.setPreferredSize(imageDimension);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			double rate;
			// Scales the longer side to 80% of the screen height. On a 1080-pixel-high screen, a
			// 640x960 frame gives a rate of 864/960 = 0.9 and a 576x864 panel.
			rate = (screenSize.height * 0.8) / Math.max(imageDimension.width, imageDimension.height);
			screenPanel.setTargetRate(rate);

			screenPanel.setPreferredSize(new Dimension((int) (imageDimension.getWidth() * rate), (int) (imageDimension.getHeight() * rate)));

			jtbHardkeys.revalidate();
			// Packs to the new panel size, then centers the window over the main frame and raises
			// it.
			pack();
			this.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
			this.toFront();

			oldImageDimension.setSize(imageDimension.width, imageDimension.height);

			// Dimension.getWidth returns a double, so a 640x960 frame is stored as "640.0x960.0".
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(device).setScreenSize(imageDimension.getWidth() + "x" + imageDimension.getHeight());
		}

		// Every frame, resized or not, goes to the panel.
		screenPanel.handleNewImage(imageDimension, newImage, isLandscapeMode);
	}
	
	
	@Override
	public void onConnectionChange(Device connection, boolean connected) {
		// Only the panel's connected flag changes; the device argument is not used.
		screenPanel.setConnect(connected);
	}
	

	public boolean isDialogRunning() {
		return dailogRunning;
	}

	
	@Override
	public void initialize() {

		// The 35x35 size is applied to the home and close-keyboard buttons only.
		Dimension dim = new Dimension(35, 35);

		jbKbHome = new HardwareKeyButton(this.device, HardwareKey.Home);
		jbKbHome.setFocusable(false);
		jbKbHome.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_home"));
		jbKbHome.setPreferredSize(dim);
		jbKbHome.setToolTipText("Home");
		jbKbHome.setEnabled(true);

		jbKbKeyboard = new HardwareKeyButton(this.device, HardwareKey.CloseKeyboard);
		jbKbKeyboard.setFocusable(false);
		jbKbKeyboard.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_close_keyboard"));
		jbKbKeyboard.setPreferredSize(dim);
		jbKbKeyboard.setToolTipText("Close Keyboard");
		jbKbKeyboard.setEnabled(true);

		jbKbLog.setFocusable(false);
		jbKbLog.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_log"));
		jbKbLog.setToolTipText("Device Log");
		jbKbLog.addActionListener(new DeviceLogAction(this));

		jbKbPower.setFocusable(false);
		jbKbPower.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_radiobutton"));
		jbKbPower.setToolTipText("Power");
		jbKbPower.addActionListener(new PowerButtonAction(this));

		jbKbOrientation = new HardwareKeyButton(this.device, HardwareKey.ChangeOrientation);
		jbKbOrientation.setFocusable(false);
		jbKbOrientation.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_rotate"));
		jbKbOrientation.setToolTipText("Toggle Orientation");

		jtbHardkeys.setFloatable(false);

		// To create the dock image
		setIconImage(ActionTracker.createImageIcon("/imagestudio/resources/AddDeviceAction").getImage());
		// Disposing fires windowClosed, which WindowCloseHandler uses to close the connection and
		// any properties dialog.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowCloseHandler(this));

		setLayout(new BorderLayout());

		this.add(jtbHardkeys, BorderLayout.SOUTH);

		if (scroll) {
			JScrollPane jsp = new JScrollPane(screenPanel);
			this.add(jsp, BorderLayout.CENTER);
		} else {
			this.add(screenPanel, BorderLayout.CENTER);
		}

		pack();
		// Mouse input is bound to the device after the window is packed.
		screenPanel.resetMouseAdapter(this.device);
		
		jbKbHierarcy.setFocusable(false);
		jbKbHierarcy.setText(null);
		jbKbHierarcy.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_spy"));
		jbKbHierarcy.setToolTipText("Object Spy");
		jbKbHierarcy.addActionListener(new ObjectSpyAction(this));

		jtbHardkeys.setLayout(new BoxLayout(jtbHardkeys, BoxLayout.X_AXIS));
		jtbHardkeys.add(jbKbHome);
		jtbHardkeys.add(jbKbKeyboard);
		jtbHardkeys.add(jbKbPower);

		jtbHardkeys.add(new JToolBar.Separator());

		jtbHardkeys.add(jbKbOrientation);

		// With a valid license the spy button is hidden. Without one it is hidden only in manual
		// mode with record mode off and the manual multiplier disabled, and shown in every other
		// case.
		boolean spyMode = false;
		if(LicenseUtils.getLicenseHolder().hasValidLicense()){
			spyMode = false;
		}else{
			spyMode = ProductConfig.manualMode && !ProductConfig.recordMode && !DeviceMultiplierManager.isManualMultiplierEnabled()? false:true;
		}
		if(spyMode)
			jtbHardkeys.add(jbKbHierarcy);

		// Emulators get no log button.
		if (!this.device.isEmulator())
			jtbHardkeys.add(jbKbLog);
		// Manual mode adds the capture control, followed by a separator.
		if (ProductConfig.manualMode) {
			jtbHardkeys.add(jtbCapture);
			jtbHardkeys.add(new JToolBar.Separator());
		}
	}

	@Override
	protected void initEventHandling() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	protected MouseAdapter newKeyboardListener() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	protected ActionListener newHierarchyListener() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	public String getDeviceName() {
		return this.device.getDeviceInfo().toString();
	}

	@Override
	public void setInjector(Object injector, Object deviceInfo) {
		
	}

	@Override
	public void setStatusMessage(String message) {
		
	}
}
