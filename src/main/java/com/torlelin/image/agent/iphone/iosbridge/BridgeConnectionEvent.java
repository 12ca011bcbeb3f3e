/*
 * Event that carries a device bridge and tells whether it became connected or disconnected; the
 * source object is passed to EventObject.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.util.EventObject;

import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;

public class BridgeConnectionEvent extends EventObject
{
	private static final long serialVersionUID = -4179542787590570440L;
	
	private AbstractDeviceBridge bridge;
	private boolean _connected;

	public BridgeConnectionEvent(Object source, AbstractDeviceBridge bridge, boolean connected)
	{
		super(source);
		this.bridge = bridge;
		
		_connected = connected;
	}

	public boolean isConnected()
	{
		return _connected;
	}

	public AbstractDeviceBridge getBridge(){
		return bridge;
	}
}
