/*
 * Reads agent settings from a properties file into AgentConfig entries and pushes them into the
 * studio configuration overrides. load needs agents.count and, for each agent n counted from 1,
 * agent.n.port and agent.n.license, throwing a RuntimeException for any that is missing. apply
 * then writes the entries in list order.
 */
package com.torlelin.imagestudio;

import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class AgentsConfig {

	public ArrayList<AgentConfig> agents = new ArrayList<AgentConfig>();

	@SuppressWarnings("UnusedDeclaration")
	public static void setProperty(String name, String value)
	{
		StudioConfiguration.getInstance().putOverride(name, value);
	}

	public static AgentsConfig load(String fileName) throws IOException {
		Properties properties = new Properties();
		FileReader reader = new FileReader(fileName);
		properties.load(reader);
		reader.close();
		if (!properties.containsKey("agents.count")) {
			throw new RuntimeException("no agents.count property was found");
		}

		// A non-numeric count throws NumberFormatException; a count of zero or less yields an
		// empty agent list.
		int count = Integer.valueOf(properties.getProperty("agents.count"));

		AgentsConfig config = new AgentsConfig();
		for (int i = 0; i < count; i++) {
			AgentConfig ai = new AgentConfig();
			String value = properties.getProperty("agent." + (i + 1) + ".port");
			if (value == null) {
				throw new RuntimeException("agent." + (i + 1) + ".port" + " is not set");
			}
			ai.port = Integer.parseInt(value);
			value = properties.getProperty("agent." + (i + 1) + ".license");
			if (value == null) {
				throw new RuntimeException("agent." + (i + 1) + ".license" + " is not set");
			}
			ai.license = value;
			// Property numbering starts at 1, while the stored index starts at 0 as
			// AgentConfig.apply expects.
			ai.index = i;
			config.agents.add(ai);
		}

        // Runs only after every agent has parsed, so a failing file leaves the project model's
        // port settings in place.
        ProjectModel.getInstance().removeAgentPortSettings();
		return config;
	}

    public void apply() {
		for (AgentConfig agentInfo : agents) {
			agentInfo.apply();
		}
	}

}
