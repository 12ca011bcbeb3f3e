package com.torlelin.utils;

import java.io.File;

/**
 * Output ended; result is a snapshot, or the output file when one was used.
 */
public class EndOfOutputResult extends ProcessResult {
    public EndOfOutputResult(SnapshotBuffer result) {
        super(result);
    }

    public EndOfOutputResult(File file) {
        super(file);
    }

    @Override
    public ResultType getType() {
        return ResultType.END_OF_OUTPUT;
    }
}
