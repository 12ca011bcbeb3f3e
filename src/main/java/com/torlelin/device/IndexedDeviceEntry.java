/*
 * Pairs an agent name, a UiNode, a start time and a device, and carries an index for Indexed. A
 * start time of zero or less is replaced by the current time at construction. Passing
 * Indexer.IllegalIndex itself to setIndex leaves the index open to a later value.
 */
package com.torlelin.device;

import com.torlelin.data.Indexed;
import com.torlelin.data.Indexer;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;

public class IndexedDeviceEntry implements Indexed {

	public final String agentName;
	public final UiNode dumpType;
	public final long startTime;
	public final Device device;

	private int index = Indexer.IllegalIndex;
	public MWebProxy webProxy;

	public IndexedDeviceEntry(String agentName, UiNode dumpType, long startTime, Device device) {
		super();
		this.agentName = agentName;
		this.dumpType = dumpType;

		if (startTime > 0) {
			this.startTime = startTime;
		} else {
			this.startTime = System.currentTimeMillis();
		}
		this.device = device;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		// index can only be set once, not setting if already set.
		if (this.index == Indexer.IllegalIndex) {
			this.index = index;
		}
	}

}
