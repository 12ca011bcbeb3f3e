/*
 * Runs adb commands for one device serial. Each call logs the arguments, looks up the cloud agent
 * registered under the agent key, and prefixes the arguments with "-s" and the serial. Push and
 * pull commands that carry both paths go to the device's file transfer methods, and any other
 * command goes to the agent's adb shell with the given timeout. execute and executeWithTimeout
 * both lead into executeWithTimeoutAndListener, using a 10 second default and the no-op progress
 * listener.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.ProgressListener;

import org.apache.log4j.Logger;

public class AdbShellExecutor implements AdbExecutor {

	private static Logger _log = Logger.getLogger(AdbShellExecutor.class);

    private String serial;
    private String agentKey;
    private final AndroidDevice device;

	public AdbShellExecutor(String serial, String agentKey, AndroidDevice device) {
		this.serial = serial;
		this.agentKey = agentKey;
		this.device = device;
	}

	@Override
	public String executeWithTimeoutAndListener(long timeoutInMs, final ProgressListener progressListener, String... args) {
		if (args != null) {
			StringBuffer line = new StringBuffer();
			for (String a : args) {
				line.append(a);
				line.append(" ");
			}
			_log.info("execute: " + line.toString());
		}
		// When no agent is registered for the key the call returns null, before any argument array
		// is built.
		CloudAgentClient cloudAgent = AgentRegistry.getInstance().findAgent(agentKey);
		if (cloudAgent == null) {
			return null;
		}
		AgentManagementService agentService = cloudAgent.getAgentManagementService();

		// Example: args {"push", "a.apk", "/sdcard/a.apk"} becomes {"-s", serial, "push", "a.apk",
		// "/sdcard/a.apk"}, five entries, so the verb is always at index 2.
		String[] globalArgs = new String[args.length + 2];
		System.arraycopy(args, 0, globalArgs, 2, args.length);
		globalArgs[0] = "-s";
		globalArgs[1] = serial;
		
		// push and pull go through the device instead of the agent shell
		if (globalArgs.length > 4 && globalArgs[2].equals("push")) {
			try {
				device.pushFile(globalArgs[3], globalArgs[4]);
			} catch (Exception e) {
				_log.error("Failed to push file " + globalArgs[3], e);
			}
			return "";
		} else if (globalArgs.length > 4 && globalArgs[2].equals("pull")) {
			try {
				device.pullFile(globalArgs[3], globalArgs[4]);
			} catch (Exception e) {
				_log.error("Failed to pull file " + globalArgs[4], e);
			}
			return "";
		} else {
			return agentService.runAdbShell(timeoutInMs, globalArgs);
		}
	}

	@Override
	public String execute(String... args) {
		// 10 * 1000 gives a default timeout of 10000 ms.
		return executeWithTimeout(10 * 1000, args);
	}

	@Override
	public String executeWithTimeout(long timeoutInMs, String... args) {
		return executeWithTimeoutAndListener(timeoutInMs, NullProgressListener.getInstance(), args);
	}

}
