/*
 * Singleton for error reporting: logException writes a throwable to the log at error level,
 * getStackTrace renders a stack trace as text, and logEvent does nothing.
 */
package com.torlelin.imagestudio;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.torlelin.logging.Log4jConfig;

import org.apache.log4j.Logger;

public class ErrorReporter
{
    private static ErrorReporter instance = new ErrorReporter();
    private Logger _log = Log4jConfig.getLogger(ErrorReporter.class);

    private ErrorReporter()
    {
    }

    public static ErrorReporter getInstance()
    {
        return instance;
    }

    public void logEvent(String s, String sn)
    {
    }

    public static String getStackTrace(Throwable throwable)
    {
        StringWriter writer = new StringWriter();
        // The PrintWriter writes into the StringWriter, so toString returns the whole trace
        // exactly as printed.
        PrintWriter printWriter = new PrintWriter(writer, true);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        writer.flush();
        return writer.toString();
    }

    public void logException(Throwable e)
    {
        _log.error("Got an exception.",e);
    }
}
