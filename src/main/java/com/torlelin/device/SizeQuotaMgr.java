/*
 * Weighs quota entries for QuotaMgr as the String key's length times a factor taken from the
 * IndexedDeviceEntry value.
 */
package com.torlelin.device;

import com.torlelin.data.QuotaMgr;
import com.torlelin.image.agent.InternalException;

public class SizeQuotaMgr extends QuotaMgr {

	public SizeQuotaMgr(int maxSize) {
		super(maxSize);
	}

	protected <K, V> int calcSize(K key, V value) {
		if (key instanceof String && value instanceof IndexedDeviceEntry ) {
			String keyS = (String) key;
			IndexedDeviceEntry valueS = (IndexedDeviceEntry) value;
			int c = 2;
			if (valueS.agentName != null) {
				c += 2;
			}
			if (valueS.dumpType != null) {
				c += 3;
			}
			// The factor starts at 2 and adds 2 for an agent name and 3 for a dump type; e.g. a
			// 10-character key with both set weighs 10 * 7 = 70.
			return keyS.length() * c;
		}
		// Any other key or value type is rejected, and a null key throws NullPointerException from
		// getClass.
		throw new InternalException(null, "Unsupported class " + key.getClass().getName(), InternalException.INTERNAL_ERROR);
	}
}
