/*
 * Sends commands to a device agent by HTTP POST and returns the response text, in JSON and
 * form-encoded variants. All of them follow one pattern of up to two attempts, each calling the
 * subclass's init() first and then executing on the shared httpClient. A failure clears httpClient
 * before the next attempt's init(), and a second failure is wrapped in RuntimeException. Every
 * method is synchronized on the instance, so requests through one client run one at a time and the
 * clearing of httpClient cannot interleave with another request.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.bb.uinative.BBLocatorCommand;
import com.torlelin.image.agent.wp.WPCommandData;
import com.torlelin.logging.Log4jConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Base http client that posts commands to a device agent,
 * retrying once after a failure.
 */
public abstract class AbstractHttpCommandClient {
    /**
     * Supplied by init(), and set to null after any failed attempt.
     */
    protected HttpClient httpClient;
    private Logger log = Log4jConfig.getLogger(PooledHttpClient.class);
    /**
     * Called before every attempt, including the retry after httpClient was cleared.
     */
    protected abstract void init();
    

	public synchronized String postCommand(URI commandPostURI, MapCommand command) {		
		for (int i = 0; i < 2; i++) {
			init();
			HttpPost httpPost = new HttpPost(commandPostURI);
			httpPost.setHeader("Content-type", "application/json");
			Gson gson = new Gson();
			try {
				String charset = "UTF-8";
				// Gson serializes the command to JSON, which is sent as a UTF-8 body under an
				// application/json header.
				String json = gson.toJson(command);
				log.debug("JSon send: " + json);
				StringEntity entity = new StringEntity(json, charset);
		
				httpPost.setEntity(entity);
				HttpResponse resp = httpClient.execute(httpPost);
				
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()))) {
					// Only the first line of the response is returned, and an empty body gives
					// null.
					return reader.readLine();
				}
			} catch (Exception e2) {
				// The first failure is only logged at debug level and the loop retries; a failure
				// on the second attempt is thrown wrapped in RuntimeException.
				if (i == 0) {
					log.debug("First iOS interaction failed going to retry.", e2);
				}
				httpClient = null;
				if (i == 1) {
					throw new RuntimeException(e2);
				}
			}
		}
		return null;
	}

	public synchronized String postForm(String commandPostURI, String command) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The command travels as the single form field named $, URL-encoded in UTF-8 in the
		// request body.
		nvps.add(new BasicNameValuePair("$", command));
		for (int i = 0; i < 2; i++) {
			init();
			try {
				String u = commandPostURI + "?$="
						+ URLEncoder.encode(command, "UTF-8").replaceAll("\\+", "%20");
				HttpUriRequest httpPost = new HttpPost(commandPostURI);
				((HttpPost) httpPost).setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				httpPost.setHeader("Content-type", "text/html");
				HttpResponse resp = httpClient.execute(httpPost);
				
				StringBuilder sb;
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"))) {
					sb = new StringBuilder();
					String s;
					// Each line gets a trailing newline, so a body with lines a and b returns
					// "a\nb\n" and an empty body returns an empty string.
					while ((s = reader.readLine()) != null) {
						sb.append(s).append("\n");
					}
				}
				
				// Consuming the entity finishes reading its content so the connection is released.
				EntityUtils.consume(resp.getEntity());
				return sb.toString();
			} catch (Exception e2) {
				if (i == 0) {
					log.debug("First iOS interaction failed going to retry. Exception:");
					e2.printStackTrace();
				}
				httpClient = null;
				if (i == 1) {
					throw new RuntimeException(e2);
				}
			}
		}
		return null;
	}

	public synchronized String postBBCommand(String commandPostURI, BBLocatorCommand command) {
		for (int i = 0; i < 2; i++) {
			init();
			HttpPost httpPost = new HttpPost(commandPostURI);
			httpPost.setHeader("Content-type", "application/json");
			Gson gson = new Gson();
			try {
				String charset = "UTF-8";
				String json = gson.toJson(command);
				log.debug("JSon send: " + json);
				StringEntity entity = new StringEntity(json, charset);
				httpPost.setEntity(entity);
				HttpResponse resp = httpClient.execute(httpPost);
				String line;
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()))) {
					// As in postCommand, only the first response line is returned.
					line = reader.readLine();
				}
				
				EntityUtils.consume(resp.getEntity());
				return line;
			} catch (Exception e2) {
				if (i == 0) {
					log.debug("First BB interaction failed going to retry. Excpeiton:");
					e2.printStackTrace();

				}
				httpClient = null;
				if (i == 1) {
					throw new RuntimeException(e2);
				}
			}
		}

		return null;
	}
	
	public synchronized String postWPCommand(String commandPostURI, WPCommandData command) {
		for (int i = 0; i < 2; i++) {
			init();
			HttpPost httpPost = new HttpPost(commandPostURI);
			httpPost.setHeader("Content-type", "application/json");
			Gson gson = new Gson();
			try {
				String charset = "UTF-8";
				String json = gson.toJson(command);
				log.debug("JSon send: " + json);
				StringEntity entity = new StringEntity(json, charset);
				httpPost.setEntity(entity);
				HttpResponse resp = httpClient.execute(httpPost);
				String line;
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()))) {
					line = reader.readLine();
				}
				// The returned line is also logged at debug level.
				log.debug("Output: " + line);
				EntityUtils.consume(resp.getEntity());
				return line;
			} catch (Exception e2) {
				if (i == 0) {
					log.debug("First Windows Phone interaction (URI=" + commandPostURI + ", command ='" + command.toString() + "') failed going to retry. Excpeiton:");
					e2.printStackTrace();
				}
				httpClient = null;
				if (i == 1) {
					throw new RuntimeException(e2);
				}
			}
		}

		return null;
	}
}
