package com.torlelin.image.agent;

/**
 * A command parameter that the user gave in a wrong form.
 */
public class UserInputException extends InternalException
{
    private static final long serialVersionUID = 1L;

    public UserInputException(String message)
    {
        super(null, message, InternalException.USER_INPUT_ERROR);
    }
}
