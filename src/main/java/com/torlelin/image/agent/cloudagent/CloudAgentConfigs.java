/*
 * Keeps cloud agent addresses in the studio property cloudagent.list as one comma-joined string,
 * loading it on construction and writing it back after each change.
 */
package com.torlelin.image.agent.cloudagent;

import com.torlelin.imagestudio.model.StudioConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CloudAgentConfigs {

	Logger _log = org.apache.log4j.Logger.getLogger(CloudAgentConfigs.class);
	
	/**
	 * Sorted concurrent set, so duplicates collapse and the stored string comes out in natural
	 * string order.
	 */
	private Set<String> configs = new ConcurrentSkipListSet<String>();
	
	public CloudAgentConfigs() {
		init();
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		String l = StudioConfiguration.getInstance2().getProperty("cloudagent.list");
		if( l != null ) {
			String[] parts = l.split(",");
			for (String p : parts) {
				if( p != null && !p.trim().isEmpty() ) {
					// Keeps entries with a colon after the first character, e.g. host:8080 but not
					// :8080; loaded entries are neither trimmed nor lowercased.
					if(p.indexOf(':') > 0 ) {
						configs.add(p);
						_log.info("Loaded cloudagent configuration: " + p);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void store() {
		String l = StringUtils.join(configs.toArray(), ',');
		StudioConfiguration.getInstance2().setProperty("cloudagent.list", l);
	}
	
	@SuppressWarnings("deprecation")
	public void addConfiguration(String ip) {
		// Lowercases before checking and adding, so Host:1 and host:1 become one entry.
		if( ip != null && !configs.contains(ip.toLowerCase()) ) {
			configs.add(ip.toLowerCase());			
			_log.info("Added cloudagent configuration: " + ip);
			store();
		}
	}

	@SuppressWarnings("deprecation")
	public void removeConfiguration(String ip) {
		if( ip != null && configs.contains(ip.toLowerCase()) ) {
			configs.remove(ip.toLowerCase());
			_log.info("Remove cloudagent configuration: " + ip);
		}
		store();
	}
	
	public Collection<String> getConfigurations() {
		return Collections.unmodifiableSet(this.configs);
	}
}
