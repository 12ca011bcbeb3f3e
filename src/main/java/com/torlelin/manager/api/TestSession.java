package com.torlelin.manager.api;

/**
 * A test on the reporting server ("manager"): where the server is, who publishes, and, once the
 * test exists there, its id. The setters return the session so it can be built in one expression.
 */
public class TestSession {
	private final String testName;
	private String url;
	private String username;
	private String password;
	private String project;
	private String accessKey;
	private String managerTestId;

	TestSession(String testName) {
		this.testName = testName;
	}

	public String getTestName() {
		return testName;
	}

	/**
	 * The server address, as "host:port" or a full http(s) URL; a bare address on port 443 is
	 * reached over https.
	 */
	public TestSession setUrl(String url) {
		this.url = url;
		return this;
	}

	String getBaseUrl() {
		String u = url.trim();
		if (u.toLowerCase().startsWith("http://") || u.toLowerCase().startsWith("https://")) {
			return u.replaceAll("/+$", "");
		}
		int colon = u.lastIndexOf(':');
		if (colon >= 0 && "443".equals(u.substring(colon + 1))) {
			return "https://" + u.substring(0, colon);
		}
		return "http://" + u;
	}

	public TestSession setUsername(String username) {
		this.username = username;
		return this;
	}

	String getUsername() {
		return username;
	}

	public TestSession setPassword(String password) {
		this.password = password;
		return this;
	}

	String getPassword() {
		return password;
	}

	public TestSession setProject(String project) {
		this.project = project;
		return this;
	}

	String getProject() {
		return project;
	}

	public TestSession setAccessKey(String accessKey) {
		this.accessKey = accessKey;
		return this;
	}

	String getAccessKey() {
		return accessKey;
	}

	/**
	 * The id of a test already created on the server, or null to create a new one.
	 */
	public TestSession setManagerTestId(String managerTestId) {
		this.managerTestId = managerTestId;
		return this;
	}

	public String getManagerTestId() {
		return managerTestId;
	}
}
