/*
 * Names ten device keys, each carrying a fixed integer id from 1 through 10, which getId returns.
 */
package com.torlelin.image;

public enum DeviceKey {
	Messages(1),
	Softkey1(2),
	Home(3),
	Talk(4),
	End(5),
	Softkey2(6),
	VolumeUp(7),
	VolumeDown(8),
	Camera(9),
	QuickList(10);
	
	int id;
	DeviceKey(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
}
