/*
 * Abstract logging front end over log4j that filters each call through enable and forbid rules for
 * classes, packages and tags. Loading the class fills the level table and starts a daemon
 * EnablementUpdater thread, which rebuilds the static rule sets and stamps lastUpdate. Each
 * instance caches which levels it allows. In checkLevel it asks the subclass's isEnabled again
 * only after lastUpdate has moved past the stamp it last saw. decide applies the rule sets to a
 * hierarchy.
 */
package com.torlelin.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class STLogger {

	protected static Set<Object> enabledClasses = new HashSet<>(), forbiddenClasses = new HashSet<>(), enabledPackages = new HashSet<>(), forbiddenPackages = new HashSet<>(),
			enabledTags = new HashSet<>(), forbiddenTags = new HashSet<>();
	/**
	 * Starts at -1, like every lastSeenUpdate. Until the updater records a change, no logger
	 * evaluates its rules and enabledLevels stays empty, so checkLevel reports every level as off.
	 */
	protected static AtomicLong lastUpdate = new AtomicLong(-1l);
	private long lastSeenUpdate = -1l;
	static SortedMap<Integer, String> levels = new TreeMap<Integer, String>();
	static Logger _log = Logger.getLogger(STLogger.class);
	private Set<Integer> enabledLevels = new TreeSet<>();

	static {
		// Integer.MIN_VALUE is named 'all', so it sorts below every log4j level, and a tail map
		// from it covers the whole table.
		levels.put(Integer.MIN_VALUE, "all");
		levels.put(Level.TRACE_INT, "trace");
		levels.put(Level.DEBUG_INT, "debug");
		levels.put(Level.INFO_INT, "info");
		levels.put(Level.WARN_INT, "warn");
		levels.put(Level.ERROR_INT, "error");
		levels.put(Level.FATAL_INT, "fatal");

		// A single updater serves every STLogger. Its daemon status lets the JVM exit while the
		// thread is still looping.
		Thread stLoggerUpdater = new EnablementUpdater("STLogger updater");
		stLoggerUpdater.setDaemon(true);
		stLoggerUpdater.setPriority(Thread.MIN_PRIORITY);
		stLoggerUpdater.start();
	}

	public static STLogger forClass(Class<?> clazz) {
		return new ClassLogger(clazz);
	}

	/**
	 * Intersects on a copy so that neither argument changes. An empty set on either side means no
	 * overlap.
	 */
	private static <O, T extends O> boolean hasOverlap(Set<O> s1, Set<T> s2) {
		if (!s1.isEmpty() && !s2.isEmpty()) {
			Set<O> s = new HashSet<>(s1);
			s.retainAll(s2);
			if (!s.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Forbidden wins: any overlap with forbidden blocks logging even when the same hierarchy also
	 * overlaps enabled. No overlap with either set gives LOGGING_DONT_KNOW.
	 */
	static <O, T extends O> LoggingState decide(Set<O> enabled, Set<O> forbidden, Set<T> classHierarchy) {
		if (hasOverlap(forbidden, classHierarchy)) {
			return LoggingState.LOGGING_FORBIDDEN;
		} else if (hasOverlap(enabled, classHierarchy)) {
			return LoggingState.LOGGING_ENABLED;
		} else {
			return LoggingState.LOGGING_DONT_KNOW;
		}
	}

	/**
	 * tailMap includes the given level, so INFO_INT yields pairs for info, warn, error and fatal.
	 */
	static Collection<Pair<PatternMatcher, Integer>> levelEntries(String regex, int level) {
		return entriesFor(levels.tailMap(level), regex);
	}

	static Collection<Pair<PatternMatcher, Integer>> entriesFor(Map<Integer, String> levelsMap, String regex) {
		List<Pair<PatternMatcher, Integer>> list = new ArrayList<>(levelsMap.size());
		for (Map.Entry<Integer, String> e : levelsMap.entrySet()) {
			list.add(pairFor(regex, e.getKey()));
		}
		return list;
	}

	static Pair<PatternMatcher, Integer> pairFor(String regex, Integer level) {
		return Pair.of(new PatternMatcher(regex), level);
	}

	public abstract STLogger scoped(String selector);

	public abstract STLogger scoped(Object holder);

	protected abstract boolean isEnabled(int level);

	protected abstract Logger getLogger();

	public void error(Object message) {
		if (checkLevel(org.apache.log4j.Level.ERROR_INT)) {
			getLogger().error(message);
		}
	}

	public void error(Object message, Throwable t) {
		if (checkLevel(org.apache.log4j.Level.ERROR_INT)) {
			getLogger().error(message, t);
		}
	}

	public void warn(Object message) {
		if (checkLevel(org.apache.log4j.Level.WARN_INT)) {
			getLogger().warn(message);
		}
	}

	public void warn(Object message, Throwable t) {
		if (checkLevel(org.apache.log4j.Level.WARN_INT)) {
			getLogger().warn(message, t);
		}
	}

	public void info(Object message) {
		if (checkLevel(org.apache.log4j.Level.INFO_INT)) {
			getLogger().info(message);
		}
	}

	public void info(Object message, Throwable t) {
		if (checkLevel(org.apache.log4j.Level.INFO_INT)) {
			getLogger().info(message, t);
		}
	}

	public void debug(Object message) {
		if (checkLevel(org.apache.log4j.Level.DEBUG_INT)) {
			getLogger().debug(message);
		}
	}

	public void debug(Object message, Throwable t) {
		if (checkLevel(org.apache.log4j.Level.DEBUG_INT)) {
			getLogger().debug(message, t);
		}
	}

	public void trace(Object message) {
		if (checkLevel(org.apache.log4j.Level.TRACE_INT)) {
			getLogger().trace(message);
		}
	}

	public void trace(Object message, Throwable t) {
		if (checkLevel(org.apache.log4j.Level.TRACE_INT)) {
			getLogger().trace(message, t);
		}
	}

	// Re-evaluates the level only after the enablement rules changed; otherwise uses the cached result
	private boolean checkLevel(int level) {
		// The unsynchronized test skips the lock in the common case, and the second test under the
		// lock lets only one thread re-evaluate a given update. Every level is refreshed, not just
		// the requested one, because lastSeenUpdate then moves on and the other cached answers
		// would otherwise stay stale.
		if (lastSeenUpdate < lastUpdate.get()) {
			synchronized (this) {
				long updated = lastUpdate.get();
				if (lastSeenUpdate < updated) {
					boolean isEnabled = isEnabled(level);
					if (isEnabled) {
						enabledLevels.add(level);
					} else {
						enabledLevels.remove(level);
					}
					for (Integer other : levels.keySet()) {
						if (other != level) {
							if (isEnabled(other)) {
								enabledLevels.add(other);
							} else {
								enabledLevels.remove(other);
							}
						}
					}
					lastSeenUpdate = updated;
					return isEnabled;
				}
			}
		}
		return enabledLevels.contains(level);
	}
}
