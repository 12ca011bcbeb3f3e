package com.torlelin.utils;

/**
 * The result predicate matched; result holds the snapshot.
 */
public class AcceptedResult extends ProcessResult {
    public AcceptedResult(SnapshotBuffer result) {
        super(result);
    }

    @Override
    public ResultType getType() {
        return ResultType.ACCEPTED;
    }
}
