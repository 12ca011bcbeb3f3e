/*
 * Mutable, chainable builder for DumpOptions. Each setter returns this, so calls can be strung
 * together before build(). The fields are package-private so that the DumpOptions constructor can
 * read them and builderFromDumpOptions can fill them directly.
 */
package com.torlelin.device.dump;

import com.torlelin.image.agent.InternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DumpOptionsBuilder {
	boolean mDumpAllAttributes = false;
	boolean nonInstrumentedOnly = false;
	boolean visibleOnly = false;
	boolean keyboardOnly = false;
	boolean hasIsVisible = false;
	Boolean includeXCElementType = null;
	Map<String, String> extraDumpOptions = new HashMap<>();
	Collection<AccessibilityAttribute> interestingAttributes = null;
	Collection<String> knownXpaths = new HashSet<>();
	CodeLocatable codeLocation; // for caching stuff

	public DumpOptionsBuilder setNonInstrumentedOnly(boolean nonInstrumentedOnly) {
		this.nonInstrumentedOnly = nonInstrumentedOnly;
		return this;
	}

	public DumpOptionsBuilder setVisibleOnly(boolean visibleOnly) {
		this.visibleOnly = visibleOnly;
		return this;
	}

	public DumpOptionsBuilder setKeyboardOnly(boolean keyboardOnly) {
		this.keyboardOnly = keyboardOnly;
		return this;
	}

	public DumpOptionsBuilder setIncludeXCElementType(Boolean includeXCElementType) {
		this.includeXCElementType = includeXCElementType;
		return this;
	}

	public DumpOptionsBuilder setDumpAllAttributes() {
		this.mDumpAllAttributes = true;
		return this;
	}

	/**
	 * Queries the singleton DumpAttributeCache only until some XPath needs isVisible, after which
	 * the flag stays true. The first query also creates the cache, so its storage should be set
	 * beforehand.
	 */
	public DumpOptionsBuilder addKnownXpath(String xpath) {
		knownXpaths.add(xpath);
		if (!hasIsVisible)
			hasIsVisible = DumpAttributeCache.getInstance().requestsIsVisible(xpath);
		return this;
	}

	public DumpOptionsBuilder addExtraDumpOption(String extraDumpOptionName, String extraDumpOptionValue) {
		// Both name and value must be non-empty. Repeating a name overwrites its earlier value.
		if(extraDumpOptionName == null || extraDumpOptionName.isEmpty()|| extraDumpOptionValue == null || extraDumpOptionValue.isEmpty())
			throw new InternalException(null, "dump option mustn't  be null or empty", InternalException.INTERNAL_ERROR);
		this.extraDumpOptions.put(extraDumpOptionName,extraDumpOptionValue);
		return this;
	}

	public DumpOptionsBuilder addInterestingAttribute(AccessibilityAttribute attribute) {
		if(interestingAttributes == null)
			interestingAttributes = new HashSet<>();
		interestingAttributes.add(attribute);
		return this;
	}

	public DumpOptionsBuilder setCodeLocation(CodeLocatable codeLocation) {
		// A location whose key is "DUMP_ALL" is not stored; it switches on dump-all instead and
		// keeps any location set earlier.
		if (codeLocation != null && DumpAllCodeLoc.dumpAllKey.equals(codeLocation.getCodeLocation()))
			return setDumpAllAttributes();
		this.codeLocation = codeLocation;
		return this;
	}

	/** Text is the element's label; the two attribute methods narrow the dump to what was asked for. */
	public DumpOptionsBuilder includeText(boolean include) {
		// Passing false leaves the set as it is rather than removing the attribute; includeBounds
		// works the same way.
		return include ? addInterestingAttribute(AccessibilityAttribute.XC_kAXXCAttributeLabel) : this;
	}

	public DumpOptionsBuilder includeClass(boolean include) {
		// Unlike includeText and includeBounds, false is stored here as an explicit value.
		return setIncludeXCElementType(include);
	}

	public DumpOptionsBuilder includeBounds(boolean include) {
		return include ? addInterestingAttribute(AccessibilityAttribute.XC_kAXXCAttributeFrame) : this;
	}

	/**
	 * Can be called repeatedly, and every result shares this builder's extra-options map.
	 */
	public DumpOptions build() {
		return new DumpOptions(this);
	}
}
