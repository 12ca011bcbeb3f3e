/*
 * Mutable holder for a device key plus locked, trusted and enabled flags; the no-argument
 * constructor leaves the key at 0 and every flag false.
 */
package com.torlelin.image.agent.blackberry;

class DeviceFlags {
	public DeviceFlags(int key, boolean locked, boolean trusted, boolean enabled) {
		super();
		this.key = key;
		this.locked = locked;
		this.trusted = trusted;
		this.enabled = enabled;
	}
	public DeviceFlags(){}
	public int key;
	public boolean locked = false;
	public boolean trusted = false;
	public boolean enabled = false;	
}
