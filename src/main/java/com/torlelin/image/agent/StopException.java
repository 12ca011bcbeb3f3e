package com.torlelin.image.agent;

/**
 * Ends the running command because the user asked the controller to stop.
 */
public class StopException extends InternalException
{
    private static final long serialVersionUID = 1L;

    public StopException()
    {
        super(null, "Stopped by user", InternalException.STOP_BY_USER);
    }
}
