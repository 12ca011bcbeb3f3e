/*
 * Builds and recognises the marker steps that open and close a group of steps, told apart by the
 * prefix of their logLine value.
 */
package com.torlelin.image.agent.report;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class StepGroups {

	static boolean isStepsGroupStart(Map<String, Object> params) {
		if (params == null) {
			return false;
		}
		// String.valueOf turns a missing logLine into "null", so the result is never null and
		// simply fails the prefix test; matching ignores case.
		String logLine = String.valueOf(params.get("logLine"));
		return logLine != null && logLine.toLowerCase().startsWith("start steps group");
	}

	static boolean isStepsGroupStop(Map<String, Object> params) {
		if (params == null) {
			return false;
		}
		String logLine = String.valueOf(params.get("logLine"));
		return logLine != null && logLine.toLowerCase().startsWith("stop steps group");
	}
	
	/**
	 * Index fields derive from i, e.g. i = 5 gives step "5", step.index 5 and scenarioIndex 4;
	 * Guava's ImmutableMap rejects null values, so caption must be non-null.
	 */
	static Map<String, Object> startStepsGroup(String caption, int i) {
		return new ImmutableMap.Builder<String, Object>().put("logLine", "start steps group").put("caption", caption)
				.put("step", String.valueOf(i)).put("step.index", i).put("scenarioIndex", i-1).put("status", true).build();
	}
	
	static Map<String, Object> stopStepsGroup(int i) {
		return new ImmutableMap.Builder<String, Object>().put("logLine", "stop steps group").put("step", String.valueOf(i))
				.put("step.index", i).put("scenarioIndex", i-1).put("status", true).build();
	}
	
}
