/*
 * Builds or reuses the cached shell runner for a device and is called by MinicapRegistry through
 * refClients.writeWithFunction.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.utils.QuadFunction;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;

class SoftClientLoader implements QuadFunction<Map<String, Reference<FastAdbShellRunner>>,
		String, CommandRunner, IDevice, FastAdbShellRunner> {
	final MinicapRegistry registry;

	SoftClientLoader(final MinicapRegistry registry) {
		this.registry = registry;
	}

	@Override
	public FastAdbShellRunner apply(
			final Map<String, Reference<FastAdbShellRunner>> t,
			final String deviceSerial,
			final CommandRunner automatorInjector,
			final IDevice iDevice) {
		Reference<FastAdbShellRunner> reference = t.get(deviceSerial);
		FastAdbShellRunner client;
		// A new runner replaces the cached one when there is none, its soft reference was cleared,
		// or it wraps a different runner; switching automatorInjector to another instance gives a
		// new FastAdbShellRunner, while the same instance again reuses the old one. The new runner
		// keeps the iDevice from this call.
		if (reference == null || (client = reference.get()) == null ||
				!client.matchesDelegate(automatorInjector)) {
			client = new FastAdbShellRunner(automatorInjector, iDevice);
			MinicapRegistry.LOG.debugLazy(() -> "new FastAdbShellRunnerDelegate(automatorInjector=" +
					(automatorInjector == null ? "null" : "non-null") + ", iDevice=" +
					(iDevice == null ? "null" : "non-null") + ") for device#" + deviceSerial);
			t.put(deviceSerial, new SoftReference<>(client));
		}
		return client;
	}
}
