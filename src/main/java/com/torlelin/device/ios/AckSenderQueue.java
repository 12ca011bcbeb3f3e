package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Bounded ack queue with its own low-priority daemon sender thread; one instance per connection.
 */
class AckSenderQueue
{
	static Logger _log = Logger.getLogger(AckSenderQueue.class);
	static AtomicInteger threadCounter = new AtomicInteger(0);
	final BlockingQueue<AckSender> queue;
	final AtomicBoolean stopped;
	final Thread senderThread;
	
	/**Constructor - allocates memory and creates the threads
	 * @param sz 	- capacity of the queue
	 * @param out	- output stream for dispatching the hash-codes & acks */
	public AckSenderQueue(int sz, DataOutputStream out)
	{
		queue = new ArrayBlockingQueue<>(sz);
		stopped = new AtomicBoolean(false);
		Thread sender = new AckQueueThread(this, "AckOrHashMgmtQueue2#" + threadCounter.getAndIncrement(), out);
		sender.setPriority(Thread.MIN_PRIORITY);
		sender.setDaemon(true);
		senderThread = sender;
		sender.start();
	}
	
	/**
	 * The empty sender wakes a thread blocked in take() so it sees the stop flag and exits.
	 */
	public void stop()
	{
		stopped.set(true);
		AckSender sender = (dos)-> {};
		addSender(sender);
	}
	
	/**Adds a new acksender into the queue, which is to be dispatched via the queue's thread.*/
	public void addSender(AckSender sender)
	{
		try
		{
			while (senderThread.isAlive())
			{
				if (queue.offer(sender, 100, TimeUnit.MILLISECONDS))
					return;
			}
		}
		catch (InterruptedException e)
		{
			_log.error("AckOrHashMgmtQueue2.addSender() has been interrupted", e);
		}
	}
}
