/*
 * Used by startPolling while the monitor script starts. Header text, or a fragment of it, is
 * ignored. The first other output is stored for header parsing, and the buffer is emptied as the
 * session is accepted.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.BoundedByteBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Accepts the first output of the orientation monitor that is not (part of) its header.
 */
class OrientationHeaderPredicate implements Predicate<BoundedByteBuffer> {
    final MinicapOrientationPollerNew owner;
    final AtomicReference<String> reference;
    OrientationHeaderPredicate(final MinicapOrientationPollerNew owner, final AtomicReference<String> reference) {
        this.owner = owner;
        this.reference = reference;
    }

    @Override
    public boolean test(final BoundedByteBuffer buffer) {
        if (null != buffer && !buffer.isEmpty()) {
            final String output = buffer.toString();
            // Returns false without discarding, so the session keeps waiting while the header is
            // still arriving.
            if (MinicapPattern.MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT.getPattern().matcher(output).find()) {
                return false;
            }
            reference.set(output);
            // The buffer is emptied so the follower predicate installed next starts with fresh
            // output.
            buffer.discardAll();
            return true;
        }
        return false;
    }
}
