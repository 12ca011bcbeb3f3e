package com.torlelin.device.ios;

import java.io.DataOutputStream;

/**Class AckQueueThread is responsible for concurrently sending the screen-data
 * acknowledgement messages and other messages that are queued in its AckSenderQueue. */
class AckQueueThread extends Thread
{
	final DataOutputStream out;
	final AckSenderQueue owner;

	/**@param name		- name of the thread
	 * @param out 		- output stream for dispatching messages over TCP/IP */
	AckQueueThread(AckSenderQueue owner, String name, DataOutputStream out)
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
			AckSender sender = null;
			try
			{
				sender = owner.queue.take();
			}
			catch (InterruptedException e)
			{
				AckSenderQueue._log.error("AckOrHashMgmtQueue2.run() has been interrupted", e);
				return;
			}
			try
			{
				sender.send(out);
				out.flush();
			}
			catch (Exception e)
			{
				if (!owner.stopped.get())
					AckSenderQueue._log.error("An error occurred during sending a screen-ack or a cache management-message", e);
				return;
			}
		}
		while (!owner.stopped.get());
	}
}
