/*
 * Runs forever as a background thread that reads the project's STLOGGER_ENABLEMENT property on
 * each pass and rebuilds STLogger's static enable and forbid sets for tags, classes and packages,
 * with ThreadUtils.sleep(30000) between passes. Each ';' clause is cut at its '+' and '-' signs,
 * and matchLevels expands each token into pattern-level pairs. When a clause's sets differ from
 * the installed ones, both fields are reassigned. Any change stamps STLogger.lastUpdate, so each
 * STLogger re-evaluates its cached levels in checkLevel.
 */
package com.torlelin.logging;

import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

final class EnablementUpdater extends Thread {

	EnablementUpdater(String string) {
		super(string);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void run() {
		String pattern = ProjectProperty.STLOGGER_ENABLEMENT.toString() + "=[tags:[+tag1[>=level1]][+tag2[>=level2]]...[-tagM[<=levelM]][-tagN[<=levelN]]...];"
				+ "[classes:[+class1[>=level1]][+class2[>=level2]]...[-classM[<=levelM]][-classN[<=levelN]]...];"
				+ "[packages:[+package1[>=level1]][+package2[>=level2]]...[-packageM[<=levelM]][-packageN[<=levelN]]...]";
		while (true) {
			boolean changed = false;
			try {
				String value = ProjectModel.getInstance().getProject().getProperty(ProjectProperty.STLOGGER_ENABLEMENT.toString());
				if (!StringUtils.isEmpty(value)) {
					String[] clauses = value.split(";");
					for (String clause : clauses) {
						// A clause without exactly one ':' is skipped with a warning, and the loop
						// moves on. This includes an empty clause and a clause such as 'tags:'
						// whose body is empty.
						String[] s = clause.split(":");
						if (s.length != 2) {
							STLogger._log.warn("The pattern is:\n" + pattern);
							continue;
						}
						String assetName;
						Set<Object> newForbidden = new HashSet<>(), newEnabled = new HashSet<>(), oldForbidden, oldEnabled;
						if ("tags".equalsIgnoreCase(s[0])) {
							oldForbidden = new HashSet<>(STLogger.forbiddenTags);
							oldEnabled = new HashSet<>(STLogger.enabledTags);
							assetName = "tag";
						} else if ("classes".equalsIgnoreCase(s[0])) {
							oldForbidden = new HashSet<>(STLogger.forbiddenClasses);
							oldEnabled = new HashSet<>(STLogger.enabledClasses);
							assetName = "class";
						} else if ("packages".equalsIgnoreCase(s[0])) {
							oldForbidden = new HashSet<>(STLogger.forbiddenPackages);
							oldEnabled = new HashSet<>(STLogger.enabledPackages);
							assetName = "package";
						} else {
							STLogger._log.warn("Unknown set-type name " + s[0] + " ; The pattern is:\n" + pattern);
							continue;
						}
						// Tokens run from each sign to the next sign or the body's end. For
						// '-com.x<=debug+y' the indexes are 0, 13 and 15, which forbids
						// 'com.x<=debug' and enables 'y'.
						List<Integer> allIndexes = new ArrayList<>();
						indexesOf(allIndexes, '+', s[1]);
						indexesOf(allIndexes, '-', s[1]);
						Collections.sort(allIndexes);
						allIndexes.add(s[1].length());
						for (int i = 0; i < allIndexes.size() - 1; i++) {
							String className = s[1].substring(allIndexes.get(i) + 1, allIndexes.get(i + 1));
							switch (s[1].charAt(allIndexes.get(i))) {
							case '+':
								newEnabled.addAll(matchLevels(className));
								break;
							case '-':
								newForbidden.addAll(matchLevels(className));
							case '?':
								break;
							default:
								STLogger._log.warn("The only allowed characters before " + assetName + " name are +/-/?\nThe pattern is:\n" + pattern);
								break;
							}
						}
						// Sets are replaced only on a difference. sameElements empties its first
						// argument, so it receives the copies made above. The fields get fresh
						// sets instead of having the sets in use mutated.
						if (!sameElements(oldForbidden, newForbidden) || !sameElements(oldEnabled, newEnabled)) {
							changed = true;
							if ("tags".equalsIgnoreCase(s[0])) {
								STLogger.forbiddenTags = newForbidden;
								STLogger.enabledTags = newEnabled;
							} else if ("classes".equalsIgnoreCase(s[0])) {
								STLogger.forbiddenClasses = newForbidden;
								STLogger.enabledClasses = newEnabled;
							} else if ("packages".equalsIgnoreCase(s[0])) {
								STLogger.forbiddenPackages = newForbidden;
								STLogger.enabledPackages = newEnabled;
							}
						}
					}
				}
			} catch (Throwable t) {
				// Any failure in a pass, including in the project lookup, is logged here, and the
				// loop still reaches the pause and the next pass.
				STLogger._log.error("An error occurred while parsing the value for " + ProjectProperty.STLOGGER_ENABLEMENT.toString() + "; The pattern is:\n" + pattern, t);
			}
			if (changed) {
				// Only a real change stamps lastUpdate, so loggers keep their cached answers while
				// the property stays the same.
				STLogger.lastUpdate.set(System.currentTimeMillis());
			}
			ThreadUtils.sleep(30000);
		}
	}

	/**
	 * '>=' expands through levelEntries to the named level and every stronger one, so 'a>=warn'
	 * gives warn, error and fatal. '<=' goes to levelsUpTo. An unknown level name, or no operator,
	 * gives all seven levels, with the whole token as the pattern.
	 */
	@SuppressWarnings("unchecked")
	private Collection<Pair<PatternMatcher, Integer>> matchLevels(String s) {
		String[] parts;
		if (s.contains(">=")) {
			parts = s.split(">=");
			for (Map.Entry<Integer, String> e : STLogger.levels.entrySet()) {
				if (e.getValue().equalsIgnoreCase(parts[1])) {
					return STLogger.levelEntries(parts[0], e.getKey());
				}
			}
			STLogger._log.warn("The only supported log levels (after >=) are " + STLogger.levels.values());
		} else if (s.contains("<=")) {
			parts = s.split("<=");
			for (Map.Entry<Integer, String> e : STLogger.levels.entrySet()) {
				if (e.getValue().equalsIgnoreCase(parts[1])) {
					return levelsUpTo(parts[0], e.getKey());
				}
			}
			STLogger._log.warn("The only supported log levels (after <=) are " + STLogger.levels.values());
		}
		return STLogger.levelEntries(s, Integer.MIN_VALUE);
	}

	private Collection<Pair<PatternMatcher, Integer>> levelsUpTo(String s, int strongest) {
		// For 'a<=debug', headMap(DEBUG_INT + 1) yields all, trace and debug.
		return STLogger.entriesFor(STLogger.levels.headMap(strongest + 1), s);
	}

	/**
	 * Compares contents by size and then by set difference, emptying s1 along the way.
	 */
	private <T> boolean sameElements(Set<T> s1, Set<T> s2) {
		if (s1.size() != s2.size()) {
			return false;
		}
		s1.removeAll(s2);
		return s1.isEmpty();
	}

	private void indexesOf(List<Integer> allIndexes, char c, String s) {
		int idx = -1;
		while ((idx = s.indexOf(c, idx + 1)) >= 0) {
			allIndexes.add(idx);
		}
	}

}
