package com.torlelin.utils;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Tests the session buffer under its write lock and returns a snapshot only on a match. The buffer
 * is consumed in both cases.
 */
class ConditionalSupplier implements Supplier {
    final Predicate predicate;
    final ProcessSession session;

    ConditionalSupplier(ProcessSession session, Predicate predicate) {
        this.session = session;
        this.predicate = predicate;
    }

    public SnapshotBuffer getIfMatching() {
        try {
            session.buffer.writeLock();
            boolean match = predicate.test(session.buffer);
            // Taken while the write lock is held so no bytes arrive between the test and the
            // snapshot.
            SnapshotBuffer snapshot = session.buffer.consumeSnapshot();
            return match ?
                    snapshot :
                    null;
        } finally {
            session.buffer.writeUnlock();
        }
    }

    @Override
    public Object get() {
        return getIfMatching();
    }
}
