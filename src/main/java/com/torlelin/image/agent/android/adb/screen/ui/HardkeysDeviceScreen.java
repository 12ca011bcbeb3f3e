/*
 * The concrete Android screen that builds one toolbar: Home, Back, an optional hierarchy toggle,
 * capture in manual mode, and always-on-top. Network condition, unlock, log and scale go into
 * moreButtons before addButtons runs.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.sync.DeviceMultiplierManager;
import com.torlelin.licenseutil.LicenseUtils;

import javax.swing.JComponent;

/**
 * Hard Key Device Screen
 *
 */
public class HardkeysDeviceScreen extends AbstractDeviceScreen {
	private static final long serialVersionUID = 7118228223636449793L;

	public HardkeysDeviceScreen (AbstractDevice device) {
		super(device);
	}

	@Override
	protected JComponent buildToolbarLayout() {
		jtbHardkeys.setFloatable(false);
		jtbHardkeys.add(jbKbHome);
		jtbHardkeys.add(jbKbBack);
		jtbHardkeys.addSeparator();
		// The hierarchy toggle appears only if the license allows it and at least one holds: not
		// in manual mode, in record mode, or manual multiplier enabled.
		boolean showHierarcy = false;
		if (!LicenseUtils.getLicenseHolder().isHierarchyDisabled()) {
			if (!ProductConfig.manualMode || ProductConfig.recordMode
				|| DeviceMultiplierManager.isManualMultiplierEnabled()) {
				showHierarcy = true;
			}
		}
		if (showHierarcy) {			
			jtbHardkeys.add(jbKbHierarcy);
		}
		jtbHardkeys.addSeparator();
		if (ProductConfig.manualMode) {
			jtbHardkeys.add(jtbCapture);
		}
		jtbHardkeys.add(jtbAlwaysOnTop);
		moreButtons.add(networkCondition);
		moreButtons.add(jbkbUnlock);	
		moreButtons.add(jbKbLog);		
		moreButtons.add(jtbScale);		
		addButtons();
		return jtbHardkeys;			
	}
}
