/*
 * Keeps, for each level key in STLogger.levels, a set of (matcher, level) pairs built by
 * STLogger.pairFor, so a name added once is present at every level. ClassLogger and NamedLogger
 * fill these sets and pass the set for one level to decide.
 */
package com.torlelin.logging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A per-level hash-based matcher.
 * All levels are preserved in the map, while names are strings.
 */
class LevelRuleSet
{
	private Map<Integer, Set<Pair<PatternMatcher, Integer>>> levelSets;
	
	final STLogger owner;
	
	LevelRuleSet(STLogger owner) {
		this.owner
			= owner;
		
		levelSets
			= new HashMap<Integer, Set<Pair<PatternMatcher, Integer>>>();
		
		// Every level gets its set up front, so get() returns an empty set rather than null for
		// any key in STLogger.levels; any other level gives null.
		for (Map.Entry<Integer, String> lvl : STLogger.levels.entrySet()) {
			levelSets.put(lvl.getKey(), new HashSet<Pair<PatternMatcher, Integer>>());
		}
	}
	
	final void add(String name) {
		for (Map.Entry<Integer, String> lvl : STLogger.levels.entrySet()) {
			Pair<PatternMatcher, Integer> p = STLogger.pairFor(name, lvl.getKey());
			levelSets.get(lvl.getKey()).add(p);
		}
	}

	final Set<Pair<PatternMatcher, Integer>> get(int level) {
		return levelSets.get(level);
	}

	final boolean containsName(String name) {
		// Checking only the first level is enough because add() always writes a name to every
		// level. This relies on pairFor returning equal pairs for the same name and level.
		return levelSets.get(STLogger.levels.firstKey()).contains(STLogger.pairFor(name,  STLogger.levels.firstKey()));
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb
			= new StringBuilder("[");
		
		String rootPrefix = "(";
		
		// For names a and b, each level prints as "(a, b)@" followed by its key, and the groups
		// are joined by ", " inside square brackets, in HashMap iteration order.
		for (Map.Entry<Integer, Set<Pair<PatternMatcher, Integer>>> en : levelSets.entrySet()) {
			sb.append(rootPrefix);
			String prefix = "";
			for (Pair<PatternMatcher, Integer> l: en.getValue()) {
				sb.append(prefix);
				sb.append(l.getLeft());
				prefix = ", ";
			}
			sb.append(")");
			sb.append("@" + en.getKey());
			rootPrefix = ", (";
		}

		sb.append(']');
		return sb.toString();
	}
}
