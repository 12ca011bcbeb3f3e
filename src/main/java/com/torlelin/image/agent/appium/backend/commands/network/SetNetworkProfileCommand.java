/*
 * Command that applies a network virtualization profile given by its profileName and ms
 * parameters. doExecute reads both, and applyProfile rejects a blank name or a negative duration.
 * It then looks the name up in the controller's profile list, ignoring case, and applies the
 * list's spelling. Once the conditions are set, the command's session is closed.
 */
package com.torlelin.image.agent.appium.backend.commands.network;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

import java.util.Arrays;
import java.util.Optional;

public class SetNetworkProfileCommand extends AbstractCommand {
    public void validateProfile(String profileName) {
        if (profileName == null || profileName.trim().isEmpty()) {
            throw new RuntimeException(String.format("Failed to set network virtualization profile = '%s'. Empty profile is invalid", profileName));
        }
    }

    private void validateDuration(int ms) {
        if (ms < 0) {
            throw new RuntimeException("Invalid duration. Duration must be greater than zero");
        }
    }

    public String findProfile(String profileName) {
        // Trimming before the comparison lets padded input match, while the error message still
        // shows the name as it was given.
        String[] profiles = (String[]) controller.getNVProfiles().get("textArray");
        String trimmed = profileName.trim();
        Optional<String> profile = Arrays.stream(profiles).filter(p -> p.equalsIgnoreCase(trimmed)).findFirst();
        if (!profile.isPresent()) {
            throw new RuntimeException(String.format("Failed to set network virtualization profile = %s. Profile does not exist", profileName));
        }
        return profile.get();
    }

    private void applyConditions(String profile, int ms) {
        controller.setNetworkConditions(profile, ms);
        // Closing the session follows every successful apply, the same step session creation takes
        // after applying its default profile.
        session.close();
    }

    public void applyProfile(String profileName, int ms) {
        validateProfile(profileName);
        validateDuration(ms);

        String foundProfile = findProfile(profileName);

        applyConditions(foundProfile, ms);
    }

    @Override
    protected void doExecute() {
        String profileName = getFirstParam("profileName");
        int ms = getInt("ms");

        applyProfile(profileName, ms);
    }
}
