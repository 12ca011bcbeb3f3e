package com.torlelin.device.ios;

import java.io.DataOutputStream;

/**Class AckSenderThread is responsible for concurrently sending screen-data acknowledgement
 * messages and cache-management messages that are queued in its AckQueue. */
class AckSenderThread extends Thread
{
	final DataOutputStream out;
	final AckQueue owner;

	/**@param name		- name of the thread
	 * @param out 		- output stream for dispatching messages over TCP/IP */
	AckSenderThread(AckQueue owner, String name, DataOutputStream out)
	{
		super(name);
		this.owner = owner;
		this.out = out;
	}
	
	@Override
	public void run()
	{
		do
		{
			AckMessage msg = null;
			// Blocking take keeps the thread idle until a message arrives.
			try
			{
				msg = owner.queue.take();
			}
			catch (InterruptedException e)
			{
				AckQueue.logger.error("AckOrHashMgmtQueue.run() has been interrupted", e);
				return;
			}
			try
			{
				msg.send(out);
				out.flush();
			}
			catch (Exception e)
			{
				AckQueue.logger.error("An error occurred during sending a screen-ack or a cache management-message", e);
				return;
			}
		}
		while (!owner.stopped.get());
	}
}
