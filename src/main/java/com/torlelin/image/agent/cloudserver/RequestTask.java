/*
 * Callable that the manager submits to its worker pool for one attempt. It renames the worker
 * thread after the request while execute runs, then restores the previous name.
 */
package com.torlelin.image.agent.cloudserver;

import java.util.concurrent.Callable;

class RequestTask implements Callable<Object> {
	private CloudRequest request;
	final CloudServerManager manager;

	public RequestTask(CloudServerManager manager, CloudRequest request) {
		this.manager = manager;
		this.request = request;
	}

	@Override
	public Object call() {
		String oldName = Thread.currentThread().getName();
		Thread.currentThread().setName(request.toString());
		Object result = request.execute();
		Thread.currentThread().setName(oldName);
		return result;
	}
}
