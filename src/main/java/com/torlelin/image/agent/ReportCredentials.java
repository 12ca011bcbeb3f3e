package com.torlelin.image.agent;

/**
 * The credentials used to publish test results to the reporting server: a user name with either a
 * password or an access key (auth), and the project.
 */
public class ReportCredentials {
	private String username;
	private String auth;
	private boolean accessKeyAuth;
	private String projectName;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public boolean isAccessKeyAuth() {
		return accessKeyAuth;
	}

	public void setAccessKeyAuth(boolean accessKeyAuth) {
		this.accessKeyAuth = accessKeyAuth;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
