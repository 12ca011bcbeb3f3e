/*
 * Immutable record of one app state change on one device. The constructor rejects a null or blank
 * bundleId or deviceId with an InternalException before assigning any field. state and processId
 * are not checked and may be null.
 */
package com.torlelin.device.events;

import com.torlelin.image.agent.InternalException;

public class AppEvent {

    public final String   bundleId;
    public final String   deviceId;
    public final AppState state;
    public final Integer  processId;

    public AppEvent(String aBundleId, String aDeviceId, AppState aState, Integer aProcessId) {
        validate(aBundleId, "bundleId");
        validate(aDeviceId, "deviceId");

        bundleId = aBundleId;
        deviceId = aDeviceId;
        state = aState;
        processId = aProcessId;
    }

    private void validate(final String aFieldValue, final String aFieldName) {
        if (aFieldValue == null) {
            throw new InternalException(null, aFieldName + " is null", InternalException.INTERNAL_ERROR);
        }

        if (aFieldValue.trim().isEmpty()) {
            throw new InternalException(null, aFieldName + " is empty", InternalException.INTERNAL_ERROR);
        }
    }
}
