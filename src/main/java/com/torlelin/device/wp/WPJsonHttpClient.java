/*
 * Sends JSON bodies by HTTP POST through one lazily built, pooled Apache HttpClient. init builds
 * the client on first use and again whenever it has been cleared. postJson makes up to two
 * attempts and returns the first line of the response body. execute and postJson are synchronized
 * on the instance, so one request runs at a time per client.
 */
package com.torlelin.device.wp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class WPJsonHttpClient {

	protected HttpClient httpClient;
	
	private Logger log = Logger.getLogger(WPJsonHttpClient.class);
	
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	
	// lazily creates the pooled client (called thread safe)
	protected synchronized void init() {
		if (httpClient==null) {
			// Waits up to 10 s to connect and 60 s to get a connection from the pool.
			RequestConfig.Builder requestBuilder = RequestConfig.custom().setConnectTimeout(10*1000).setConnectionRequestTimeout(60*1000);
			HttpClientBuilder builder = HttpClientBuilder.create();  
			builder.setDefaultRequestConfig(requestBuilder.build());
			
			// connection pool
			PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
			connectionManager.setMaxTotal(10);
			connectionManager.setDefaultMaxPerRoute(20);
			builder.setConnectionManager(connectionManager);
			httpClient = builder.build();
		}
	}
	
	/**
	 * Returns the raw response; unlike postJson, it leaves reading and consuming the entity to the
	 * caller.
	 */
	public synchronized HttpResponse execute(HttpUriRequest request) throws IOException {
		init();
		return httpClient.execute(request);
	}

	public synchronized String postJson(String uri, String bodyJson) {
		
		// A null body is sent as an empty JSON object.
		if (bodyJson==null) {
			bodyJson = "{}";
		}
		
		// maximum 2 times
		final int maxRetries = 2;
		
		// Trace: if the first attempt throws, it is logged, the client is discarded, and the
		// second pass builds a new one. If the second attempt also throws, the error is rethrown
		// wrapped in RuntimeException. After any failure, a client set through setHttpClient is
		// replaced by the built default.
		for(int i = 0; i < maxRetries; i++) {
			init();
			HttpPost request = new HttpPost(uri);
			request.setHeader("Content-type", "application/json");
			try {
				
				StringEntity se = new StringEntity(bodyJson, "UTF-8");
				
				log.debug("JSon send: " + bodyJson);
				request.setEntity(se);
				
				HttpResponse response = httpClient.execute(request);
				
			    try (BufferedReader output = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
			    	
			    	// Only the first line of the body is returned; any further lines are dropped
			    	// when the entity is consumed.
			    	String result = output.readLine();
			    	
			    	log.debug("Output: " + result);
					// connection will be returned to pool by entity reader...
					EntityUtils.consume(response.getEntity());
					return result;
			    }
			}
			catch(Exception errorThrown) {
				if (i==0) {
					log.debug("First Windows Phone interaction (URI=" + uri + ", command ='" + bodyJson.toString() + "') failed going to retry. Excpeiton:", errorThrown);
				}
				httpClient = null;
				// Last retry failed
				if (i==maxRetries-1) {
					throw new RuntimeException(errorThrown);
				}
			}
		}		
		return null;
	}
}
