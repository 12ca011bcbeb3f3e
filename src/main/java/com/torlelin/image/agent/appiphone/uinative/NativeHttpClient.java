/*
 * Sends commands to the on-device bridge over HTTP: as a raw request, as a MapCommand posted to a
 * URI, or as form data posted to a URI string.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface NativeHttpClient {

	public abstract HttpResponse execute(final HttpUriRequest request);

	public abstract String postCommand(final URI uri, final MapCommand cmd);

	public abstract String postForm(final String uri, final String data);

}
