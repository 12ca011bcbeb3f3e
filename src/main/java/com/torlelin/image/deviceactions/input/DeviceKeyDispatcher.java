/*
 * Forwards global AWT key events to one device while its panel, or in manual mode its window and
 * active tab, has the user's attention. Each accepted event is first executed through
 * ActionEventBuilder; key releases are then recorded on the panel's screen listener.
 * dispatchKeyEvent always returns false, so normal focus dispatch continues after it.
 */
package com.torlelin.image.deviceactions.input;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.ActionEventBuilder;
import com.torlelin.image.report.ManualReportManager;

import imagestudio.ImageStudioApp;
import imagestudio.HtmlEditorFactory;
import imagestudio.panels.DevicePanel;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.Window;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class DeviceKeyDispatcher implements KeyEventDispatcher {
    /**
     * The device that receives the keys; if it is null, every event is ignored.
     */
    private AbstractDevice device = null;
    private DevicePanel panel; // associated panel

    public DeviceKeyDispatcher(AbstractDevice device, DevicePanel panel) {
        super();
        this.panel = panel;
        this.device = device;
    }

    private Logger _log = Logger.getLogger(DeviceKeyDispatcher.class);

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        try {
            // Returning false leaves the event to the normal dispatch chain unchanged.
            if (device == null || panel == null)
                return false;
            if (!ProductConfig.isManualMode()) {  // outside manual mode only the active panel receives keys
                if (!panel.isActive())
                    return false;
            } else {
                // In manual mode, the gate is the window that holds the device's panel, not
                // panel.isActive().
                if (!HtmlEditorFactory.findWindow((Component) device.getProxySettings().getPanel()).isActive())
                    return false;
                //In this case we check if the controlled device is located in the
                // active tab rather than in the active window

                if (ImageStudioApp.instance.getMainWindow().getActiveTab().getDevice() != device)
                	return false;

                // keys typed into the report table are not sent to the device

                Window win = HtmlEditorFactory.findWindow((Component) device.getProxySettings().getPanel());
                Component focusOwner = win.getFocusOwner();
                if (HtmlEditorFactory.isInside(focusOwner, ManualReportManager.getInstance().getPanel().getPanel().getTable()))
                    return false;
            }
            // Checked after the focus gates, so events are dropped until screen info exists.
            if (device.getScreenInfo() == null) // device not ready yet
                return false;
            // The key is executed on the device before any recording, so a failure here also skips
            // recording.
            new ActionEventBuilder(device, e).execute();
            // Only releases are recorded, and a Shift release is skipped.
            if (e.getID() == KeyEvent.KEY_RELEASED && panel.getScreenListener()!=null) {
                if (e.getKeyCode() == KeyEvent.VK_SHIFT)
                    return false;
                _log.debug("Key released "+e.getKeyChar());
                // The key character is wrapped as a one-character string beside its key code.
                panel.getScreenListener().recordKey(e.getKeyCode(),new String(new char[]{e.getKeyChar()}));
            }
        } catch (Exception ex) {
            // Failures are logged only at debug level and do not stop later keys.
            _log.debug("Failed to send key", ex);
        }
        // False tells the focus manager to keep dispatching, so the focused component still
        // receives the key.
        return false;
    }
}
