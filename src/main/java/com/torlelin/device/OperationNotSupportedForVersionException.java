/*
 * InternalException with only a message, passing null as its first argument and OPERATION_FAILURE
 * as its code.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class OperationNotSupportedForVersionException extends InternalException {
    public OperationNotSupportedForVersionException(String message) {
        super(null, message, InternalException.OPERATION_FAILURE);
    }
}
