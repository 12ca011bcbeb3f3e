/*
 * Parses the enablement string from ThresholdLogger.updateSupplier into enable and forbid sets of
 * pattern-level pairs for tags, classes and packages, and installs them into ThresholdLogger's
 * shared holders. run() splits the string into ';' clauses, cuts each clause body at its '+' and
 * '-' signs, and expands each token through matchLevels. A clause's sets replace the installed
 * ones only when they differ. updateCounter gets the current time only if some clause changed.
 */
package com.torlelin.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

final class EnablementConfigReader implements Runnable {

	private final static String ENABLEMENT_PROPERTY = "stlogger.enablement";

	@SuppressWarnings({ "unchecked" })
	@Override
	public void run() {
		boolean changed = false;
		if (ThresholdLogger.updateSupplier == null) {
			return;
		}
		try {
			String value = ThresholdLogger.updateSupplier.get();
			if (!StringUtils.isEmpty(value)) {
				String[] clauses = value.split(";");
				for (String clause : clauses) {
					// Each clause must be 'kind:body'. A clause with no colon, an extra colon, no
					// text at all, or an empty body such as 'tags:' (split drops the trailing
					// empty string) is skipped with a warning.
					String[] s = clause.split(":");
					if (s.length != 2) {
						ThresholdLogger.logger.warn("The pattern is:\n" + pattern);
						continue;
					}
					String assetName;
					Set<Object> newForbidden = new HashSet<>(), newEnabled = new HashSet<>(), oldForbidden, oldEnabled;
					if ("tags".equalsIgnoreCase(s[0])) {
						oldForbidden = new HashSet<>(ThresholdLogger.forbiddenNames.get());
						oldEnabled = new HashSet<>(ThresholdLogger.enabledNames.get());
						assetName = "tag";
					} else if ("classes".equalsIgnoreCase(s[0])) {
						oldForbidden = new HashSet<>(ThresholdLogger.forbiddenTypes.get());
						oldEnabled = new HashSet<>(ThresholdLogger.enabledTypes.get());
						assetName = "class";
					} else if ("packages".equalsIgnoreCase(s[0])) {
						oldForbidden = new HashSet<>(ThresholdLogger.forbiddenPackages.get());
						oldEnabled = new HashSet<>(ThresholdLogger.enabledPackages.get());
						assetName = "package";
					} else {
						ThresholdLogger.logger.warn(
								"Unknown set-type name " + s[0] + " ; The pattern is:\n" + pattern);
						continue;
					}
					// Boundaries are each '+' and '-' position plus the body's end. For
					// '+a.b>=info-c' the indexes are 0, 10 and 12, so 'a.b>=info' is enabled and
					// 'c' is forbidden. Text before the first sign is ignored, and a sign inside a
					// name splits it.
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
							ThresholdLogger.logger
									.warn("The only allowed characters before " + assetName
											+ " name are +/-/?\nThe pattern is:\n" + pattern);
							break;
						}
					}
					// Both sets of a kind are replaced together, and only on a difference.
					// sameElements empties its first argument, which is why the old sets were
					// copied above. A body with no signs installs empty sets.
					if (!sameElements(oldForbidden, newForbidden) || !sameElements(oldEnabled, newEnabled)) {
						changed = true;
						if ("tags".equalsIgnoreCase(s[0])) {
							ThresholdLogger.forbiddenNames.set(newForbidden);
							ThresholdLogger.enabledNames.set(newEnabled);
						} else if ("classes".equalsIgnoreCase(s[0])) {
							ThresholdLogger.forbiddenTypes.set(newForbidden);
							ThresholdLogger.enabledTypes.set(newEnabled);
						} else if ("packages".equalsIgnoreCase(s[0])) {
							ThresholdLogger.forbiddenPackages.set(newForbidden);
							ThresholdLogger.enabledPackages.set(newEnabled);
						}
					}
				}
			}
		} catch (Throwable t) {
			// A failure stops the remaining clauses, but clauses already installed stay, and
			// changed still updates the counter below.
			ThresholdLogger.logger.error(
					"An error occurred while parsing the value for " + ENABLEMENT_PROPERTY + "; The pattern is:\n" + pattern,
					t);
		}
		if (changed) {
			ThresholdLogger.updateCounter.set(System.currentTimeMillis());
		}
	}

	/**
	 * The text after '>=' or '<=' is matched case-insensitively against levelNames; '>=' goes to
	 * levelPairs and '<=' goes to levelsUpTo. An unknown level name, or no operator at all, falls
	 * through to levelPairs with Integer.MIN_VALUE, and the whole token, operator included,
	 * becomes the pattern.
	 */
	@SuppressWarnings("unchecked")
	private Collection<Pair<PatternKey, Integer>> matchLevels(String s) {
		String[] parts;
		if (s.contains(">=")) {
			parts = s.split(">=");
			for (Map.Entry<Integer, String> e : ThresholdLogger.levelNames.entrySet()) {
				if (e.getValue().equalsIgnoreCase(parts[1])) {
					return ThresholdLogger.levelPairs(parts[0], e.getKey());
				}
			}
			ThresholdLogger.logger.warn("The only supported log levels (after >=) are " + ThresholdLogger.levelNames.values());
		} else if (s.contains("<=")) {
			parts = s.split("<=");
			for (Map.Entry<Integer, String> e : ThresholdLogger.levelNames.entrySet()) {
				if (e.getValue().equalsIgnoreCase(parts[1])) {
					return levelsUpTo(parts[0], e.getKey());
				}
			}
			ThresholdLogger.logger.warn("The only supported log levels (after <=) are " + ThresholdLogger.levelNames.values());
		}
		return ThresholdLogger.levelPairs(s, Integer.MIN_VALUE);
	}

	/**
	 * headMap(strongest + 1) keeps every level at or below strongest, so the bound itself is
	 * included.
	 */
	private Collection<Pair<PatternKey, Integer>> levelsUpTo(String s, int strongest) {
		return ThresholdLogger.levelPairs(ThresholdLogger.levelNames.headMap(strongest + 1), s);
	}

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

	private String pattern = ENABLEMENT_PROPERTY + "=[tags:[+tag1[>=level1]][+tag2[>=level2]]...[-tagM[<=levelM]][-tagN[<=levelN]]...];"
			+ "[classes:[+class1[>=level1]][+class2[>=level2]]...[-classM[<=levelM]][-classN[<=levelN]]...];"
			+ "[packages:[+package1[>=level1]][+package2[>=level2]]...[-packageM[<=levelM]][-packageN[<=levelN]]...]";
}
