/*
 * Provides a NativeHttpClient backed by a pooled, thread-safe Apache HttpClient, which is built
 * lazily on first use unless one was injected through setHttpClient. execute takes the client
 * under the instance lock and sends the request outside it, so requests from several threads can
 * run at once on the shared pool.
 */
package com.torlelin.image.agent.appiphone.uinative;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class PooledHttpClient extends AbstractHttpCommandClient implements NativeHttpClient {
	public void setHttpClient(final HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	@Override
	protected synchronized void init(){
		if(httpClient==null){
			BasicHttpParams params = new BasicHttpParams();
			// Connecting times out after 10 s and reading after 60 s; the pool allows at most 10
			// connections in total.
			HttpConnectionParams.setConnectionTimeout(params, 10*1000);
			HttpConnectionParams.setSoTimeout(params, 1*60*1000);
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault());
			cm.setMaxTotal(10);
			cm.setDefaultMaxPerRoute(20);
			httpClient= new  DefaultHttpClient(cm, params);
		}
	}
	
	@Override
	@SneakyThrows
	public HttpResponse execute( final HttpUriRequest request) {
		// Only the client is taken under the lock, which a failed postCommand or postForm resets;
		// the request itself runs outside it.
		HttpClient client;
		synchronized (this) {
			init();
			client = httpClient;
		}
		return client.execute(request);
	}
}
