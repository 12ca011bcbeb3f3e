package com.torlelin.logging;

/**
 * A logger that represents all actions that share the same owner, a class or package usually
 */
class ThresholdClassLogger extends ThresholdLogger {

	private LevelRules classRules = new LevelRules(this), packageRules = new LevelRules(this);
	private LambdaLogger delegateLogger;

	protected ThresholdClassLogger(Class<?> ownerClass) {
		delegateLogger = AbstractLambdaLogger.getLogger(ownerClass);
		addClassTree(ownerClass, true, true);
		packageRules.add(ownerClass.getPackage().getName());
	}

	@Override
	public ThresholdLogger getLogger(String name) {
		return new ThresholdNamedLogger(this, name);
	}

	@Override
	public ThresholdLogger getLogger(Object holder) {
		return new ThresholdNamedLogger(this, holder);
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
		return stateAt(level) == LoggingState.LOGGING_ENABLED;
	}

	/**
	 * A forbid at class level beats anything at package level. Enabled from either one wins over
	 * "don't know".
	 */
	protected LoggingState stateAt(int level) {
		LoggingState classState = ThresholdLogger.decideLogging(enabledTypes.get(), forbiddenTypes.get(), classRules.get(level));
		if (classState == LoggingState.LOGGING_FORBIDDEN) {
			return LoggingState.LOGGING_FORBIDDEN;
		}
		LoggingState packageState = ThresholdLogger.decideLogging(enabledPackages.get(), forbiddenPackages.get(), packageRules.get(level));
		if (packageState == LoggingState.LOGGING_FORBIDDEN) {
			return LoggingState.LOGGING_FORBIDDEN;
		}
		return classState == LoggingState.LOGGING_ENABLED || packageState == LoggingState.LOGGING_ENABLED ? LoggingState.LOGGING_ENABLED : LoggingState.LOGGING_DONT_KNOW;
	}

	@Override
	protected LambdaLogger delegate() {
		return delegateLogger;
	}
}
