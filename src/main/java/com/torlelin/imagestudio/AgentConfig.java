/*
 * Writes one agent's port and license into the studio configuration overrides, deriving each key
 * name from the agent's zero-based index.
 */
package com.torlelin.imagestudio;

import com.torlelin.imagestudio.model.StudioConfiguration;

public class AgentConfig
{

    public int index = -1;
	public int port = -1;
	public String license = null;

	public void apply() {
        // Index 0 writes agent.port, agent.1.port and floating.defaults; index 2 writes
        // agent.3.port and floating.defaults.2, because the port key counts from 1 and the license
        // key uses the raw index.
        String suffix = "." + (index + 1) + ".";
        if (index == 0) {
            suffix = ".";
        }

        StudioConfiguration.getInstance().putOverride("agent" + suffix + "port", String.valueOf(port));
        suffix = "." + index;
        if (index == 0) {
            suffix = "";
        }

        StudioConfiguration.getInstance().putOverride("floating.defaults" + suffix, license);
        if (index == 0) {
            StudioConfiguration.getInstance().putOverride("agent.1.port", String.valueOf(port));
        }
    }

}
