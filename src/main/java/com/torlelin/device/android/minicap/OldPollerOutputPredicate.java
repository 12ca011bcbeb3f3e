/*
 * Session predicate for the old poller's displaysize.sh process. It parses each non-empty buffer
 * without error logs, and once a non-empty size appears it stores that size in the shared
 * reference and accepts.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.BoundedByteBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

class OldPollerOutputPredicate implements Predicate<BoundedByteBuffer> {
    final AtomicReference<String> reference;
    final MinicapOrientationPollerOld owner;
    OldPollerOutputPredicate(final MinicapOrientationPollerOld owner, final AtomicReference<String> reference) {
        this.owner = owner;
        this.reference = reference;
    }
    public boolean parseOutput(final BoundedByteBuffer buffer) {
        // Empty buffers keep the session waiting rather than ending it.
        if (buffer.isEmpty()) {
            return false;
        }
        final String text = buffer.toString();
        final String screenSize = owner.parseScreenSize(text, false);
        return owner.runIf(!StringUtils.isEmpty(screenSize), () -> reference.set(screenSize));
    }

    @Override
    public boolean test(final BoundedByteBuffer t) {
        return parseOutput(t);
    }
}
