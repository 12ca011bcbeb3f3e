/*
 * Event that reports a usbmux iOS device as attached (true) or detached (false); the device can be
 * replaced after construction through setDevice, the flag cannot.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.util.EventObject;

public class DeviceAttachEvent extends EventObject {

	private static final long serialVersionUID = 4706295121034520293L;
	private IosUsbmuxDevice _device;
	private boolean _attached;

	public DeviceAttachEvent(Object obj, IosUsbmuxDevice device, boolean attached) {
		super(obj);

		_device = device;
		_attached = attached;
	}

	public boolean isAttached() {
		return _attached;
	}

	public IosUsbmuxDevice getDevice() {
		return _device;
	}

	public void setDevice(IosUsbmuxDevice _device) {
		this._device = _device;
	}

}
