/*
 * Holds the parameters for one UI dump request. It is built through DumpOptionsBuilder and can be
 * turned back into a builder with builderFromDumpOptions. The constructor copies the builder's
 * collections into arrays, storing interesting attributes in their string form. getAsJson and
 * fromJson round-trip the object through Gson, which works on the fields directly, so the field
 * names make up the JSON format.
 */
package com.torlelin.device.dump;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.DontObfuscate;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONObject;

@DontObfuscate
public class DumpOptions {
	private final static String[] EMPTY_STRING_ARRAY = new String[0];

	private final boolean nonInstrumentedOnly;
	private final boolean visibleOnly;
	private final boolean keyboardOnly;
	/**
	 * Uses Boolean so that null, the builder's default, stays distinct from an explicit false.
	 */
	private final Boolean includeXCElementType;
	/**
	 * This is the builder's own map instance. Later addExtraDumpOption calls on the same builder
	 * show up here.
	 */
	private final Map<String, String> extraDumpOptions;
	/**
	 * Stays null when no interesting attribute was ever added, which is different from an empty
	 * array.
	 */
	private final String[] interestingAttributes;
	/** Specifies that all attributes of each UI element should be retrieved for this dump request, even despite any tricks of caching. */
	private final boolean mDumpAllAttributes;
	/** whether the user-provided Xpath selectors include an {@code isVisible} predicate, which needs to be taken special care of by caching logic. */
	private final boolean mHasIsVisible;
	private final String[] knownXpaths;
	/** for cachable dump requests, the identifier which is used by the cache layer to identify dumps from the same location in a function. Use {@code null} for a
	 * non-cachable request. */
	private final CodeLocationRef codeLocation;

	DumpOptions(DumpOptionsBuilder builder) {
		this.nonInstrumentedOnly = builder.nonInstrumentedOnly;
		this.visibleOnly = builder.visibleOnly;
		this.keyboardOnly = builder.keyboardOnly;
		this.extraDumpOptions = builder.extraDumpOptions;
		this.includeXCElementType = builder.includeXCElementType;
		this.mDumpAllAttributes = builder.mDumpAllAttributes;
		this.codeLocation = CodeLocationRef.wrap(builder.codeLocation);
		// The builder keeps XPaths in a HashSet, so the array order is unspecified.
		this.knownXpaths = builder.knownXpaths.toArray(EMPTY_STRING_ARRAY);
		this.mHasIsVisible = builder.hasIsVisible;
		if (builder.interestingAttributes == null)
			this.interestingAttributes = null;
		else {
			interestingAttributes = new String[builder.interestingAttributes.size()];
			int i = 0;
			for (AccessibilityAttribute a : builder.interestingAttributes)
				interestingAttributes[i++] = a.toString();
		}
	}

	public static DumpOptions getDefaultInstance() {
		return DumpOptions.builder().build();
	}

	public static DumpOptionsBuilder builder() {
		return new DumpOptionsBuilder();
	}

	public boolean isNonInstrumentedOnly() { return nonInstrumentedOnly; }

	public boolean isVisibleOnly() { return visibleOnly; }

	public boolean isKeyboardOnly() { return keyboardOnly; }

	public Boolean isIncludeXCElementType() { return includeXCElementType; }

	public String getOptionForName(String optionName) {
		if (optionName == null || optionName.isEmpty())
			throw new InternalException(null, "dump option mustn't be null or empty", InternalException.INTERNAL_ERROR);
		// Returns null for a name that was never set.
		return extraDumpOptions.get(optionName);
	}

	public String[] getInterestingAttributes() {
		return interestingAttributes;
	}

	public String[] getKnownXpaths() {
		// coalesce substitutes the empty array if the field is null, which can happen for an
		// instance produced by fromJson.
		return CommonFuncs.coalesce(knownXpaths, EMPTY_STRING_ARRAY);
	}

	public CodeLocatable getCodeLocation() {
		return codeLocation == null ? null : codeLocation.unwrap();
	}

    public JSONObject getOptionAsJson(){
        return new JSONObject(extraDumpOptions);
    }

	public boolean toDumpAllAttributes() {
		return mDumpAllAttributes;
	}

	public boolean containsIsVisible() {
		return mHasIsVisible;
	}

	public String getAsJson() {
		return new Gson().toJson(this);
	}

	public static DumpOptions fromJson(String jsonStr) {
		return new Gson().fromJson(jsonStr, DumpOptions.class);
	}

	/**
	 * Rebuilds a builder that can be changed without touching this instance. The location passed
	 * on is the CodeLocationRef field itself, not the unwrapped value.
	 */
	public DumpOptionsBuilder builderFromDumpOptions() {
		DumpOptions opts = this;
		DumpOptionsBuilder builder = new DumpOptionsBuilder()
				.setIncludeXCElementType(opts.isIncludeXCElementType())
				.setKeyboardOnly(opts.isKeyboardOnly())
				.setNonInstrumentedOnly(opts.isNonInstrumentedOnly())
				.setVisibleOnly(opts.isVisibleOnly()).setCodeLocation(opts.codeLocation);

		// This is a copy, so options added to the new builder do not reach this instance.
		builder.extraDumpOptions = new HashMap<>(opts.extraDumpOptions);

		if (opts.interestingAttributes == null)
			builder.interestingAttributes = null;
		else {
			builder.interestingAttributes = new HashSet<>();
			for (String interestingAttribute : opts.interestingAttributes) {
				// Each stored string is mapped back with AccessibilityAttribute.findByName and
				// added through the builder's normal method.
				builder.addInterestingAttribute(AccessibilityAttribute.findByName(interestingAttribute));
			}
		}

		// The flags and XPaths are copied directly rather than through addKnownXpath, so the
		// attribute cache is not queried again.
		builder.mDumpAllAttributes = opts.mDumpAllAttributes;
		builder.hasIsVisible = opts.mHasIsVisible;
		builder.knownXpaths = new HashSet<>();
		CollectionUtils.addAll(builder.knownXpaths, opts.getKnownXpaths());

		return builder;
	}
}
