/*
 * Uninstalls one app through the native library as a Callable. Failure is reported through the
 * first slot of a caller-supplied string array rather than by throwing.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.Callable;

final class UninstallAppTask implements Callable<Void> {
	final String bundleId;
	final String deviceId;
	final String[] errors;

	UninstallAppTask(String bundleId, String deviceId, String[] errors) {
		this.bundleId = bundleId;
		this.deviceId = deviceId;
		this.errors = errors;
	}

	@Override
	public Void call() {
		PointerByReference error = new PointerByReference();
		String strErr = null;
		int res = ExperideviceLibrary.experi_uninstall_app(bundleId, deviceId, error);
		// The native error text is copied into a Java string before the pointer is freed with
		// experifree.
		Pointer p = error.getValue();
		if (p != null) {
			strErr = p.getString(0);
			ExperideviceLibrary.experifree(p);
		}
		// On a nonzero result, errors[0] receives the native text or a default message. On
		// success, errors[0] keeps whatever it held before.
		if (res != 0) {
			if (strErr == null) {
				errors[0] = "Could not uninstall application.";
			} else {
				errors[0] = strErr;
			}
		}
		return null;
	}
}
