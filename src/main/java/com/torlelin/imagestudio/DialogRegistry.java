/*
 * Singleton that keeps dialogs per device serial number and DialogKey, and disposes and forgets
 * all of a device's dialogs when that device reports a disconnect. register subscribes the
 * registry to a device the first time its serial appears, and find looks a dialog up by serial and
 * key.
 */
package com.torlelin.imagestudio;

import com.torlelin.device.Device;

import java.util.HashMap;

import javax.swing.JDialog;

public class DialogRegistry implements DeviceListener
{

    private static DialogRegistry instance = new DialogRegistry();

    /**
     * Registering the same key again for a device replaces the earlier dialog.
     */
    final HashMap<String, HashMap<DialogKey, Object>> dialogs = new HashMap<String, HashMap<DialogKey, Object>>();
    
    private DialogRegistry()
    {
    }

    public static DialogRegistry getInstance()
    {
        return instance;
    }

    public void register(Device device, DialogKey key, Object dialog)
    {
        String deviceId = device.getDeviceInfo().getSerialNumber();
        // The listener is added only when the serial is first seen, so a device is not subscribed
        // twice while it has entries.
        if (!dialogs.containsKey(deviceId))
        {
            dialogs.put(deviceId, new HashMap<DialogKey, Object>());
            device.addDeviceListener(this);
        }

        dialogs.get(deviceId).put(key, dialog);

        // Only JDialog instances get a close listener; other objects are stored and found but
        // never disposed.
        if (dialog instanceof JDialog)
        {
            ((JDialog)dialog).addWindowListener(new DialogCloseListener(this));
        }

    }

    public Object find(String deviceId, DialogKey key)
    {
        if (dialogs.containsKey(deviceId))
        {
            return dialogs.get(deviceId).get(key);
        }

        return null;
    }

    @Override
    public void onDeviceDisconnected(String deviceId)
    {
        HashMap<DialogKey, Object> deviceDialogs = dialogs.get(deviceId);
        if (deviceDialogs != null)
        {
            for (Object dialog : deviceDialogs.values())
            {
                if (dialog instanceof JDialog)
                {
                    ((JDialog)dialog).dispose();
                }
            }

            // With the entry removed, the next register for this device adds the listener again.
            dialogs.remove(deviceId);
        }
    }
}
