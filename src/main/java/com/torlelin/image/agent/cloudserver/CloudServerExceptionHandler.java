/*
 * Logs any throwable that escapes a thread at error level, together with the thread's name, and
 * does not rethrow it, so the thread still ends.
 */
package com.torlelin.image.agent.cloudserver;

import org.apache.log4j.Logger;

public class CloudServerExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static Logger _log = Logger.getLogger( CloudServerExceptionHandler.class );

    private String serverName;

    public CloudServerExceptionHandler( String address ) {
        this.serverName = address;
    }

    /**
     * executed when an uncaught exception occurs in a Thread
     */
    @Override
    public void uncaughtException( Thread thread, Throwable throwable ) {
        // The throwable is joined into the message through its string form, so only its class and
        // message are logged and no stack trace is printed.
        _log.error( "caught exception in Thread - " + thread.getName() + " while retrieving " +
                "info form cloud server " + throwable );
    }
}
