/*
 * Fetches a screen dump taken without instrumentation, shows it in the device's proxy settings
 * dialog and makes it the panel's current screen view. Any exception from fetching or updating the
 * dialog is logged, not thrown.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.xpath.DumpTreeOverlay;

import java.awt.event.ActionEvent;

class NonInstrumentedDumpAction implements java.awt.event.ActionListener {
    final DeviceScreenPanel screenPanel;
    
    NonInstrumentedDumpAction(final DeviceScreenPanel screenPanel) {
        this.screenPanel = screenPanel;
    }
    
    @Override
    public void actionPerformed(final ActionEvent e) {
        imagestudio.actions.ActionTracker.externalActionPerformed("Non-Instrumented-Dump", (Object)this);
        try {
            final DumpTreeOverlay data = this.screenPanel.generateNonInstrumentedOnly();
            // The dialog is cast to PropertiesDialog, so a different dialog type throws
            // ClassCastException, which the catch below logs.
            final PropertiesDialog pd = (PropertiesDialog)this.screenPanel.device.getProxySettings().getDialog();
            pd.refreshDump(data);
            pd.setDumpToggleSelected(false);
            // Assigned last, so the panel's view changes only when every step above succeeded.
            this.screenPanel.screenView=data;
        }
        catch (Exception e2) {
            DeviceScreenPanel._log.error("Failed to get non-instrumented-dump ", (Throwable)e2);
        }
    }
}
