/*
 * Adapts a ddmlib IDevice to AndroidDevice, mostly by delegating straight to it. Checked ddmlib
 * exceptions are rethrown undeclared through Lombok @SneakyThrows or the local sneakyThrow, while
 * executeShell wraps failures in InternalException. Input events are collected by running getevent
 * into an InputEventReceiver held under eventLock, and readEvents cancels that receiver and
 * returns its buffer.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;
import com.torlelin.device.InputEventReceiver;
import com.torlelin.device.android.minicap.ShellOutputCollector;
import com.torlelin.image.agent.InternalException;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class DdmAndroidDevice implements AndroidDevice {
    private final IDevice device;
    private InputEventReceiver eventListener;
    /**
     * Guards the eventListener reference between startEventListener and readEvents, which may run
     * on different threads.
     */
    private final Object eventLock = new Object();

    public DdmAndroidDevice(IDevice device) {
        this.device = device;
    }

    @Override
    public IDevice getDevice() {
        return device;
    }

    @Override
   	public String getSystemProperty(String name) {
   		try {
			// Blocks on the ddmlib future with no time limit; a null future gives a null result.
			Future<String> future = device.getSystemProperty(name);
			if (future != null) {
				return future.get();
			}
			return null;
		} catch (Throwable e) {
			// Checked exceptions such as InterruptedException or ExecutionException leave this
			// method undeclared.
			throw sneakyThrow(e);
		}
   	}

    @Override
    public String getDeviceSerialNumber() {
        return device.getSerialNumber();
    }

    @Override
    public String getSerialNumber() {
        return device.getSerialNumber();
    }

    @Override
    @Deprecated
	public Map<String, String> getProperties() {
		return device.getProperties();
	}

    @Override
   	public String getProperty(String name) {
   		return device.getProperty(name);
   	}

    @Override
    public boolean isOnline() {
        return device.isOnline();
    }

    @Override
    public boolean isEmulator() {
        return device.isEmulator();
    }

    @Override
    public boolean isOffline() {
        return device.isOffline();
    }

    @Override
    @SneakyThrows
    public SyncService getSyncService() {
        return device.getSyncService();
    }

    @Override
    @SneakyThrows
    public byte[] getScreenshot() {
        return device.getScreenshot().data;
	}

    @Override
    public String executeShell(String command, long timeout) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
    	try {
    		// Output is collected into os and decoded as UTF-8; the timeout is passed to ddmlib in
    		// milliseconds.
    		device.executeShellCommand(command, new ShellOutputCollector(null, os), timeout, TimeUnit.MILLISECONDS);
    		return new String(os.toByteArray(), "UTF-8");
    	} catch (Exception e) {
    		String error = "device " + device.getSerialNumber() + " failed to executeShellCommand " + command;
    		throw new InternalException(e, error, InternalException.DEVICE_INTERACTION);
    	}
    }

    @Override
   	@SneakyThrows
   	public void createForward(int localPort, int remotePort) {
   		device.createForward(localPort, remotePort);
   	}

    @Override
   	@SneakyThrows
   	public void removeForward(int localPort, int remotePort) {
   		device.removeForward(localPort, remotePort);
   	}

    @Override
    @SneakyThrows
    public void pushFile(String local, String remote) {
        device.pushFile(local, remote);
    }

    @Override
    @SneakyThrows
    public void pullFile(String remote, String local) {
        device.pullFile(remote, local);
    }

    @Override
    public void startEventListener() {
        InputEventReceiver receiver;
        // A new receiver replaces any earlier one. It is copied to a local variable so that the
        // blocking shell call runs outside the lock.
        synchronized (eventLock) {
            eventListener = new InputEventReceiver(true);
            receiver = eventListener;
        }
        try {
            // A timeout of 0 makes this call block the calling thread until getevent ends or the
            // receiver reports that it is cancelled.
            device.executeShellCommand("getevent", receiver, 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String readEvents() {
        synchronized (eventLock) {
            // Cancelling makes ddmlib stop getevent; the buffer collected so far is returned.
            // startEventListener must have run first, or eventListener is null.
            eventListener.setCancelled(true);
            return eventListener.getBuffer();
        }
    }

    @Override
    public boolean isARM() {
        String abi = getProperty(AndroidProp.CPU_ABI.get());
        // A missing ABI counts as ARM. For example "x86_64" gives false and "arm64-v8a" gives
        // true.
        return abi == null || !abi.contains("x86");
    }

    @Override
    @SneakyThrows
    public String install(String apkPath, boolean reinstall, String... extraArgs) {
        try {
            device.installPackage(apkPath, reinstall, extraArgs);
        } catch (InternalException e) {
            return e.getMessage();
        }
        return null;
    }

    @Override
    @SneakyThrows
    public String uninstallPackage(String packageName) {
        return device.uninstallPackage(packageName);
    }

    @Override
    @SneakyThrows
    public void reboot(String into) {
        device.reboot(into);
    }

    @Override
    public Future<Integer> getBattery() {
        return device.getBattery();
    }

    @Override
    public String getLanguage() {
        return device.getLanguage();
    }

    @Override
    public String getName() {
        return device.getName();
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
