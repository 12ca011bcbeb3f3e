/*
 * Exception raised with the OPERATION_FAILURE code that also carries the operation's result object
 * for the catcher.
 */
package com.torlelin.image.agent;

public class OperationSucceedWithInfoException extends InternalException
{
    private static final long serialVersionUID = -2992443020691496227L;
    public final Object operationResult;
    
    public OperationSucceedWithInfoException(String message, Object operationResult)
    {
        super(null, message, InternalException.OPERATION_FAILURE);
        this.operationResult = operationResult;
    }
}
