/*
 * Runs winOperations.exe from the configuration directory, using backslash-joined paths. The
 * constructor copies the executable and its config from the resources beside XmlRpcAgentServer
 * into that directory, except on macOS. execute starts a process with the given arguments, a copy
 * of the current environment and the configuration directory as working directory.
 */
package com.torlelin.image;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.XmlRpcAgentServer;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.OperatingSystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class WinOperationsExecutor extends ExternalTool {

	@Override
	public String getExecutablePath() {
		return AppConfiguration.getConfigurationFile().getAbsolutePath() + "\\winOperations.exe";
	}

	@Override
	public String getConfigPath() {
		return AppConfiguration.getConfigurationFile().getAbsolutePath() + "\\winOperations.exe.config";
	}

	public WinOperationsExecutor() {
		final File executable = new File(getExecutablePath());
		final File config = new File(getConfigPath());
		// A copy failure is logged and the object is still built.
		if (OperatingSystemUtil.isNotOsx())
			try {
				FileUtils.saveInputStreamToFile(XmlRpcAgentServer.class.getResourceAsStream("winOperations.exe"),
						executable);
				FileUtils.saveInputStreamToFile(XmlRpcAgentServer.class.getResourceAsStream("winOperations.exe.config"),
						config);
			} catch (Exception e) {
				ErrorReporter.getInstance().logException(e);
			}
	}

	@Override
	@SneakyThrows
	public Process execute(String... arguments) {
		// The joined string is only logged; exec gets the arguments as an array, so arguments[0]
		// must be the program to run.
		StringBuffer str = new StringBuffer();
		for (int i=0; i<arguments.length;++i) {
			if (i!=0) str.append(" ");
			str.append(arguments[i]);
		}
		Log4jConfig.getLogger(this.getClass()).debug("Send command: " + str.toString());
		InputStream pErrors = null; 
		InputStream pInput = null;
		// Copies the current environment into name=value strings, so the child process sees the
		// same variables as this JVM.
		Map<String, String> env = new HashMap<String, String>(System.getenv());
		String[] envp = new String[env.size()];
		int i=0;
		for ( String key : env.keySet() ) {
			envp[i++] = key+"="+env.get(key);
		}
		// @SneakyThrows lets exec's IOException escape without a throws clause.
		return Runtime.getRuntime().exec(arguments,envp,AppConfiguration.getConfigurationFile() );
	}
	
}
