/*
 * Keeps a set of pattern-level pairs for every level key in ThresholdLogger.levelNames. add
 * registers one pattern at every level, get hands out a level's live set, and containsFirst tests
 * membership at the lowest level.
 */
package com.torlelin.logging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the map levelPatterns (level number -> pairs of string pattern and integer level)
 */
class LevelRules {

	/**
	 * The constructor gives each level an empty set, so get returns null only for a key that is
	 * absent from levelNames.
	 */
	private Map<Integer, Set<Pair<PatternKey, Integer>>> levelPatterns;
	final ThresholdLogger owner;

	LevelRules(ThresholdLogger owner) {
		this.owner = owner;
		levelPatterns = new HashMap<>();
		for (Map.Entry<Integer, String> e : ThresholdLogger.levelNames.entrySet()) {
			levelPatterns.put(e.getKey(), new HashSet<>());
		}
	}

	final void add(String pattern) {
		for (Map.Entry<Integer, String> e : ThresholdLogger.levelNames.entrySet()) {
			Pair<PatternKey, Integer> patternPair = ThresholdLogger.levelPair(pattern, e.getKey());
			levelPatterns.get(e.getKey()).add(patternPair);
		}
	}

	final Set<Pair<PatternKey, Integer>> get(int level) {
		return levelPatterns.get(level);
	}

	final boolean containsFirst(String pattern) {
		return levelPatterns.get(ThresholdLogger.levelNames.firstKey()).contains(ThresholdLogger.levelPair(pattern, ThresholdLogger.levelNames.firstKey()));
	}

	@Override
	public String toString() {
		// Renders as '[(p1, p2)@level, ...]' in HashMap iteration order, printing only each pair's
		// pattern.
		StringBuilder sb = new StringBuilder("[");
		String levelSep = "(";
		for (Map.Entry<Integer, Set<Pair<PatternKey, Integer>>> entry : levelPatterns.entrySet()) {
			sb.append(levelSep);
			String patternSep = "";
			for (Pair<PatternKey, Integer> pair : entry.getValue()) {
				sb.append(patternSep).append(pair.getLeft());
				patternSep = ", ";
			}
			sb.append(')').append('@').append(entry.getKey());
			levelSep = ", (";
		}
		return sb.append(']').toString();
	}
}
