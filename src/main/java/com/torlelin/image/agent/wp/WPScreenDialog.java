/*
 * Swing window that mirrors a Windows Phone screen and its hardware keys. The constructor needs a
 * WpUiHandler device and registers for screen frames through setDevice. It then creates controls,
 * lays them out and wires listeners, in that order. Each incoming frame is drawn on the screen
 * panel, and when the frame size changes the panel is rescaled so its longest side fits 80% of the
 * display height. A daemon thread polls orientation, and status messages with a non-zero code are
 * reported as errors.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenConnectionListener;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.input.DeviceKeyDispatcher;
import com.torlelin.image.sync.DeviceMultiplierManager;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.utils.ReporterFacade;

import imagestudio.actions.ActionTracker;
import imagestudio.panels.TempFileManager;
import imagestudio.panels.buttons.HardwareKeyButton;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class WPScreenDialog extends TempFileManager implements ScreenCaptureListener, ScreenConnectionListener {
	
    /**
     * Holds the orientation poller thread started in initEventHandling.
     */
    AtomicReference<Thread> jbKbLandscapeEnabler = new AtomicReference<Thread>();
	
	public static void main(String[] args) {
		// Logging and look and feel are set up before the window is created on the event-dispatch
		// thread.
		initSystem(args);
		// Schedule a job for the event-dispatching thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new DemoLauncher());
	}

	/**
	 * Prepares a stand-alone run of the window: logging to the console and the system look and
	 * feel.
	 */
	static void initSystem(String[] args) {
		org.apache.log4j.BasicConfigurator.configure();
		try {
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			log.warn("Cannot set the system look and feel", e);
		}
	}

	public WPScreenDialog(AbstractDevice _device) {
		super(_device, DeviceKind.WINDOWS_PHONE);
		// The cast throws ClassCastException unless the device is a WpUiHandler.
		setDevice((WpUiHandler)_device);

		// initialize creates the Back and Home buttons that buildToolbarLayout later adds to the
		// toolbar.
		initialize(); // instantiate UI
		buildLayout();  // lay out UI
		initEventHandling(); // hook up event listeners
	}

	public void setDevice(WpUiHandler uiHandler) {
		device = uiHandler;
		registerScreenListener();
	}


	
	protected ActionListener newHierarchyListener() {
		return new HierarchyToggleListener(this);
	}
	
	protected MouseAdapter newKeyboardListener() {
		return new KeyboardClickListener(this);
	}
	
	protected ActionListener newLogActionListener() {
		return new LogActionListener(this);
	}	

	
	@Override
	public void initialize() {
		super.initialize();
		jbKbBack = new HardwareKeyButton(getDevice(), HardwareKey.Back);
		// Not focusable, so clicking a key button does not take keyboard focus.
		jbKbBack.setFocusable(false);
		jbKbBack.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_back"));
		jbKbBack.setToolTipText("Back");
		
		jbKbHome = new HardwareKeyButton(getDevice(), HardwareKey.Home);
		jbKbHome.setFocusable(false);
		jbKbHome.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_home"));
		jbKbHome.setToolTipText("Home");
	}
	
	@Override
	protected void initEventHandling() {
		super.initEventHandling();		
		addWindowListener(new WPScreenDialogCloseListener(this));

		// Hkeys panel
		jbKbHierarcy.addActionListener(newHierarchyListener());		
		
		screenPanel.resetMouseAdapter(getDevice());
		// The dispatcher is added to the application-wide focus manager, so key events for any
		// window pass through it, not only those for this dialog.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new DeviceKeyDispatcher(getDevice(), this));
		// As a daemon thread, the poller does not keep the JVM alive once other threads end.
		jbKbLandscapeEnabler.set(new OrientationPoller(this, "jbKbLandscapeEnabler"));
	       jbKbLandscapeEnabler.get().setDaemon(true);
	       jbKbLandscapeEnabler.get().start();
		jbKbOrientation.addMouseListener(new OrientationClickListener(this));
	       	}
       
       /**
        * The button is enabled or disabled by removing or adding the same reason text according to
        * the device's answer for status; nothing changes for a device that is not a WpUiHandler.
        */
       final void updateJbKbOrientationAvailability(boolean status) {
    	    	if (this.getDevice() instanceof WpUiHandler) {
    	    	if (((WpUiHandler)getDevice()).isOrientationSupported(status)) {
    	    		jbKbOrientation.removeDisablingReason("In non-instrumented mode");
    	    	} else {
    	    		jbKbOrientation.addDisablingReason("In non-instrumented mode");
    	    	}
    	    	}
    }

	protected JComponent buildToolbarLayout() {

		jtbHardkeys.setFloatable(false);
		jtbHardkeys.add(jbKbBack);
		jtbHardkeys.add(jbKbHome);
		jtbHardkeys.add(jbKbOrientation);
		jtbHardkeys.addSeparator();

		
		// The hierarchy button is hidden when the license disables it; otherwise it is shown
		// unless the tool is in manual mode without record mode and without the manual multiplier.
		boolean isShowHierarcy = false;
		if (LicenseUtils.getLicenseHolder().isHierarchyDisabled()) 
		{ isShowHierarcy = false; 
		}
		else { 
			if (!ProductConfig.manualMode || ProductConfig.recordMode || DeviceMultiplierManager.isManualMultiplierEnabled()) { isShowHierarcy = true; } 
		}
		
		if (isShowHierarcy) {
			jtbHardkeys.add(jbKbHierarcy);
		}
		
		// The capture toggle is added only in manual mode.
		if(ProductConfig.manualMode)
			jtbHardkeys.add(jtbCapture);								
		jtbHardkeys.addSeparator();
		jtbHardkeys.add(jtbAlwaysOnTop);
		moreButtons.add(jbKbKeyboard);
		moreButtons.add(jbKbLog);
			
		moreButtons.add(jtbScale);
		addButtons();
		return jtbHardkeys;
	}
	
	
	
	public void processOutputMessage(WPGeneralMsg response){
		this.processOutputMessage(response, null);
	}
	

	
	
	/**
	 * A null response and a zero status are ignored; a non-zero status is reported with msg when
	 * given, else with the response's own description.
	 */
	public void processOutputMessage(WPGeneralMsg response, String msg){		
		if(response == null)
			return;
		
		if(response.getStatusCode() !=0){
			ReporterFacade.reportError(msg == null ? response.getStatusDescription() : msg  ,"Error");			
		}	
		
	}


	
	public String getDeviceName(){
		return getTitle();
	}

	
	
	
	static Logger log = Logger.getLogger(WPScreenDialog.class);

	JButton jbKbBack = null;
	JButton jbKbHome = null;
	
	WpUiHandler device;

	@Override
	public void onConnectionChange(Device device, boolean connected) {
		if(screenPanel !=null)
			screenPanel.setConnect(connected);		
	}	
	
	
	/**
	 * Size of the last frame that triggered a rescale; null until the first frame reaches a
	 * non-null panel.
	 */
	private Dimension oldImageDimension = null;
	
	@Override
	public void handleNewScreenData(ScreenFrame screenData2) {
		
		Dimension screenDimension = new Dimension(screenData2.getWidth(), screenData2.getHeight());
		BufferedImage image = screenData2.image;
		// Frames that arrive before the panel exists are dropped without caching their size, so
		// the first later frame still rescales.
		if(screenPanel == null) {
			return;
		}
		
		if(oldImageDimension == null || !screenDimension.equals(oldImageDimension)) {
			screenPanel.setPreferredSize(screenDimension);
			
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			double maxSide = Math.max(screenDimension.width, screenDimension.height);
			// Example: a 1080-pixel-high display and a 480x800 frame give 864 / 800 = 1.08, so the
			// panel asks for 518x864.
			double targetRate = (screenSize.height * 0.8) / (maxSide);
			screenPanel.setTargetRate(targetRate);
			screenPanel.setPreferredSize(new Dimension((int) (screenDimension.getWidth() * (targetRate)), (int) (screenDimension.getHeight() * (targetRate))));
			// Packing is posted to the event-dispatch thread so the window resizes to the new
			// preferred size.
			SwingUtilities.invokeLater(new DialogPacker(this));
			
			oldImageDimension = screenDimension;
		}
		// Every frame is drawn, whether or not a rescale happened.
		screenPanel.handleNewImage(screenDimension, image, false);
		
	}





	@Override
	public void setInjector(Object obj, Object options) {
		
	}

	

}
