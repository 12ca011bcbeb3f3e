/*
 * Defines two fixed alert-handling rule maps, each built once when the class loads, plus two
 * property-key strings. Both sets share a three-iteration limit, an explicit rule that taps
 * "Trust" on a "Trust This Computer?" label, and yield rules for "Has Been Using" and "Untrusted
 * ... Developer" labels. They differ in their global button patterns.
 */
package com.torlelin.device.ios.automation;

import com.torlelin.utils.MapBuilder;

import java.util.Map;

public class AlertRules {

	/**
	 * Static fields initialise in textual order, but neither factory reads another static field,
	 * so the order of these two lines does not matter.
	 */
	public final static Map<String, Object> DEFAULT_RULES = createDefaultRules();
	public final static Map<String, Object> EXTENDED_RULES = createExtendedRules();

	public static final String AUTO_DISMISS_ALERTS_KEY = "ios.auto.dismiss.alerts";
	public static final String AUTO_ACCEPT_ALERTS_KEY = "ios.auto.accept.alerts";

	/**
	 * Adds yield rules for labels starting with "Allow " or containing " Would Like to ". Its
	 * global buttons are case-insensitive dismiss-type patterns, and the "don't allow" pattern
	 * accepts a straight quote, a backtick or U+2019 as the apostrophe.
	 */
	public static Map<String, Object> createExtendedRules() {
		return MapBuilder.builder()
				.put("max_iterations", 3)
				.put("explicit_label_rules",
						MapBuilder.builder().put(
								"Trust This Computer?",
								MapBuilder.of("explicit_button_label", MapBuilder.of("Trust", true))
						).build())
				.put("regex_label_rules",
						MapBuilder.builder()
								.put("^Allow .*?", MapBuilder.of("yield", true))
								.put(".* Would Like to .*", MapBuilder.of("yield", true))
								.put(".* Has Been Using .*", MapBuilder.of("yield", true))
								.put("Untrusted .*Developer", MapBuilder.of("yield", true))
								.build())
				.put("global_rule",
						MapBuilder.builder()
								.put("tap_single_button", true)
								.put("regex_button_label",
										MapBuilder.builder()
												.put("(?i)cancel", true)
												.put("(?i).*later", true)
												.put("(?i)close", true)
												.put("(?i)not now", true)
												.put("(?i)dismiss", true)
												.put("(?i)don['`\u2019]t allow", true)
												.build()
								).build()
				)
				.build();
	}

	/**
	 * The global patterns here are accept-type instead: case-insensitive "ok", "accept" and
	 * "allow", with the last anchored to the label start.
	 */
	public static Map<String, Object> createDefaultRules() {
		return MapBuilder.builder()
				.put("max_iterations", 3)
				.put("explicit_label_rules",
						MapBuilder.builder().put(
								"Trust This Computer?",
								MapBuilder.of("explicit_button_label", MapBuilder.of("Trust", true))
						).build())
				.put("regex_label_rules",
						MapBuilder.builder()
								.put(".* Has Been Using .*", MapBuilder.of("yield", true))
								.put("Untrusted .*Developer", MapBuilder.of("yield", true))
								.build())
				.put("global_rule",
						MapBuilder.builder()
								.put("tap_single_button", true)
								.put("regex_button_label",
										MapBuilder.builder()
												.put("(?i)ok", true)
												.put("(?i)accept", true)
												.put("(?i)^allow", true)
												.build()
								).build()
				)
				.build();
	}


}
