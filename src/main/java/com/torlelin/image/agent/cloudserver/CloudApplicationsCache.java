/*
 * Keeps the application manager's version lists in step with the applications reported by the
 * connected cloud server. syncApplications fetches the cloud list and converts each entry to an
 * AppItem. It then groups the items by name, sorts each group newest first, and hands the map to
 * ApplicationManager only when it differs from the map that manager already holds. When the server
 * is not connected, the cloud side is an empty map.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.app.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CloudApplicationsCache {
	private static final Logger log = Logger.getLogger(CloudApplicationsCache.class);
	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully built
	 * instance to other threads.
	 */
	private static volatile CloudApplicationsCache instance = null;

	private CloudApplicationsCache() {
	
	}

	public static CloudApplicationsCache getInstance() {
		if (instance == null) {
			synchronized (CloudApplicationsCache.class) {
				if (instance == null) {
					instance = new CloudApplicationsCache();
				}
			}
		}
		return instance;
	}

	/**
	 * Same as syncApplications, but any exception that escapes is logged instead of propagated.
	 */
	public void reloadApplications() {
		try {
			syncApplications();
		} catch (Exception e) {
			log.error("Cannot reload cloud applications", e);
		}

	}

	public void syncApplications() {
		Map<String, List<AppItem>> studioApps, cloudApps;
		try {
			studioApps = ApplicationManager.getInstance().getApplicationVersions();
			cloudApps = collectApplicationsByName();
			// List equality is ordered, so the same versions in a different order count as a
			// difference and trigger a refresh.
			if (!studioApps.equals(cloudApps)) {
				ApplicationManager.getInstance().refreshApplications(cloudApps);
			}
		} catch (Exception e) {
		}
	}

	private Map<String, List<AppItem>> collectApplicationsByName() {
		Map<String, List<AppItem>> items;
		Comparator<AppItem> comparator = AppUtils.NEWEST_FIRST;

		try {
			Set<AppItem> applications = getApplications();
			// Collect items by name
			items = applications.stream()
					.collect(Collectors.groupingBy(AppItem::getName));
			// Sort versions
			items.values().forEach(list -> Collections.sort(list, comparator));
		} catch (Exception e) {
			// A failure while fetching or grouping yields an empty map, which then replaces the
			// manager's lists whenever they are non-empty.
			items = new HashMap<>();
		}

		return items;
	}

	private Set<AppItem> getApplications() {
		return toApplicationSet(fetchCloudApplications());
	}

	private List<CloudServerApplicationInfo> fetchCloudApplications() {
		// Returns an empty list rather than null when disconnected, so the stream steps that
		// follow always have input.
		return CloudServerController.CONTROLLER.isConnectedToCloudServer() ? CloudServerController.CONTROLLER.getAllCloudApplications() : new ArrayList<>();
	}

	private Set<AppItem> toApplicationSet(List<CloudServerApplicationInfo> server) {
		// Entries that fromCloudInfo maps to null are dropped, and the set merges AppItems that
		// are equal under AppItem's equals.
		return server.stream().map(AppUtils::fromCloudInfo)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

}
