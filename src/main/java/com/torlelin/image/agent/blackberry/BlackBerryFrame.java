package com.torlelin.image.agent.blackberry;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenConnectionListener;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.sync.DeviceMultiplierManager;
import com.torlelin.imagestudio.model.DeviceKind;
import com.incors.plaf.alloy.AlloyRootPaneUI;

import imagestudio.BaseDialog;
import imagestudio.actions.ActionTracker;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.TempFileManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

@SuppressWarnings("serial")
public class BlackBerryFrame extends TempFileManager implements
		ScreenCaptureListener, ScreenConnectionListener {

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

	private JToolBar jtbHardkeys = new JToolBar();
	private JToolBar jtbArrowKeys = new JToolBar();
	BlackBerryDevice device;
	private JButton jbKbMenu = new JButton();
	private JButton jbKbBack = new JButton();
	private JButton jbKbPhoneOn = new JButton();
	private JButton jbKbPhoneOff = new JButton();

	private JButton upArrowButton = new JButton();
	private JButton downArrowButton = new JButton();
	private JButton leftArrowButton = new JButton();
	private JButton rightArrowButton = new JButton();

	private Dimension oldImageDimension = null;
	private boolean connected = false;
	JToggleButton jbKbHierarcy = new JToggleButton();

	public BlackBerryFrame(AbstractDevice dev) {		
		super(dev, DeviceKind.BB);	
		setUndecorated(false);
		JRootPane rootPane = this.getRootPane();
		AlloyRootPaneUI rootPaneUI = new AlloyRootPaneUI();
		rootPane.setUI(rootPaneUI);
		rootPane.setBorder(BaseDialog.EMPTY_BORDER);		
		rootPane.setWindowDecorationStyle(JRootPane.FRAME);
		
		initialize();
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
		.addKeyEventDispatcher(new KeyDispatcher(this));
	}

	public BlackBerryDevice getDevice() {
		return device;
	}

	public void setDevice(BlackBerryDevice device) {
		this.device = device;
		registerScreenListener();
	}

	/**
	 * Shows a new screen frame, resizing the panel whenever the image size changes.
	 */
	public void handleNewScreenData(ScreenFrame data) {
		Dimension dim = new Dimension(data.getWidth(), data.getHeight());

		BufferedImage image = data.image;

		boolean isLandscape = dim.width > dim.height;

		if (oldImageDimension == null || !dim.equals(oldImageDimension)) {

			screenPanel.setPreferredSize(dim);
			final Dimension screenSize = Toolkit.getDefaultToolkit()
					.getScreenSize();
			final double percent = 80;

			// scale the image down to fit into 80% of the screen height
			if (screenSize.height * (percent / 100) < dim.height) {
				final double targetRate = screenSize.height * (percent / 100)
						/ dim.height;
				screenPanel.setTargetRate(targetRate);
				screenPanel.setPreferredSize(new Dimension((int) (dim.getWidth() * targetRate), (int) (dim.getHeight() 
						* targetRate)));
			}
			pack();

			this.setLocationRelativeTo(ApplicationController.getInstance().getFrame());

			this.toFront();
			oldImageDimension = dim;
		}
		screenPanel.handleNewImage(dim, image, isLandscape);
	}
	
	@Override
    public void setStatusMessage(String message) {
        // Do nothing
    }

	public void onConnectionChange(Device source, boolean connect) {
		if (connected == connect)
			return;

		connected = connect;

		if (!connect) {
			device.setConnection((BlackBerryRemoteDevice) null);
		}

		screenPanel.setConnect(connect);

	}

	public void initialize() {
		jbKbMenu.setFocusable(false);
		jbKbMenu.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/menu"));
		jbKbMenu.setToolTipText("Menu");

		jbKbBack.setFocusable(false);
		jbKbBack.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/back"));
		jbKbBack.setToolTipText("Back");

		jbKbPhoneOn.setFocusable(false);
		jbKbPhoneOn.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/call"));
		jbKbPhoneOn.setToolTipText("Call");

		jbKbPhoneOff.setFocusable(false);
		jbKbPhoneOff.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/Hang_24"));
		jbKbPhoneOff.setToolTipText("End call");

		upArrowButton.setFocusable(false);
		upArrowButton.setToolTipText("");
		upArrowButton.setText("");

		downArrowButton.setFocusable(false);
		downArrowButton.setToolTipText("Down");
		downArrowButton.setText("Down");

		leftArrowButton.setFocusable(false);
		leftArrowButton.setToolTipText("Left");
		leftArrowButton.setText("Left");

		rightArrowButton.setFocusable(false);
		rightArrowButton.setToolTipText("Right");
		rightArrowButton.setText("Right");

		addButtonListener(jbKbMenu, KeyCodes.KEY_MENU, KeyEvent.VK_F12);
		addButtonListener(jbKbBack, 27, KeyEvent.VK_ESCAPE);
		addButtonListener(jbKbPhoneOn, KeyCodes.KEY_PHONE_ON, KeyEvent.VK_F3);
		addButtonListener(jbKbPhoneOff, KeyCodes.KEY_PHONE_OFF, KeyEvent.VK_F4);
		addTrackballListener(upArrowButton, KeyCodes.KEY_UP, KeyEvent.VK_UP);
		addTrackballListener(downArrowButton, KeyCodes.KEY_DOWN,
			KeyEvent.VK_DOWN);
		addTrackballListener(leftArrowButton, KeyCodes.KEY_LEFT,
			KeyEvent.VK_LEFT);
		addTrackballListener(rightArrowButton, KeyCodes.KEY_RIGHT,
			KeyEvent.VK_RIGHT);

		jtbHardkeys.add(jbKbMenu);
		jtbHardkeys.add(jbKbBack);
		jtbHardkeys.add(jbKbPhoneOn);
		jtbHardkeys.add(jbKbPhoneOff);

		jbKbHierarcy.setFocusable(false);
		jbKbHierarcy.setText(null);
		jbKbHierarcy.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/spy"));
		jbKbHierarcy.setToolTipText("Object Spy");
		jbKbHierarcy.addActionListener(new HierarchyToggleListener(this));
	
		jtbHardkeys.add(jbKbHierarcy);
		if( (ProductConfig.manualMode && ! ProductConfig.recordMode) || DeviceMultiplierManager.isManualMultiplierEnabled() ){
			jbKbHierarcy.setEnabled(false);
		}

		jtbArrowKeys.add(upArrowButton);
		jtbArrowKeys.add(downArrowButton);
		jtbArrowKeys.add(leftArrowButton);
		jtbArrowKeys.add(rightArrowButton);

		jtbHardkeys.setFloatable(false);
		jtbArrowKeys.setFloatable(false);

		setIconImage(ActionTracker.createImageIcon("/imagestudio/resources/AddDeviceAction")
			.getImage());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.addWindowListener(new FrameCloseListener(this));

		this.setLayout(new BorderLayout());

		JPanel south = new JPanel(new BorderLayout());
		south.add(jtbHardkeys, BorderLayout.NORTH);
		south.add(jtbArrowKeys, BorderLayout.SOUTH);
		this.add(south, BorderLayout.SOUTH);
		this.add(screenPanel, BorderLayout.CENTER);
		pack();
		
		
		
		MouseInputHandler mouseHandler=new MouseInputHandler(this);
		screenPanel.addMouseMotionListener(mouseHandler);
		screenPanel.addMouseListener(mouseHandler);
		screenPanel.addMouseWheelListener(mouseHandler);
	}

	private void addButtonListener(JButton jbtn, final int bbcode, final int k) {
		jbtn.addActionListener(new KeyPressListener(this,bbcode,k));
	}

	private void addTrackballListener(JButton jbtn, final int bbcode, final int k) {
		jbtn.addActionListener(new KeyPressAction(this,bbcode,k));
	}

	public String getDeviceName() {
		return getTitle();
	}

	@Override
	public void setInjector(Object i, Object f) {
	}
}
