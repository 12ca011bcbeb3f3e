package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CachedPattern;
import com.torlelin.utils.CommandRunner;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Lists and inspects launchd services inside a simulator through simctl spawn and ps.
 */
public class SimulatorServiceManager implements ServiceProcessProvider {
	
	public static final String INCLUDE_DEAD_SERVICES_KEY = "INCLUDE_DEAD_SERVICES";
	
	/**
	 * Services that have not started are skipped unless properties maps INCLUDE_DEAD_SERVICES_KEY
	 * to Boolean true; a string "true" does not count.
	 */
	@Override
	public List<ServiceProcess> listServices(Simulator device, Map properties) {
		// grab pairs of (pid or '-', service name) representing entries from the launch registry
		final String services
			= CommandRunner.runMacCommand("xcrun simctl spawn " + device.getSerialNumber() + " launchctl list");
		
		final List<ServiceProcess> retval
			= new LinkedList<ServiceProcess>();
		
		// Each entry must be wrapped by newlines; the trailing newline is not consumed, so it can
		// start the next entry. The final unterminated line is not matched.
		Matcher matcher = CachedPattern.of("\n([0-9]+|-)\\s+([0-9]+)\\s+(\\S+)(?=\n)").matcher(services);
		
		// enumerate pairs
		while (matcher.find()) {
			final String pidOrDash = matcher.group(1);
			@SuppressWarnings("unused") final String errno = matcher.group(2);
			final String serviceName = matcher.group(3);
			
			// pid = -1 means not started
			int pid = -1;
			
			// A dash in the pid column means the service has no running process.
			if (pidOrDash.equals("-")) {
				if ((properties.get(INCLUDE_DEAD_SERVICES_KEY) == null) || !properties.get(INCLUDE_DEAD_SERVICES_KEY).equals(true)) {
					continue;
				}
			}
			else {
				pid = Integer.parseInt(pidOrDash);
			}
			
			retval.add(new ServiceProcess(pid, serviceName));
		}
		
		return retval;
	}

	/**
	 * Parses environment pairs from ps output; values cannot contain '=' and must be followed by
	 * whitespace.
	 */
	@Override
	public Map<String, String> getServiceAttributes(ServiceProcess service)
	{
		// Services that have not started carry pid -1 and have no process to query.
		if (service.pid < 0) {
			throw new InternalException(null, "Illegal pid: " + service.pid, InternalException.USER_INPUT_ERROR);
		}

		// grab the "command" attribute together with the process environment
		final String psEwwResponse
			= CommandRunner.runMacCommand("ps eww -o command " + service.pid);
			
		// Only the header line means ps found no process with that pid.
		if (psEwwResponse.trim().equals("COMMAND")) {
			throw new InternalException(null, "Process with pid: " + service.pid + " doesn't seem to be running locally.", InternalException.USER_INPUT_ERROR);
		}
		
		final Map<String, String> retval
			= new HashMap<String, String>();

		// collect KEY=value pairs
		Matcher matcher = CachedPattern.of("([^\\s=]+)=([^=]*)\\s").matcher(psEwwResponse);

		// enumerate metadata
		while (matcher.find()) {
			retval.put(matcher.group(1), matcher.group(2));
		}

		return retval;
	}

}
