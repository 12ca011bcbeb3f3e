/*
 * Extends the base logger with per-level overloads. The Lazy variants take a Supplier so message
 * text need only be built when required, and the varargs variants take parts that implementations
 * join into one message; each comes with and without a Throwable. The Throwable comes last in the
 * Supplier overloads but first in the varargs ones, because a varargs parameter must be last.
 */
package com.torlelin.logging;

import java.util.function.Supplier;

public interface LambdaLogger extends BaseLogger {

    void traceLazy(Supplier<?> message);
    void traceLazy(Supplier<?> message, Throwable t);

    void trace(Object... messages);
    void trace(Throwable t, Object... messages);
    
    void debugLazy(Supplier<?> message);
    void debugLazy(Supplier<?> message, Throwable t);

    void debug(Object... messages);
    void debug(Throwable t, Object... messages);

    void info(Supplier<?> message);
    void infoLazy(Supplier<?> message, Throwable t);

    void info(Object... messages);
    void info(Throwable t, Object... messages);

    void warnLazy(Supplier<?> message);
    void warnLazy(Supplier<?> message, Throwable t);
    
    void warn(Object... messages);
    void warn(Throwable t, Object... messages);

    void errorLazy(Supplier<?> message);
    void errorLazy(Supplier<?> message, Throwable t);

    void error(Object... messages);
    void error(Throwable t, Object... messages);

    void fatalLazy(Supplier<?> message);
    void fatalLazy(Supplier<?> message, Throwable t);
    
    void fatal(Object... messages);
    void fatal(Throwable t, Object... messages);

}
