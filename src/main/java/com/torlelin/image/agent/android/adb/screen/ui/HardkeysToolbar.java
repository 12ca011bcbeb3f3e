/*
 * Builds the device screen's non-floating hardware-key toolbar from buttons held by
 * AbstractDeviceScreen. Some buttons are added only when licence and product settings allow, and
 * moreButtons is filled before addButtons() is called.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.sync.DeviceMultiplierManager;
import com.torlelin.licenseutil.LicenseUtils;

import javax.swing.JComponent;

public class HardkeysToolbar extends AbstractDeviceScreen
   {
   private static final long serialVersionUID = -6510765103588112286L;
   
   public HardkeysToolbar(AbstractDevice passed_device)
      {
      super(passed_device);
      }
   
   @Override
   protected JComponent buildToolbarLayout()
   {
       this.jtbHardkeys.setFloatable(false);
       
       this.jtbHardkeys.add(this.jbKbHome);
       this.jtbHardkeys.add(this.jbKbMenu);
       this.jtbHardkeys.add(this.jbKbBack);
       this.jtbHardkeys.addSeparator();
       this.jtbHardkeys.add(this.jbKbOrientation);
       
       // The hierarchy button is hidden when the licence restricts the hierarchy. Otherwise it is
       // hidden only in manual mode without record mode and without the manual multiplier. For
       // example, manualMode true, recordMode false and the multiplier off gives false, while
       // turning recordMode on gives true.
       boolean showHierarchy =
               LicenseUtils.getLicenseHolder().isHierarchyRestricted()?
                       false:
                       !(ProductConfig.manualMode && !ProductConfig.recordMode &&
                               !DeviceMultiplierManager.isManualMultiplierEnabled());

       if (showHierarchy)
       {
           jtbHardkeys.add(jbKbHierarcy);
       }
       
       this.jtbHardkeys.addSeparator();

   
       // The capture toggle is added only in manual mode; the always-on-top toggle below is added
       // in every mode.
       if (ProductConfig.manualMode)
       {
           this.jtbHardkeys.add(this.jtbCapture);
       }

       this.jtbHardkeys.add(this.jtbAlwaysOnTop);
       
       //buttons that will appear in the "more" drop down list
       moreButtons.add(jbKbKeyboard);           //keyboard
       moreButtons.add(jbkbRecentApps);         //recent apps
       moreButtons.add(networkCondition);       //network condition
       moreButtons.add(jbkbUnlock);             //unlock
       moreButtons.add(jbkbMonitor);            //monitor
       moreButtons.add(jbKbLog);                //log
       moreButtons.add(jbKbLogView);
       moreButtons.add(jtbScale);
       
       addButtons();
       
       // The same jtbHardkeys instance that was filled above is returned as the layout component.
       return jtbHardkeys;
   }
   }
