/*
 * Accepts a process's buffered output once its text contains a SERVER_STARTED match; an empty
 * buffer is never accepted.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.BoundedByteBuffer;

import java.util.function.Predicate;

class ServerStartedPredicate implements Predicate<BoundedByteBuffer> {

    final DeviceIds owner;

    ServerStartedPredicate(DeviceIds deviceIds) {
        owner = deviceIds;
    }

    @Override
    public boolean test(BoundedByteBuffer buffer) {
        if (buffer.isEmpty()) {
            return false;
        }
        // find() matches anywhere in the text, so other output before the start message does not
        // prevent acceptance.
        return MinicapPattern.SERVER_STARTED.getPattern().matcher(buffer.toString()).find();
    }

}
