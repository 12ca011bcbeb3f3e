/*
 * Implements the Android device window that shows captured screen frames and sends hardware key
 * presses to the device. The constructor runs initialize, buildLayout and initEventHandling in
 * that order, so the key buttons exist before the layout places them and before listeners are
 * attached. Capture callbacks reach handleNewScreenData, which resizes the window only when the
 * frame size changes and then hands every frame to the screen panel. Connection callbacks switch
 * the panel's connected state. setInjector stores the injector that ScreenActionListener checks
 * and ScreenWindowCloseListener closes.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenConnectionListener;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.image.deviceactions.input.DeviceKeyDispatcher;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.utils.MessageBundle;

import imagestudio.actions.ActionTracker;
import imagestudio.panels.AbstractDevicePanel;
import imagestudio.panels.buttons.DeviceButton;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Abstract Device Screen
 *
 */
public abstract class AbstractDeviceScreen extends AbstractDevicePanel implements ScreenCaptureListener, ScreenConnectionListener {

	private static Logger _log = Logger.getLogger(AbstractDeviceScreen.class);

	protected JButton jbKbMenu;
	protected JButton jbKbBack;
	private JButton jbKbSearch;
	/**
	 * Package-visible so the listener classes in this package can read it; it holds whatever
	 * setInjector last received, and null means there is no input injector.
	 */
	UiAutomatorScreenInjector injector;

	public AbstractDeviceScreen(AbstractDevice device) {
		super(device, DeviceKind.ANDROID);
		initialize();
		buildLayout();
		initEventHandling();
	}

	@Override
	public void setInjector(Object injector, Object objects) {
		this.injector = (UiAutomatorScreenInjector) injector;
		// A null injector with a panel present marks the panel disconnected and skips listener
		// registration.
		if (injector == null && screenPanel != null) {
			screenPanel.setConnect(false);
			return;
		}
		registerScreenListener();
	}

	@Override
	public void onConnectionChange(Device device2, boolean isConnected) {
		if (screenPanel != null) {
			screenPanel.setConnect(isConnected);
			screenPanel.repaint();
		}
	}

	/**
	 * Size of the last frame that triggered a resize; it starts at 0x0, so any first frame with a
	 * non-zero side runs the resize block.
	 */
	private Dimension oldImageDimension = new Dimension(0, 0);

	@Override
	public void handleNewScreenData(ScreenFrame screenData) {
		if (screenPanel == null) {
			return;
		}
		Dimension newImageDimension = new Dimension(screenData.getWidth(), screenData.getHeight());
		// Comparing against the stored size keeps the costly relayout to frames whose size differs
		// from the previous one.
		if (newImageDimension.width != oldImageDimension.width || newImageDimension.height != oldImageDimension.height) {
			screenPanel.setTargetRate(1.0);
			screenPanel.setPreferredSize(newImageDimension);
			Dimension prefferedScreenDimension = Toolkit.getDefaultToolkit().getScreenSize();
			// Scale that fits the frame into 80% of the screen. Example: a 1920x1080 screen and a
			// 720x1280 frame give min(1536/720, 864/1280) = min(2.13, 0.675) = 0.675, so the
			// window aims at roughly 486x864.
			double targetRate = Math.min(prefferedScreenDimension.width * 0.8 / newImageDimension.width,
					prefferedScreenDimension.height * 0.8 / newImageDimension.height);
			Dimension newPref = new Dimension((int) (newImageDimension.getWidth() * targetRate),
					(int) (newImageDimension.getHeight() * targetRate));
			setPreferredSize(newPref);
			// In scroll mode the panel keeps the native frame size. Otherwise the panel is scaled
			// only when the frame is larger than 80% of the screen on either side, so small frames
			// stay at rate 1.0.
			if (scroll) {
				screenPanel.setPreferredSize(newImageDimension);
				setPreferredSize(newPref);
			} else {
				if (prefferedScreenDimension.height * 0.8 < newImageDimension.height
						|| prefferedScreenDimension.width * 0.8 < newImageDimension.width) {
					screenPanel.setTargetRate(targetRate);
					screenPanel.setPreferredSize(newPref);
				}
			}
			jtbHardkeys.revalidate();
			// Queues ResizeTask on the event thread after the preferred sizes above and the
			// toolbar revalidation.
			SwingUtilities.invokeLater(new ResizeTask(this));
			// Recording the size here means later frames of the same size skip the whole block.
			oldImageDimension.setSize(newImageDimension.width, newImageDimension.height);
		}
		if (screenPanel != null) {
			// The third argument is true for landscape frames, where width exceeds height.
			screenPanel.handleNewImage(newImageDimension, screenData.image,newImageDimension.width>newImageDimension.height);
		}
	}

	public String getDeviceName() {
		return device.getDeviceInfo().toString();
	}


	/**
	 * Each hardware button is a DeviceButton bound to one HardwareKey, made non-focusable and
	 * given DEFAULT_BUTTON_SIZE. The constructor calls this before buildLayout, so the fields are
	 * set when subclasses add them to toolbars.
	 */
	@Override
	public void initialize() {
		super.initialize();
		jbKbMenu = new DeviceButton(device,HardwareKey.Menu);
		jbKbMenu.setFocusable(false);
		jbKbMenu.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_menu"));
		jbKbMenu.setToolTipText(MessageBundle.getString("androidScreen.Menu.tootlip"));
		jbKbMenu.setPreferredSize(DEFAULT_BUTTON_SIZE);

		jbKbBack = new DeviceButton(device,HardwareKey.Back);
		jbKbBack.setFocusable(false);
		jbKbBack.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ico_back"));
		jbKbBack.setToolTipText(MessageBundle.getString("androidScreen.Back.tootlip"));
		jbKbBack.setPreferredSize(DEFAULT_BUTTON_SIZE);
		
		jbKbSearch = new DeviceButton(device,HardwareKey.Search);
		jbKbSearch.setFocusable(false);
		jbKbSearch.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/search"));
		jbKbSearch.setToolTipText(MessageBundle.getString("androidScreen.Search.tootlip"));
		jbKbSearch.setPreferredSize(DEFAULT_BUTTON_SIZE);		
		
		jbkbUnlock = new DeviceButton(device,HardwareKey.Unlock);
		jbkbUnlock.setFocusable(false);
		jbkbUnlock.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/Unlock"));
		jbkbUnlock.setToolTipText("Unlock the device");		
		jbkbUnlock.setPreferredSize(DEFAULT_BUTTON_SIZE);		
	}

	/**
	 * Subclasses fill the hardware-key toolbar and return the component to place.
	 */
	protected abstract JComponent buildToolbarLayout();

	/**
	 * Wires window close cleanup, the hierarchy toggle, and a wake request on Home clicks. It also
	 * adds a key dispatcher to the current KeyboardFocusManager, which sees key events before
	 * normal focus dispatch.
	 */
	@Override
	protected void initEventHandling() {
		super.initEventHandling();
		addWindowListener(new ScreenWindowCloseListener(this));
		jbKbHierarcy.addActionListener(newHierarchyListener());
		jbKbHome.addMouseListener(new WakeOnClickListener(this));
		screenPanel.resetMouseAdapter(device);
		keyDispatcher = new DeviceKeyDispatcher(device, this);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		_log.debug("DeviceActionKeyEventDispatcher registered for " + device.getDeviceInfo().getName());
	}

	protected MouseAdapter newKeyboardListener() {
		return null;
	}

	/**
	 * Overridable factory, so a subclass can swap the hierarchy button's behaviour.
	 */
	protected ActionListener newHierarchyListener() {
        return new HierarchyToggleListener(this);
	}
	
}
