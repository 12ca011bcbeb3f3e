package com.torlelin.image.agent.commands.multitouch;

import com.torlelin.image.agent.InternalException;

/**
 * A gesture command was given while no gesture was being built.
 */
public class GestureNotStartedException extends InternalException {
    private static final long serialVersionUID = 1L;

    public GestureNotStartedException() {
        super(null, "Gesture was not started", InternalException.USER_INPUT_ERROR);
    }
}
