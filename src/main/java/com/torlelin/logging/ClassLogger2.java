package com.torlelin.logging;

/**
 * A logger that represents all actions that share the same owner, a class or package usually
 */
class ClassLogger2 extends ThresholdLogger {

	private LevelRules classRules = new LevelRules(this), packageRules = new LevelRules(this);
	private LambdaLogger logger2;

	protected ClassLogger2(Class<?> ownerClass) {
		logger2 = AbstractLambdaLogger.getLogger(ownerClass);
		addClassTree(ownerClass, true, true);
		packageRules.add(ownerClass.getPackage().getName());
	}

	@Override
	public ThresholdLogger getLogger(String name) {
		return new NamedLogger2(this, name);
	}

	@Override
	public ThresholdLogger getLogger(Object holder) {
		return new NamedLogger2(this, holder);
	}

	/**
	 * Members are followed downward and owners upward. Member subtrees do not climb back up, and
	 * containsFirst stops cycles and repeats. Object is left out.
	 */
	private void addClassTree(Class<?> clazz, boolean addMembers, boolean addOwners) {
		if (clazz == null || clazz.equals(Object.class)) {
			return;
		}
		if (classRules.containsFirst(clazz.getSimpleName())) {
			return;
		}
		classRules.add(clazz.getSimpleName());
		if (addMembers) {
			addClasses(clazz.getClasses());
			addClasses(clazz.getDeclaredClasses());
		}
		if (addOwners) {
			addClassTree(clazz.getDeclaringClass(), false, true);
			addClassTree(clazz.getEnclosingClass(), false, true);
			addClassTree(clazz.getSuperclass(), false, true);
		}
	}

	private void addClasses(Class<?>[] classes) {
		if (classes == null) {
			return;
		}
		for (Class<?> c : classes) {
			addClassTree(c, true, false);
		}
	}

	@Override
	protected boolean evaluateLevel(int level) {
		return stateAt(level) == LoggingState2.LOGGING_ENABLED;
	}

	/**
	 * A forbid at class level beats anything at package level. Enabled from either one wins over
	 * "don't know".
	 */
	protected LoggingState2 stateAt(int level) {
		LoggingState2 classState = ThresholdLogger.decideLogging(enabledTypes.get(), forbiddenTypes.get(), classRules.get(level));
		if (classState == LoggingState2.LOGGING_FORBIDDEN) {
			return LoggingState2.LOGGING_FORBIDDEN;
		}
		LoggingState2 packageState = ThresholdLogger.decideLogging(enabledPackages.get(), forbiddenPackages.get(), packageRules.get(level));
		if (packageState == LoggingState2.LOGGING_FORBIDDEN) {
			return LoggingState2.LOGGING_FORBIDDEN;
		}
		return classState == LoggingState2.LOGGING_ENABLED || packageState == LoggingState2.LOGGING_ENABLED ? LoggingState2.LOGGING_ENABLED : LoggingState2.LOGGING_DONT_KNOW;
	}

	@Override
	protected LambdaLogger delegate() {
		return logger2;
	}
}
