/*
 * Device window for an iOS device that builds the hardware-key toolbar, wires listeners and
 * renders frames pushed by the screen listener machinery. Frames arrive through
 * handleNewScreenData, which stores the newest one and queues a ScreenHandlerRunnable on the Swing
 * event thread. runHandleScreen resizes the panel and window when the frame size changes and
 * passes the image to screenPanel. Focus and connection callbacks only set screenPanel flags and
 * repaint. jbkbUnlock is created in initialize and added in buildToolbarLayout, so the toolbar
 * must be built after initialize.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenConnectionListener;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.iphone.DeviceAgent;
import com.torlelin.image.deviceactions.input.DeviceKeyDispatcher;
import com.torlelin.image.sync.DeviceMultiplierManager;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.licenseutil.LicenseUtils;

import imagestudio.actions.ActionTracker;
import imagestudio.app.widget.infra.ToolbarButton;
import imagestudio.panels.DevicePanel;
import imagestudio.panels.buttons.ActionButton;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class IPhoneScreenPanel extends DevicePanel implements ScreenCaptureListener, ScreenConnectionListener, FocusChangeListener{

  public IPhoneScreenPanel(AbstractDevice device) {
    super(device, DeviceKind.IPHONE);
    // The device must be an AbstractIosDevice; any other type fails here with a
    // ClassCastException.
    this.device  = (AbstractIosDevice)device;
    initialize();
    registerScreenListener();
    buildLayout();
    initEventHandling();
  }

  @Override
  public void setInjector(Object injector, Object device) {
    // Replaces both the device and the injector, with the same cast rule as the constructor.
    this.device = (AbstractIosDevice)device;
    this.injector = (DeviceAgent) injector;
    if (injector == null) {
      return;
    }
  }

  public boolean isDialogRunning() {
    return dailogRunning;
  }

  @Override
  public void initialize() {
    super.initialize();
    // Home is enabled only for devices below iOS 7 or in non-instrumented mode.
    jbKbHome.setEnabled(!device.isIos7Plus() || device.isNonInstrumentedMode());
    exitApplicationButton.setFocusable(false);
    exitApplicationButton.setText(null);
    exitApplicationButton.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/ExitAction.24"));
    exitApplicationButton.setToolTipText("Exit application");

    jbkbUnlock = new ActionButton(device, HardwareKey.Unlock);
    jbkbUnlock.setFocusable(false);
    jbkbUnlock.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/" + "Unlock"));
    jbkbUnlock.setToolTipText("Unlock the device");
    jbkbUnlock.setPreferredSize(DEFAULT_BUTTON_SIZE);

  }

  protected JComponent buildToolbarLayout() {
    jtbHardkeys.setFloatable(false);
    jtbHardkeys.add(jbKbHome);
    jtbHardkeys.addSeparator();
    jtbHardkeys.add(jbKbOrientation);
    // If Hierarchy Button not added hide
    if (!LicenseUtils.getLicenseHolder().isHierarchyDisabled() &&
        !(ProductConfig.manualMode && !ProductConfig.recordMode && !DeviceMultiplierManager.isManualMultiplierEnabled())) {
      jtbHardkeys.add(jbKbHierarcy);
    }
    if (ProductConfig.manualMode) {
      jtbHardkeys.add(jtbCapture);
    }
    jtbHardkeys.addSeparator();
    jtbHardkeys.add(jtbAlwaysOnTop);
    jtbHardkeys.addSeparator();
    moreButtons.add(jbKbKeyboard);
    // Emulators get no recent-apps, network-condition, monitor, force-touch or log buttons;
    // monitor and force touch also need iOS 9 or later.
    if (!device.isEmulator()) {
      moreButtons.add(jbkbRecentApps);
      moreButtons.add(networkCondition);
    }
    moreButtons.add(jbkbUnlock);
    if (!device.isEmulator() && device.isIos9Plus()) {
      moreButtons.add(jbkbMonitor);
      // Force touch is enabled, given its listener and shown only when the device reports support.
      if (device.forceTouchSupported) {
        jbkbForceTouch.setEnabled(true);
        forceThouchSetActionListener();
        moreButtons.add(jbkbForceTouch);
      }
    }
    if (!device.isEmulator()) {
      moreButtons.add(jbKbLog);
    }
    moreButtons.add(jbKbLogView);
    moreButtons.add(jtbScale);
    addButtons();
    return jtbHardkeys;
  }

  private void forceThouchSetActionListener() {
    jbkbForceTouch.addActionListener(new ForceTouchListener(this));
  }

  @Override
  protected void initEventHandling() {
    super.initEventHandling();
    // Closing the window starts a background close of the injector through WindowCloseListener.
    this.addWindowListener(new WindowCloseListener(this));
    exitApplicationButton.addActionListener(new ExitAppListener(this));
    // Hierarchy Button
    jbKbHierarcy.addActionListener(newHierarchyListener());
    // IPhone Keyboard Manager
    screenPanel.resetMouseAdapter(device);

    // The dispatcher is registered with the global KeyboardFocusManager, so it sees key events
    // dispatched anywhere in the application, not only in this window.
    keyDispatcher = new DeviceKeyDispatcher(device, this);
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
    _log.debug("DeviceActionKeyEventDispatcher registered for " + device.getDeviceInfo().getName());
  }

  protected MouseAdapter newKeyboardListener() {
    return null;
  }

  protected ActionListener newHierarchyListener() {
    return new HierarchyToggleListener(this);
  }   
  
  public String getDeviceName() {
    return device.getDeviceInfo().toString();
  }

  @Override
  public void handleNewScreenData(ScreenFrame screenData) {
    // May be called off the event thread; only the newest frame is kept in the field, and the
    // layout work is queued for the Swing event thread.
    currentScreenData = screenData;
    SwingUtilities.invokeLater(new ScreenHandlerRunnable(this));
  }

  final void runHandleScreen(ScreenFrame screenData) {
    Dimension newDimension = new Dimension(screenData.getWidth(), screenData.getHeight());
    BufferedImage tmp = screenData.image;
    // A frame counts as landscape only when it is strictly wider than tall; a square frame counts
    // as portrait.
    boolean landscape = newDimension.width > newDimension.height;
    // Marks that at least one frame has reached the panel, which isDialogRunning then reports.
    dailogRunning = true;

    // oldImageDimension starts at 0x0, so the first frame always runs this resize block; later
    // frames skip it unless their size changes.
    if ((newDimension.width != oldImageDimension.width) || newDimension.height != oldImageDimension.height) {

      if (screenPanel != null) {
        screenPanel.setPreferredSize(newDimension);
      }
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Dimension screenSize = toolkit.getScreenSize();
      // Scales so the longer side fills 80% of the monitor height. Example: a 750x1334 frame on a
      // 1080-pixel-high screen gives a rate of 864/1334 ≈ 0.648 and a panel of about 485x864.
      double rate = Math.max(newDimension.width, newDimension.height);
      rate = (0.8 * screenSize.height) / rate;
      Dimension screenPanelDimension = new Dimension((int) (newDimension.getWidth() * rate),
          (int) (newDimension.getHeight() * rate));
      if (screenPanel != null) {
        // In scroll mode the image is drawn at full size and only the window gets the scaled size;
        // otherwise screenPanel draws at the rate and takes the scaled size itself.
        if(scroll) {
          screenPanel.setTargetRate(1);
          screenPanel.setPreferredSize(newDimension);
          this.setPreferredSize(screenPanelDimension);
        }
        else {
          screenPanel.setTargetRate(rate);
          screenPanel.setPreferredSize(screenPanelDimension);
        }
      }
      jtbHardkeys.revalidate();
      // pack resizes the window to the new preferred sizes before the new size is recorded.
      this.pack();
      oldImageDimension.setSize(newDimension.width, newDimension.height);

      // The size is cached as a string such as 750x1334.
      DeviceInfoCache.getInstance().getOrCreateDeviceInfo(device).setScreenSize
          (newDimension.width + "x" + newDimension.height);
    }

    if (screenPanel != null) {
      screenPanel.handleNewImage(newDimension, tmp, landscape);
    }
  }

  @Override
  public void handleFocusChange(boolean outOfFocus) {
    if (screenPanel != null) {
      screenPanel.setOutOfFocus(outOfFocus);
      screenPanel.repaint();
    }
  }

  @Override
  public void onConnectionChange(Device device, boolean connect) {
    if (screenPanel != null) {
      screenPanel.setConnect(connect);
      screenPanel.repaint();
    }
  }

  private static Logger _log = Logger.getLogger(com.torlelin.image.agent.appiphone.IPhoneScreenPanel.class);

  boolean analogRecording = false;
  long clickStartTime = -1;
  private JButton exitApplicationButton = new ToolbarButton();
  DeviceAgent injector;
  AbstractIosDevice device;
  private Dimension oldImageDimension = new Dimension(0, 0);
  private boolean dailogRunning = false;
}
