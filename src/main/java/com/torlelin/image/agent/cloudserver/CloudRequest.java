/*
 * Request that CloudServerManager's retry loop runs, with a fallback result.
 */
package com.torlelin.image.agent.cloudserver;

public interface CloudRequest {
	Object execute();
	Object getDefaultResult();
}
