/*
 * Types a value into an element, or sets the value of an iOS picker wheel instead. The picker path
 * passes the parent locator and a wheel index parsed from the xpath to setPickerValues. After
 * either path, a non-native source has its keyboard closed.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.common.collect.ImmutableBiMap;

public class SendKeysCommand extends AbstractCommand {
    @Override
    protected void doExecute() {
        CacheEntry cacheEntry = findElement(getFirstParam("id"));
        String value = getString("value");
        String sourceId = cacheEntry.getSource().getSeetestName();

        if (isPickerWheel()) {
            controller.setPickerValues(
                    sourceId,
                    cacheEntry.getXpathLocator() + "/..",
                    0,
                    parsePickerIndex(cacheEntry.getXpath()),
                    value
            );
        } else {
            controller.elementSendText(sourceId, cacheEntry.getXpathLocator(), 0, value);
        }

        if (!cacheEntry.getSource().isNative()) {
            // Reporting is switched off only for the keyboard close and switched back on right
            // after it.
            controller.setShowReport(false);
            controller.closeKeyboard();
            controller.setShowReport(true);
        }
    }

    // Zero-based index taken from the last [n] predicate of the xpath
    private static int parsePickerIndex(String xpath) {
        String[] split = xpath.split("\\[");
        String idxStr = split[split.length - 1];

        // For an xpath ending in "PickerWheel[2]", the last piece is "2]". Dropping its final
        // character leaves 2, and 2 - 1 gives index 1. An xpath without a trailing predicate makes
        // valueOf throw.
        return Integer.valueOf(idxStr.substring(0, idxStr.length() - 1)) - 1;
    }

    /**
     * True only for iOS device types in a native context without UI Automation, and only when the
     * tag name is XCUIElementTypePickerWheel. The tag is checked last, by a nested command.
     */
    private boolean isPickerWheel() {
        if (deviceType != DeviceType.IOS && deviceType != DeviceType.IOS_APP) return false;

        if (!session.getContext().isNative()) return false;

        if (CapabilityReader.isUiAutomation(session.getAttributes())) return false;

        return "XCUIElementTypePickerWheel".equals(
                contextType.createCommand(DriverCommand.ELEMENT_GET_TAG_NAME,
                        ImmutableBiMap.of("id", getFirstParam("id")))
                        .execute()
                        .value
                        .toString()
        );
    }
}
