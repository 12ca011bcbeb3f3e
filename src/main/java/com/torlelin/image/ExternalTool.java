/*
 * Abstract external program: executable path, config path and a launch method.
 */
package com.torlelin.image;

public abstract class ExternalTool {

	public abstract String getExecutablePath();

	public abstract String getConfigPath();

	public abstract Process execute(String... arguments);
}
