package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/**Class CacheMgmtSender undertakes the task of sending Valeria-server a cache management-
 * message that lists the chunks which have been collected since the last message. */
class CacheMgmtSender implements AckMessage
{
	final CacheMgmtQueue owner;

	CacheMgmtSender(CacheMgmtQueue owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void send(DataOutputStream out) throws IOException
	{
		owner.lock.lock();
		Set<Chunk> set = owner.pendingSet;
		owner.pendingSet = null;
		owner.lock.unlock();
		// A set already taken by an earlier sender leaves nothing to send.
		if (set == null)
			return;  // nothing pending
		
		out.writeByte(45);
		out.write(ValeriaScreenshotSupplier.intToBytes(set.size()));
		for (Chunk chunk : set)
		{
			out.write(chunk.getBytes());
		}
	}
}
