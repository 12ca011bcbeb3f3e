/*
 * Receives native instruments messages for an AppLauncher and writes them to the launcher's log,
 * tagged with the operation name and the device id.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

class InstrumentsMessageListener implements ExperideviceLibrary.on_instruments_message {

    private final String name;
    final AppLauncher appLauncher;

    InstrumentsMessageListener(AppLauncher appLauncher, String name){
        this.appLauncher = appLauncher;
        this.name = name;
    }

    @Override
    public int apply(int type, Pointer message) {
        if (message != null) {
            // Type 2 is logged as an error, type 1 as info, and any other value as debug. Null
            // messages are ignored.
            switch (type) {
                case 2:
                    appLauncher._log.error("Error during " + name + " device id: " + appLauncher.deviceId + ": " + message.getString(0));
                    break;
                case 1:
                    appLauncher._log.info("Received notification during " + name + " device id: " + appLauncher.deviceId + ": " + message.getString(0));
                    break;
                default:
                    appLauncher._log.debug("Received message during " + name + " device id: " + appLauncher.deviceId + ": " + message.getString(0));

            }
        }
        // Always returns 0 to the native caller, whatever the message.
        return 0;
    }
}
