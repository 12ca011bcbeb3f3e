/*
 * Adds tag names to a ClassLogger's decision. The parent's class and package state is checked
 * first, then this logger's own tag rule set against STLogger's enabled and forbidden tags.
 * Forbidden on either side disables, enabled on either side enables, and anything else is
 * disabled; output goes to the parent's log4j logger.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

class NamedLogger extends STLogger {
	private ClassLogger parent;
	private LevelRuleSet names;
	
	protected NamedLogger(final ClassLogger parent, final Object name) {
		this(parent, name.toString());
	}

	protected NamedLogger(final ClassLogger parent, final String name) {
		this.parent
			= parent;
		this.names
			= new LevelRuleSet(this);
		
		// Registers the first name through the same path that later scoped() calls use.
		this.scoped(name);
	}

	@Override
	public STLogger scoped(final String name) {
		// Unlike ClassLogger.scoped, this adds the name to this same logger and returns it, so
		// chained scoped calls accumulate tags on one object.
		names.add(name);
		return this;
	}

	@Override
	public STLogger scoped(final Object name) {
		return this.scoped(name.toString());
	}

	@Override
	protected boolean isEnabled(int level) {
		// firstly check class
		LoggingState parentState = parent.levelFor(level);
		if (parentState == LoggingState.LOGGING_FORBIDDEN) {
			return false;
		}
		
		// secondly check tags
		LoggingState tagState = decide(enabledTags, forbiddenTags, names.get(level));

		// force state and return immediately
		if (tagState == LoggingState.LOGGING_FORBIDDEN) {
			return false;
		}
		
		// otherwise, start checking for either enabled
		if ((parentState == LoggingState.LOGGING_ENABLED) || (tagState == LoggingState.LOGGING_ENABLED)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	protected Logger getLogger() {
		return parent.getLogger();
	}
}
