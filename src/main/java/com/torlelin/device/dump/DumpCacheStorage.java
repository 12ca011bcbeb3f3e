/*
 * Backing store that DumpAttributeCache reads its JSON state from and writes it to.
 */
package com.torlelin.device.dump;

public interface DumpCacheStorage {
	public void write(String data);
	public String read();
}
