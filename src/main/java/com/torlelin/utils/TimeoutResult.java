package com.torlelin.utils;

/**
 * The overall timeout elapsed; result holds the output read so far.
 */
public class TimeoutResult extends ProcessResult {
    public TimeoutResult(SnapshotBuffer partialOutput) {
        super(partialOutput);
    }

    @Override
    public ResultType getType() {
        return ResultType.TIMEOUT;
    }
}
