package com.torlelin.logging;

/**
 * Adds name rules on top of its parent class logger. Calling getLogger on it adds another name and
 * returns the same instance.
 */
class NamedLogger2 extends ThresholdLogger {

	private ClassLogger2 parent;
	private LevelRules rules;

	protected NamedLogger2(ClassLogger2 parent, Object holder) {
		this(parent, holder.toString());
	}

	protected NamedLogger2(ClassLogger2 parent, String name) {
		this.parent = parent;
		rules = new LevelRules(this);
		getLogger(name);
	}

	@Override
	public ThresholdLogger getLogger(String name) {
		rules.add(name);
		return this;
	}

	@Override
	public ThresholdLogger getLogger(Object holder) {
		return getLogger(holder.toString());
	}

	@Override
	protected boolean evaluateLevel(int level) {
		LoggingState2 state;
		if ((state = parent.stateAt(level)) == LoggingState2.LOGGING_FORBIDDEN) {
			return false;
		}
		LoggingState2 nameState;
		if ((nameState = decideLogging(enabledNames.get(), forbiddenNames.get(), rules.get(level))) == LoggingState2.LOGGING_FORBIDDEN) {
			return false;
		}
		// A forbid from the parent or from the names wins; otherwise enabling from either side
		// turns logging on. "Don't know" on both sides means off.
		return state == LoggingState2.LOGGING_ENABLED || nameState == LoggingState2.LOGGING_ENABLED;
	}

	@Override
	protected LambdaLogger delegate() {
		return parent.delegate();
	}
}
