/*
 * Single-method callback that receives one message of any type.
 */
package com.torlelin.image.agent.cloudserver;

public interface MessageCallback
{
	void execute(Object msg);
}
