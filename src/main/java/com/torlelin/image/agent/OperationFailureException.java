package com.torlelin.image.agent;

/**
 * An operation that the device was asked to do and reported it could not do.
 */
public class OperationFailureException extends InternalException
{
    private static final long serialVersionUID = 1L;

    public OperationFailureException(Throwable cause, String message)
    {
        super(cause, message, InternalException.OPERATION_FAILURE);
    }
}
