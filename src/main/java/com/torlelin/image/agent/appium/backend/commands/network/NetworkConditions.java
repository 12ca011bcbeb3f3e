/*
 * Validates a network virtualization profile name and duration, then looks the name up in the
 * controller's profile list and applies the matching profile. The lookup trims the input and
 * ignores case, and the name sent to the controller is the list's own spelling. Setting a default
 * profile is the same call with a zero duration. Clearing sends an empty name with zero duration.
 */
package com.torlelin.image.agent.appium.backend.commands.network;

import com.torlelin.image.ControllerInterface;

import java.util.Arrays;
import java.util.Optional;

public class NetworkConditions {
	private static void validateProfile(String profileName) {
		if (profileName == null || profileName.trim().isEmpty()) {
			throw new RuntimeException(String.format("Failed to set network virtualization profile = '%s'. Empty profile is invalid", profileName));
		}
	}

	private static void validateDuration(int ms) {
		if (ms < 0) {
			throw new RuntimeException("Invalid duration. Duration must be greater than zero");
		}
	}

	private static String findProfile(ControllerInterface controller, String profileName) {
		// The list comes from the textArray entry of the controller's profile map, so an input of
		// ' 3g ' matches a listed '3G', and '3G' is what gets applied.
		String[] profiles = (String[]) controller.getNVProfiles().get("textArray");
		String trimmed = profileName.trim();
		Optional<String> profile = Arrays.stream(profiles).filter(p -> p.equalsIgnoreCase(trimmed)).findFirst();
		if (!profile.isPresent()) {
			throw new RuntimeException(String.format("Failed to set network virtualization profile = %s. Profile does not exist", profileName));
		}
		return profile.get();
	}

	public static void setDefaultProfile(ControllerInterface controller, String profileName) {
		setProfile(controller, profileName, 0);
	}

	public static void setProfile(ControllerInterface controller, String profileName, int ms) {
		validateProfile(profileName);
		validateDuration(ms);

		String foundProfile = findProfile(controller, profileName);

		controller.setNetworkConditions(foundProfile, ms);
	}

	public static void clearProfile(ControllerInterface controller) {
		controller.setNetworkConditions("", 0);
	}
}
