/*
 * Installs an app package from a path onto a device through the native ExperideviceLibrary call,
 * holding a per-path lock from DeviceUtils so only one install runs for a path at a time. The
 * native message is copied and freed. A nonzero return code puts that message, or a generic text,
 * into errorOut[0], since the Callable itself returns nothing.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

final class AppInstallTask implements Callable<Void> {
    final String path;
    final String deviceId;
    final String[] errorOut;

    AppInstallTask(String path, String deviceId, String[] errorOut) {
        this.path = path;
        this.deviceId = deviceId;
        this.errorOut = errorOut;
    }

    @Override
    public Void call() {
        int rc;
        PointerByReference ptrRef = new PointerByReference();
        ReentrantLock pathLock = null;
        {
            try {
                pathLock = DeviceUtils.getPathLock(path);
                pathLock.lock();
                rc = ExperideviceLibrary.experi_install_app(deviceId, path, ptrRef);
            } finally {
                DeviceUtils.releasePathLock(path, pathLock);
            }
        }
        String nativeStr = null;
        Pointer pointer = ptrRef.getValue();
        if (pointer != null) {
            nativeStr = pointer.getString(0);
            ExperideviceLibrary.experifree(pointer);
        }
        if (rc != 0) {
            DeviceUtils._log.error("Could not install application from path " + path + " on device #" + deviceId);
            if (nativeStr == null) {
                errorOut[0] = "Could not install application.";
            } else {
                errorOut[0] = nativeStr;
            }
        }
        return null;
    }
}
