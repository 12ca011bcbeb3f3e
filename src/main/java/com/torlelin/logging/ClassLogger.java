/*
 * Decides, per log level, whether a class's log calls are enabled by matching its simple names and
 * its package name against the enabled and forbidden rules inherited from STLogger. The
 * constructor registers the class together with its nested, enclosing and superclasses by simple
 * name, plus the package name. levelFor lets a forbidden class or package win, and scoped()
 * creates NamedLogger children that start from this decision.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

class ClassLogger extends STLogger {
	/**
	 * Both sets keep one entry per name for every level, built by LevelRuleSet.add.
	 */
	private LevelRuleSet classNames = new LevelRuleSet(this), packageNames = new LevelRuleSet(this); 
	private Logger underlying;
	
	protected ClassLogger(Class<?> clazz) {
		underlying = Logger.getLogger(clazz);
		registerClass(clazz, true, true);
		packageNames.add(clazz.getPackage().getName());
	}

	@Override
	public STLogger scoped(final String name) {
		return new NamedLogger(this, name);
	}

	@Override
	public STLogger scoped(final Object name) {
		return new NamedLogger(this, name);
	}
	
	private void registerClass(Class<?> clazz, boolean registerContainedClasses, boolean registerEnclosingClasses)
	{
		// Ends the superclass walk at Object, or at null for interfaces and primitives.
		if ((clazz == null) || clazz.equals(Object.class))
			return;
		
		// already registered, no need to go further
		if (classNames.containsName(clazz.getSimpleName())) {
			return;
		}
		
		// register the class itself
		classNames.add(clazz.getSimpleName());

		// register implicitly declared classes (including subclasses)
		if (registerContainedClasses) {
			// Nested classes are walked only downward (true, false) and enclosing classes only
			// upward (false, true), so the recursion never turns back the way it came.
			registerClasses(clazz.getClasses());
			registerClasses(clazz.getDeclaredClasses());
		}
		
		// register enclosing classes
		if (registerEnclosingClasses) {
			// register declaring class, if any
			if (clazz.getDeclaringClass() != null) {
				registerClass(clazz.getDeclaringClass(), false, true);
			}

			// register enclosing class, if any
			if (clazz.getEnclosingClass() != null) {
				registerClass(clazz.getEnclosingClass(), false, true);
			}
			
			registerClass(clazz.getSuperclass(), false, true);
		}
	}
	
	private void registerClasses(Class<?>[] clazz) {
		if (clazz == null) {
			return;
		}
		
		for (Class<?> c : clazz) {
			registerClass(c, true, false);
		}
	}
	
	@Override
	protected boolean isEnabled(int level) {
		return levelFor(level) == LoggingState.LOGGING_ENABLED;
	}
	
	/**
	 * A class rule of LOGGING_ENABLED combined with a forbidden package still yields
	 * LOGGING_FORBIDDEN. LOGGING_DONT_KNOW on both sides yields LOGGING_DONT_KNOW, which isEnabled
	 * treats as disabled.
	 */
	protected LoggingState levelFor(int level) {
		// firstly check class
		LoggingState clsLevel = decide(enabledClasses, forbiddenClasses, classNames.get(level));

		// force state and return immediately
		if (clsLevel == LoggingState.LOGGING_FORBIDDEN) {
			return LoggingState.LOGGING_FORBIDDEN;
		}

		// otherwise check package
		LoggingState pkgLevel = decide(enabledPackages, forbiddenPackages, packageNames.get(level));

		// force state and return immediately
		if (pkgLevel == LoggingState.LOGGING_FORBIDDEN) {
			return LoggingState.LOGGING_FORBIDDEN;
		}
		
		// otherwise, start checking
		if ((clsLevel == LoggingState.LOGGING_ENABLED) || (pkgLevel == LoggingState.LOGGING_ENABLED)) {
			return LoggingState.LOGGING_ENABLED;
		}

		return LoggingState.LOGGING_DONT_KNOW;
	}
	
	@Override
	protected Logger getLogger() {
		return underlying;
	}
}
