package com.torlelin.manager.api;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Publishes a test's properties and files to the reporting server over its REST API:
 * POST /api/tests creates the test and answers its "id"; POST /api/tests/{id}/properties adds
 * properties (a JSON object of strings); POST /api/tests/{id}/files?type=T uploads a file
 * (multipart, part "file"). Requests carry the access key as a bearer token, or else the user name
 * and password as basic authentication, and the project in the "project" header. Properties and
 * files are sent in order on a background thread; waitForPublish waits for them.
 */
public class ManagerPublisher {
	private static final Logger log = Logger.getLogger(ManagerPublisher.class);

	private final TestSession session;
	private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Manager publisher");
		t.setDaemon(true);
		return t;
	});
	private boolean valid = false;

	ManagerPublisher(TestSession session) {
		this.session = session;
	}

	void open() {
		if (session.getManagerTestId() != null) {
			valid = true;
			return;
		}
		Map<String, String> test = new HashMap<>();
		test.put("name", session.getTestName());
		if (session.getProject() != null) {
			test.put("project", session.getProject());
		}
		try {
			String answer = post("/api/tests", new StringEntity(new Gson().toJson(test), ContentType.APPLICATION_JSON));
			Map<?, ?> created = new Gson().fromJson(answer, Map.class);
			Object id = created == null ? null : created.get("id");
			if (id instanceof Double && (Double) id == Math.rint((Double) id)) {
				id = ((Double) id).longValue();
			}
			session.setManagerTestId(id == null ? null : String.valueOf(id));
			valid = id != null;
		} catch (IOException e) {
			log.warn("Could not create test " + session.getTestName() + " on " + session.getBaseUrl() + ": " + e.getMessage());
		}
	}

	public TestSession getTestSession() {
		return session;
	}

	public boolean isCurrentSessionValid() {
		return valid;
	}

	public void addProperties(Map<String, String> properties) {
		String json = new Gson().toJson(new HashMap<>(properties));
		send("properties", () -> post(testPath() + "/properties", new StringEntity(json, ContentType.APPLICATION_JSON)));
	}

	public void addFile(File file, ManagerFileType type) {
		send("file " + file.getName(), () -> post(testPath() + "/files?type=" + type.name(),
				MultipartEntityBuilder.create().addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName()).build()));
	}

	/**
	 * Waits until everything added so far was sent (or failed); the publisher takes nothing after.
	 */
	public void waitForPublish() {
		queue.shutdown();
		try {
			if (!queue.awaitTermination(10, TimeUnit.MINUTES)) {
				log.warn("Publishing to the reporting server did not finish in time");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private interface Request {
		String run() throws IOException;
	}

	private void send(String what, Request request) {
		if (!valid) {
			throw new IllegalStateException("No test on the reporting server to add " + what + " to");
		}
		queue.submit(() -> {
			try {
				request.run();
			} catch (IOException e) {
				log.warn("Could not publish " + what + " of test " + session.getManagerTestId() + ": " + e.getMessage());
			}
		});
	}

	private String testPath() {
		return "/api/tests/" + session.getManagerTestId();
	}

	private String post(String path, HttpEntity body) throws IOException {
		HttpPost post = new HttpPost(session.getBaseUrl() + path);
		if (session.getAccessKey() != null) {
			post.setHeader("Authorization", "Bearer " + session.getAccessKey());
		} else if (session.getUsername() != null) {
			String userPass = session.getUsername() + ":" + (session.getPassword() == null ? "" : session.getPassword());
			post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
		}
		if (session.getProject() != null) {
			post.setHeader("project", session.getProject());
		}
		post.setEntity(body);
		try (CloseableHttpClient client = HttpClients.createSystem(); CloseableHttpResponse response = client.execute(post)) {
			int code = response.getStatusLine().getStatusCode();
			String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " from " + post.getURI());
			}
			return answer;
		}
	}
}
