/*
 * Gathers chunks into a pending set under a lock and, when a new batch begins, queues one
 * CacheMgmtSender on the owning AckQueue to send that batch later.
 */
package com.torlelin.device.ios;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class CacheMgmtQueue implements ChunkHandler
{
	volatile Set<Chunk> pendingSet;
	ReentrantLock lock;
	final ValeriaScreenshotSupplier.ImageRetriever retriever;
	final AckQueue owner;
	
	CacheMgmtQueue(ValeriaScreenshotSupplier.ImageRetriever retriever, AckQueue owner)
	{
		this.retriever = retriever;
		this.owner = owner;
		pendingSet = null;
		lock = new ReentrantLock();
	}
	
	@Override
	public void handle(Chunk chunk)
	{
		boolean newBeginning;
		lock.lock();
		try
		{
			newBeginning = (pendingSet == null);
			if (newBeginning)
				pendingSet = new HashSet<>();
			pendingSet.add(chunk);
		}
		finally
		{
			lock.unlock();
		}
		// Enqueueing runs outside the lock and only for the first chunk of a batch; later chunks
		// join the same set until CacheMgmtSender takes it and sets it back to null.
		if (newBeginning)
			owner.enqueue(new CacheMgmtSender(this));
	}
}
