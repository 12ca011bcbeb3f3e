/*
 * A singleton that routes cloud Android devices through an ADB forwarder, either for remote debug
 * or for Appium. startDebug and startAppium look up the device's agent, refreshing the registry
 * when needed, and addDevice records the device in the shared forwarder state. The first device
 * added switches off the local bridge, binds, and registers a device listener. Removal clears the
 * device's state entry and notifies listeners; once no devices remain, stop re-enables the local
 * bridge. Listeners are held by weak reference and told of each start and stop by serial.
 */
package com.torlelin.device.remotedebug.handler;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceBridgeManager;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.AgentRegistry;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;

import daemon.android.ADBForwarderHandler;
import daemon.android.ARDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RemoteDebugManager extends ADBForwarderHandler {
	/**
	 * One shared instance, so register and unregister add and remove the same object.
	 */
	private static final DeviceListener statusListener = new StatusListener();

	private Device device;

	/**
	 * Creation happens under the class lock and the null test is repeated inside it, so two first
	 * callers do not both construct an instance.
	 */
	public static RemoteDebugManager getInstance() {
		if (mInstance == null) {
			synchronized (RemoteDebugManager.class) {
				if (mInstance == null) {
					mInstance = new RemoteDebugManager();
				}
			}
		}
		return (RemoteDebugManager) mInstance;
	}
	
	private void registerStatusListener() {
		try {
			DeviceManager.getInstance().addDeviceListener(statusListener);
		} catch (Exception e) {
			this.mLog.warn("Failed to add device status change listener", e);
		}
	}
	
	private void unregisterStatusListener() {
		DeviceManager.getInstance().removeDeviceListener(statusListener);
	}

	public void removeAppiumDevice(Device device){
		if (device == null) {
			return;
		}
		// Only a device registered for Appium is removed here; an unknown serial or a debug
		// registration is left alone.
		ARDevice ariDevice=mState.getDevice(device.getDeviceInfo().getSerialNumber());
		if (ariDevice == null || !ariDevice.isForAppium())	{
			return;
		}

		removeDevice(device);

		//Whenever and from wherever Appium is removed from the device, the UI automator (auto-instrument) will be re-init
		//This assures always having a fresh one when a new Appium session starts
		try {
			device.openDevice();
		} catch (Exception e) {
			this.mLog.warn("remote debug failed to re-init ui automator", e);
		}
		
		if (mState.isEmpty()) {
			stop();
		}
	}
	
	public void removeDebugDevice(Device device){
		if (device == null) {
			return;
		}
		ARDevice ariDevice=mState.getDevice(device.getDeviceInfo().getSerialNumber());

		if (ariDevice == null || !ariDevice.isForDebug()) return;

		removeDevice(device);
		if (mState.isEmpty()) {
			stop();
		}
	}
	/**
	 * Synchronized with addDevice, so state changes and their notifications do not interleave.
	 */
	private synchronized void removeDevice(Device device){
		if (device == null) return;
		// The state returns the removed entry, so listeners are told only about a device that was
		// actually registered.
		ARDevice ari = mState.removeDevice(device.getDeviceInfo().getSerialNumber());

		if (ari == null){
			return;
		}

		notifyStopped(ari);
	}

	private static CloudAgentClient getAgent(Device device){
		if (device == null){
			return	null;
		}
		String address=device.getDeviceInfo().getAgentAddress();
		// A cached agent is returned first; otherwise the registry is refreshed for the device's
		// address and queried again, which can still yield null.
		CloudAgentClient result = AgentRegistry.getInstance().findAgent(address);
		if (result != null){
			return	result;
		}

		try {
			AgentRegistry.getInstance().refreshAgent(device.getDeviceInfo().getAgentAddress()
					,device.getDeviceInfo().isAgentSecured());
			result= AgentRegistry.getInstance().findAgent(device.getDeviceInfo().getAgentAddress());
		} catch (Exception e) {
			String msg="Failed to reach remote host machine of the device: " + device.getDeviceInfo().getSerialNumber()
					+ " " + e.getMessage();
			// A refresh failure becomes an operation-failure InternalException that carries the
			// original cause and names the device.
			InternalException ex=new InternalException(e.getCause(),msg,
					InternalException.OPERATION_FAILURE);
			throw ex;
		}
		return	result;
	}
	public void startDebug(Device device){
		// The device must resolve to an agent: getAgent returns null for a null device, and the
		// agent is used right away.
		CloudAgentClient agent=getAgent(device);
		
		String address = agent.getRemoteAddress();
		int port = agent.getRemotePort();

		addDevice(device, ARDevice.RemotePurpose.DEBUG
				, agent.getAgentManagementService(), address,port,agent.isSecured());
	}

	public void startAppium(Device device){
		CloudAgentClient agent=getAgent(device);
		String address = agent.getRemoteAddress();
		int port = agent.getRemotePort();

		addDevice(device, ARDevice.RemotePurpose.APPIUM, agent.getAgentManagementService(), address,port,agent.isSecured());
	}

	private synchronized void addDevice(Device device,
									ARDevice.RemotePurpose remotePurpose
			,AgentManagementService agent,String remoteAddress
			,int agentPort,boolean secured){
		if (device == null){
			String msg="Device wasn't set";
			InternalException ex=new InternalException(null,msg,InternalException.USER_INPUT_ERROR);
			throw ex;
		}

		String serial=device.getDeviceInfo().getSerialNumber();
		this.mLog.info(String.format("Adding device[%s] for remote debug",serial));
		// Support is decided by the other RemoteDebugManager class in the remotedebug package,
		// which shares this simple name.
		if (!com.torlelin.device.remotedebug.RemoteDebugManager.isSupport(device)){
			String msg="Supported only on a cloud android device";
			InternalException ex=new InternalException(null,msg,InternalException.USER_INPUT_ERROR);
			throw ex;
		}
		// A serial the base handler reports as grabbed is rejected before any state changes.
		if (isDeviceGrabbed(serial)){
			throw new RuntimeException("This device is already under remote debug");
		}

		ARDevice dev=null;

		try {
			dev=this.mState.addDevice(serial, remotePurpose,agent,remoteAddress,agentPort,"",secured);

			// A count of 1 means this is the first device: the local bridge is switched off, then
			// the forwarder binds and the status listener is registered. Later devices reuse this
			// setup.
			if (this.mState.getDevicesCount() == 1) {
				try {
					DeviceBridgeManager.getInstance().disableLocalBridge();
				}
				catch (Exception e) {
					String err = "Failed to disable local adb";
					this.mLog.error(err);
					throw new RuntimeException(err);
				}
				bind();
				
				registerStatusListener();
			}

			// removeAppiumDevice reopens the device later, which restarts the UI automator closed
			// here.
			if (dev.isForAppium()){
				device.closeDevice(); //closing ui automator service in agent
			}
		} catch (Exception e) {
			String msg=String.format("Failed to add device=%s to remote debug",serial);
			// Rollback happens only if the state entry was created, and stop runs if it was the
			// only device. The original exception is dropped and only the message is rethrown.
			if (dev != null) {
				this.mState.removeDevice(serial);
				if (this.mState.isEmpty()) {
					stop();
				}
			}
			throw	new	RuntimeException(msg);
		}
		// Listeners hear of the device only after setup has fully succeeded.
		notifyStarted(dev);
	}


	public void openDevice(){
		if (device != null){
			device.openDevice();
		}
	}

	public void closeDevice(){
		if (device != null){
			device.closeDevice();
		}
	}


	/**
	 * Held weakly, so a listener with no other strong reference can be collected and is then
	 * skipped during notification.
	 */
	public void addListener(RemoteDebugListener listener){
		if (this.listeners != null){
			this.listeners.add(new WeakReference<>(listener));
		}

	}

	private void notifyStarted(ARDevice dev){
		if (this.listeners == null || dev == null){
			return;
		}
		String serial =dev.getSerialNumber();
		// Each listener's exception is logged and swallowed, so one failing listener does not stop
		// the rest from being notified.
		for (WeakReference<RemoteDebugListener> item:this.listeners){
			try {
				if (item.get() != null) {
					item.get().onStarted(serial);
				}
			} catch (Exception e) {
				this.mLog.warn("Remote Debug failed to notify onStarted: " + serial);

			}
		}
	}

	private void notifyStopped(ARDevice dev){
		if (this.listeners == null || dev == null){
			return;
		}
		String serial =dev.getSerialNumber();
		for (WeakReference<RemoteDebugListener> item:this.listeners){
			try {
				RemoteDebugListener listener=item.get();
				if (listener != null) {
					listener.onStopped(serial);
				}
			} catch (Exception e) {
				this.mLog.warn("Remote Debug failed to notify onStopped: "
						+ serial);
			}
		}
	}
	public	boolean	isDebugDevice(Device device){
		if (device == null){
			return	false;
		}
		ARDevice ari=mState.getDevice(device.getDeviceInfo().getSerialNumber());
		return ari != null && ari.isForDebug();

	}

	public boolean isAppiumDevice(Device device){
		if (device == null){
			return	false;
		}
		ARDevice ari=mState.getDevice(device.getDeviceInfo().getSerialNumber());
		return ari != null && ari.isForAppium();
	}

    /**
     * Only unregisters the status listener and re-enables the local bridge; the base-class stop is
     * not called and the forwarder state is left as it is.
     */
    public void stop() {
		unregisterStatusListener();

		try {
			DeviceBridgeManager.getInstance().enableLocalBridge();
		} catch (Exception e) {
			this.mLog.warn("remote debug failed to enable local adb", e);
		}
    }
  
  	private List<WeakReference<RemoteDebugListener>> listeners = new ArrayList<>();
}
