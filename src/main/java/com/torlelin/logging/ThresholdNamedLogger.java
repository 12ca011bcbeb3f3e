package com.torlelin.logging;

/**
 * Adds name rules on top of its parent class logger. Calling getLogger on it adds another name and
 * returns the same instance.
 */
class ThresholdNamedLogger extends ThresholdLogger {

	private ThresholdClassLogger parent;
	private LevelRules rules;

	protected ThresholdNamedLogger(ThresholdClassLogger parent, Object holder) {
		this(parent, holder.toString());
	}

	protected ThresholdNamedLogger(ThresholdClassLogger parent, String name) {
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
		LoggingState state;
		if ((state = parent.stateAt(level)) == LoggingState.LOGGING_FORBIDDEN) {
			return false;
		}
		LoggingState nameState;
		if ((nameState = decideLogging(enabledNames.get(), forbiddenNames.get(), rules.get(level))) == LoggingState.LOGGING_FORBIDDEN) {
			return false;
		}
		// A forbid from the parent or from the names wins; otherwise enabling from either side
		// turns logging on. "Don't know" on both sides means off.
		return state == LoggingState.LOGGING_ENABLED || nameState == LoggingState.LOGGING_ENABLED;
	}

	@Override
	protected LambdaLogger delegate() {
		return parent.delegate();
	}
}
