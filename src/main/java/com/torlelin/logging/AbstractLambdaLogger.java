/*
 * Gives every logger a static entry point and shared level-aware helpers. getLogger asks
 * resolveFactory for one process-wide LambdaLoggerFactory. A factory set explicitly wins;
 * otherwise resolveFactory probes the system class loader for log4j and SLF4J and loads the
 * matching factory class from this package by reflection. Subclasses supply the BaseLogger
 * primitives. The trace, debug and info helpers check the level before building any text, while
 * warn, error and fatal wrap their input in LogMessages objects whose text is built only when
 * turned into a string.
 */
package com.torlelin.logging;

import com.google.common.base.Joiner;

import java.util.function.Supplier;

public abstract class AbstractLambdaLogger implements LambdaLogger {
	
	//factory methods
	
	public static AbstractLambdaLogger getLogger(Class<?> clazz) {
        return resolveFactory().getLogger(clazz);
    }

    public static AbstractLambdaLogger getLogger(String name) {
    	return resolveFactory().getLogger(name);
    }
    
    /**
     * Replaces any current factory, including a detected one, with a new instance of the given
     * class, which needs an accessible no-argument constructor. If instantiation throws, the stack
     * trace goes to standard error and the previous factory stays.
     */
    public static void setDefaultFactory(Class<? extends LambdaLoggerFactory> factory) {
        try {
            setFactory(factory.newInstance(), true);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
    
    //factories
    
    private static LambdaLoggerFactory factory = null;

    /**
     * Every write to the shared factory goes through this lock. With force false the first stored
     * factory wins and later detections are ignored. The return value is whatever is stored after
     * the call, which may be a factory another thread stored first.
     */
    private synchronized static LambdaLoggerFactory setFactory(LambdaLoggerFactory factory, boolean force) {
        if (force || AbstractLambdaLogger.factory == null) {
        	AbstractLambdaLogger.factory = factory;
        }
        return AbstractLambdaLogger.factory;
    }
    
    /**
     * Returns a factory only when two checks pass: the logger class named by the first argument is
     * visible to the system class loader (looked up without initialising it), and the class named
     * by the second, resolved inside this package, implements LambdaLoggerFactory. A missing class
     * or a failed instantiation is swallowed and yields null.
     */
    private static LambdaLoggerFactory loadFactory(String logger, String factory) {
        try {
            if (Class.forName(logger, false, ClassLoader.getSystemClassLoader()) == null) {
                return null;
            }

            Class<?> c = Class.forName(AbstractLambdaLogger.class.getPackage().getName() + '.' + factory);
            if (c != null && LambdaLoggerFactory.class.isAssignableFrom(c)) {
                return (LambdaLoggerFactory) c.newInstance();
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // do nothing
        }

        return null;
    }
    
    /**
     * Only stored factories are reused. The default SimpleLoggerFactory, chosen when neither or
     * both libraries are found, is never stored, so those cases repeat detection on every
     * getLogger call. With both libraries found, the warning is logged each time until
     * setDefaultFactory is called.
     */
    private static LambdaLoggerFactory resolveFactory() {
        if (factory != null) {
            return factory;
        }

        final String apachePackage = "org.apache.log4j.Logger";
        final String slf4jPackage = "org.slf4j.Logger";
        final LambdaLoggerFactory apacheFactory = loadFactory(apachePackage, "ApacheLog4jLambdaLoggerFactory");
        final LambdaLoggerFactory slf4jFactory = loadFactory(slf4jPackage, "Slf4jLambdaLoggerFactory");

        if (apacheFactory == null) {
            return slf4jFactory == null ? createDefaultFactory() : setFactory(slf4jFactory, false);
        } else if (slf4jFactory == null) {
            return setFactory(apacheFactory, false);
        }

        String log = AbstractLambdaLogger.class.getName();
        LambdaLoggerFactory loggerFactory = createDefaultFactory();
        loggerFactory.getLogger(log).warnLazy(() -> "Both class org.apache.log4j.Logger and class org.slf4j.Logger are loaded, thus "
        				+ log + " does not know which one should be used for logging. Please, explicitly call "
                        + log + ".setDefaultFactory(" + LambdaLoggerFactory.class.getName() + ')');

        return loggerFactory;
    }
    
    private static LambdaLoggerFactory createDefaultFactory() {
        return new SimpleLoggerFactory();
    }

    /**
     * The trace, debug and info helpers test the level first, so a disabled level never calls the
     * supplier or joins the parts. The inner call resolves to the single-argument overload
     * inherited from BaseLogger, not back into these varargs methods.
     */
    @Override
    public void traceLazy(Supplier<?> message) {
        if (isTraceEnabled()) {
            trace(message.get());
        }
    }

    @Override
    public void traceLazy(Supplier<?> message, Throwable t) {
        if (isTraceEnabled()) {
            trace(message.get(), t);
        }
    }

    @Override
    public void trace(Object... message) {
        if (isTraceEnabled()) {
            trace(joinMessages(message));
        }
    }

    @Override
    public void trace(Throwable t, Object... message) {
        if (isTraceEnabled()) {
            trace(joinMessages(message), t);
        }
    }

    @Override
    public void debugLazy(Supplier<?> message) {
        if (isDebugEnabled()) {
            debug(message.get());
        }
    }

    @Override
    public void debugLazy(Supplier<?> message, Throwable t) {
        if (isDebugEnabled()) {
            debug(message.get(), t);
        }
    }

    @Override
    public void debug(Object... message) {
        if (isDebugEnabled()) {
            debug(joinMessages(message));
        }
    }

    @Override
    public void debug(Throwable t, Object... message) {
        if (isDebugEnabled()) {
            debug(joinMessages(message), t);
        }
    }

    @Override
    public void info(Supplier<?> message) {
        if (isInfoEnabled()) {
            info(message.get());
        }
    }

    @Override
    public void infoLazy(Supplier<?> message, Throwable t) {
        if (isInfoEnabled()) {
            info(message.get(), t);
        }
    }

    @Override
    public void info(Object... message) {
        if (isInfoEnabled()) {
            info(joinMessages(message));
        }
    }

    @Override
    public void info(Throwable t, Object... message) {
        if (isInfoEnabled()) {
            info(joinMessages(message), t);
        }
    }

    /**
     * Warn, error and fatal do no level check here. They pass a message object to the BaseLogger
     * overload, and the supplier runs or the array is joined only if that implementation converts
     * it to a string.
     */
    @Override
    public void warnLazy(Supplier<?> message) {
        warn(LogMessages.lazy(message));
    }
    
    @Override
    public void warnLazy(Supplier<?> message, Throwable t) {
        warn(LogMessages.lazy(message), t);
    }
    
    @Override
    public void warn(Object... message) {
        warn(LogMessages.messageOf(message));
    }

    @Override
    public void warn(Throwable t, Object... message) {
        warn(LogMessages.messageOf(message), t);
    }

    @Override
    public void errorLazy(Supplier<?> message) {
        error(LogMessages.lazy(message));
    }

    @Override
    public void errorLazy(Supplier<?> message, Throwable t) {
        error(LogMessages.lazy(message), t);
    }

    @Override
    public void error(Object... message) {
        error(LogMessages.messageOf(message));
    }

    @Override
    public void error(Throwable t, Object... message) {
        error(LogMessages.messageOf(message), t);
    }

    @Override
    public void fatalLazy(Supplier<?> message) {
        fatal(LogMessages.lazy(message));
    }

    @Override
    public void fatalLazy(Supplier<?> message, Throwable t) {
        fatal(LogMessages.lazy(message), t);
    }

    @Override
    public void fatal(Object... message) {
        fatal(LogMessages.messageOf(message));
    }

    @Override
    public void fatal(Throwable t, Object... message) {
        fatal(LogMessages.messageOf(message), t);
    }
    
    /**
     * Concatenates with no separator and writes null elements as "null": the parts "id=", null, 7
     * give "id=null7", and an empty array gives an empty string.
     */
    private static String joinMessages(Object[] messages) {
        return Joiner.on("").useForNull("null").join(messages);
    }
    
}
