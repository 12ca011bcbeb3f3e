package com.torlelin.utils;

/**
 * Starting or reading failed; result holds the exception.
 */
public class ExceptionResult extends ProcessResult {
    public ExceptionResult(Exception ex) {
        super(ex);
    }

    @Override
    public ResultType getType() {
        return ResultType.EXCEPTION;
    }
}
