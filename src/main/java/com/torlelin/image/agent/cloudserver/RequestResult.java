/*
 * Outcome of one attempt in CloudServerManager.executeWithRetries: the value, a success flag and a
 * retry flag. The retry loop checks only isComplete, the negation of retry, so a failed result
 * without retry still ends the loop.
 */
package com.torlelin.image.agent.cloudserver;

class RequestResult {
	private Object result;
	private boolean succeed;
	private boolean retry;
	final CloudServerManager manager;

	public RequestResult(CloudServerManager manager, Object result) {
		this(manager, result,false, false);
	}

	public RequestResult(CloudServerManager manager, Object result, boolean success, boolean retry) {
		this.manager = manager;
		this.result = result;
		this.succeed = success;
		this.retry = retry;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public boolean isComplete() {
		return !retry;
	}
}
