package com.torlelin.logging;

/**
 * The single-message methods of a logger, one pair per level, with level checks for the levels
 * that are usually switched off.
 */
public interface BaseLogger {

    boolean isTraceEnabled();
    void trace(Object message);
    void trace(Object message, Throwable t);

    boolean isDebugEnabled();
    void debug(Object message);
    void debug(Object message, Throwable t);

    boolean isInfoEnabled();
    void info(Object message);
    void info(Object message, Throwable t);

    void warn(Object message);
    void warn(Object message, Throwable t);

    void error(Object message);
    void error(Object message, Throwable t);

    void fatal(Object message);
    void fatal(Object message, Throwable t);
}
