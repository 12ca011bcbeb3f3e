/*
 * Creates cloud request threads named after their Runnable's toString, each with an
 * uncaught-exception handler for the cloud server requests manager.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.utils.NamedThreadFactory;

public class CloudThreadFactory extends NamedThreadFactory
{
	public CloudThreadFactory(String name) {
		super(name);
	}

	@Override
	public Thread newThread(Runnable r)
	{
		Thread t = super.newThread(r);
		t.setUncaughtExceptionHandler(new CloudServerExceptionHandler("Cloud server requests manager"));
		// Replaces whatever name super.newThread assigned.
		t.setName(r.toString());
		return t;
	}
}
