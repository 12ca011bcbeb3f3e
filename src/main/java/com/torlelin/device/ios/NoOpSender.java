/*
 * Implements AckMessage with an empty send, so queueing it puts no bytes on the stream.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

/**A message that sends nothing.*/
class NoOpSender implements AckMessage
{
	final AckQueue owner;
	
	NoOpSender(AckQueue owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void send(DataOutputStream out)
	{
	}
	
}
