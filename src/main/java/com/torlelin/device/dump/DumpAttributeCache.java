/*
 * Remembers, for each code location, which DumpAttributes the dump requests there have needed, so
 * a later dump can ask hasAllAttributes whether its attributes are already covered. Attribute
 * names arrive either directly or as '@name' tokens pulled from XPath text, and a static name
 * index resolves them to DumpAttributes. registerAttributes records them under the location's key
 * and, when something new appears, schedules run() 10 ms later on the TaskExecutor. run() writes
 * the state as JSON to the storage given to setStorage. That storage must be set before the first
 * getInstance() for stored state to be loaded.
 */
package com.torlelin.device.dump;

import com.torlelin.utils.CollectionFactory;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** A singleton that caches which attributes were requested on each location.
 * Reads its initial state from the storage and writes it back there as a JSON-structured string. */
public class DumpAttributeCache implements Runnable {
	/**
	 * run() reads the current storage on every write. The initial state, however, is read only
	 * once, when getInstance first builds the singleton.
	 */
	public static void setStorage(DumpCacheStorage storage) {
		currentSink.set(storage);
	}

	private static final AtomicReference<DumpCacheStorage> currentSink = new AtomicReference<>();
	/**
	 * Starts empty when there is no storage or it reads null; otherwise it parses the stored JSON.
	 */
	private static final Lazy<DumpAttributeCache> sharedInstance = Lazy.of(() -> {
		String prefilledValues = currentSink.get() == null ? null : currentSink.get().read();
		return prefilledValues == null ? new DumpAttributeCache() : new DumpAttributeCache(prefilledValues);
	});

	public static DumpAttributeCache getInstance() {
		return sharedInstance.get();
	}

	/**
	 * These are the two top-level keys of the persisted JSON. The first holds an array of every
	 * attribute name ever requested. The second holds an object mapping each location key to an
	 * array of non-default attribute ordinals.
	 */
	private final String knownAttributesKey = "known_attributes";
	private final String attrsPerLocationKey = "attrs_per_location";
	/**
	 * Insertion-ordered sets keep each location's attributes in the order they were first
	 * registered.
	 */
	private final CollectionFactory<DumpAttribute> newSetFactory = () -> new LinkedHashSet<>();
	/**
	 * Holds raw requested names, including ones the index cannot resolve. Only serialize reads it
	 * back.
	 */
	private final Set<String> knownAttributes = new LinkedHashSet<>();
	/** The attributes requested at each code location. A central point of the dump cache state. */
	private final MapWithCollection<Object, DumpAttribute> attrsPerLocation;
	/**
	 * Set when a write is scheduled and cleared at the start of run(). A burst of registrations
	 * within the delay therefore produces one write.
	 */
	private final AtomicBoolean writeScheduled = new AtomicBoolean(false);
	/**
	 * Keeps two run() calls from writing at once. Registration uses the object's monitor instead.
	 */
	private final Lock lock = new ReentrantLock();
	/** Maps attribute names used in Xpath expressions to {@link DumpAttribute} elements. */
	private final MapWithCollection<String, DumpAttribute> attributesByName = buildAttributeIndex();
	/** List of {@link DumpAttribute} items flagged {@link DumpAttribute#isFetchedByDefault() obligatory} */
	private final Collection<DumpAttribute> fetchedByDefault = new ArrayList<>();
	/** Maps a {@link DumpAttribute} to its ordinal for serialization.
	 * This function is used to map {@link MapWithCollection} while omitting the default fields. */
	private final Function<DumpAttribute, Integer> ordinalOrOmit = da -> {
		// Example: FRAME (31) is omitted while TITLE is stored as 6. Default attributes need no
		// storage because registerAttributes adds them back to every location it touches.
		if (da.isFetchedByDefault())
			throw new MapWithCollection.OmitItException();
		return da.getOrdinal();
	};

	/**
	 * One name can map to several attributes, and several names to one attribute. mapAttribute
	 * also registers the lower-case form of each name. aliasAttribute copies what the underlying
	 * name maps to at that point, so an alias must come after the mappings it should inherit.
	 * Example: "class" ends with ELEMENT_TYPE, COMPACT_DESCRIPTION, ElementBaseType, CHILDREN and
	 * PickerType (taken from "pickerType"). "hidden" and then "parentHidden" inherit all five.
	 */
	private static MapWithCollection<String, DumpAttribute> buildAttributeIndex() {
		MapWithCollection<String, DumpAttribute> collector = MapWithCollection.createPlain(HashSet::new);
		mapAttribute(collector, "accessibilityIdentifier", DumpAttribute.IDENTIFIER);
		mapAttribute(collector, "isEnabled", DumpAttribute.IS_ENABLED);
		mapAttribute(collector, "checked", DumpAttribute.IS_SELECTED);
		mapAttribute(collector, "placeholder", DumpAttribute.PLACEHOLDER_VALUE);
		mapAttribute(collector, "xcElementType", DumpAttribute.ELEMENT_TYPE);
		aliasAttribute(collector, "XCElementType", "xcElementType");
		mapAttribute(collector, "description", DumpAttribute.COMPACT_DESCRIPTION);
		mapAttribute(collector, "pickerType", DumpAttribute.ADDITIONAL_ATTRIBUTES$PickerType);
		mapAttribute(collector, "class", DumpAttribute.ELEMENT_TYPE);
		mapAttribute(collector, "class", DumpAttribute.COMPACT_DESCRIPTION);
		mapAttribute(collector, "class", DumpAttribute.ADDITIONAL_ATTRIBUTES$ElementBaseType);
		mapAttribute(collector, "class", DumpAttribute.CHILDREN);
		aliasAttribute(collector, "class", "pickerType");
		mapAttribute(collector, "knownSuperClass", DumpAttribute.ADDITIONAL_ATTRIBUTES$ElementBaseType);
		mapAttribute(collector, "knownSuperClass", DumpAttribute.ADDITIONAL_ATTRIBUTES$PickerType);
		mapAttribute(collector, "value", DumpAttribute.VALUE);
		mapAttribute(collector, "title", DumpAttribute.TITLE);
		mapAttribute(collector, "label", DumpAttribute.LABEL);
		mapAttribute(collector, "accessibilityLabel", DumpAttribute.IDENTIFIER);

		mapAttribute(collector, "text", DumpAttribute.TRUNCATED_VALUE_STRING);
		aliasAttribute(collector, "textContent", "text");
		mapAttribute(collector, "userTestingAttributes", DumpAttribute.USER_TESTING_ATTRIBUTES);
		mapAttribute(collector, "subviews", DumpAttribute.CHILDREN);
		mapAttribute(collector, "subviews", DumpAttribute.ELEMENT_TYPE);
		mapAttribute(collector, "subviews", DumpAttribute.ADDITIONAL_ATTRIBUTES$ElementBaseType);
		mapAttribute(collector, "accessibilityFrame", DumpAttribute.FRAME);
		// The frame coordinate names all resolve to FRAME, which is fetched by default, so they
		// never make hasAllAttributes return false.
		aliasAttribute(collector, "width", "accessibilityFrame");
		aliasAttribute(collector, "height", "accessibilityFrame");
		aliasAttribute(collector, "x", "accessibilityFrame");
		aliasAttribute(collector, "y", "accessibilityFrame");
		mapAttribute(collector, "focused", DumpAttribute.HAS_FOCUS);
		mapAttribute(collector, "focused", DumpAttribute.HAS_KEYBOARD_FOCUS);
		aliasAttribute(collector, "hidden", "class");
		aliasAttribute(collector, "parentHidden", "hidden");
		aliasAttribute(collector, "onScreen", "accessibilityFrame");
		mapAttribute(collector, "visible", DumpAttribute.ADDITIONAL_ATTRIBUTES$IsVisible);
		// "visible" thus resolves to IsVisible plus FRAME, which is what lets requestsIsVisible
		// detect "@visible".
		aliasAttribute(collector, "visible", "onScreen");

		// The names below map to FETCH_ALL, which is not a default attribute. A location that
		// first requests one of them reports FETCH_ALL as new.
		mapAttribute(collector, "buildnumber", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "code", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "content-desc", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "contentDescription", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "dev_height", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "error", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "hint", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "id", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "iframe", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "key", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "link", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "name", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "nodeName", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "param", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "parentHidden", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "propName", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "rel", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "resource-id", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "top", DumpAttribute.FETCH_ALL);
		mapAttribute(collector, "versionnumber", DumpAttribute.FETCH_ALL);
		return collector;
	}

	private static void mapAttribute(MapWithCollection<String, DumpAttribute> collector, String aliasName, DumpAttribute toDa) {
		collector.add(aliasName, toDa);
		// The lower-case copy lets a name match in either spelling, such as
		// "accessibilityIdentifier" and "accessibilityidentifier". resolveAttributes itself does
		// no case folding.
		collector.add(aliasName.toLowerCase(), toDa);
	}

	private static void aliasAttribute(MapWithCollection<String, DumpAttribute> collector, String aliasName, String underlyingName) {
		collector.addAll(aliasName, collector.getValues(underlyingName));
		collector.addAll(aliasName.toLowerCase(), collector.getValues(underlyingName));
	}

	private DumpAttributeCache() { // from empty initial state
		addDefaultAttributes();
		// The per-location map is synchronized, and the mutations below also happen under this
		// object's monitor.
		attrsPerLocation = MapWithCollection.createSynchronized(newSetFactory);
	}

	private DumpAttributeCache(String prefilledValues) { // parsing JSON
		addDefaultAttributes();
		// Both keys must be present, because JSONObject.get throws JSONException for a missing
		// key.
		JSONObject state = new JSONObject(prefilledValues);
		JSONArray knownAttrs = (JSONArray) state.get(knownAttributesKey);
		for (int i = 0; i < knownAttrs.length(); i++)
			knownAttributes.add(knownAttrs.get(i).toString());
		// Location strings go back through CodeLoc.findByName: "CL0005" becomes CodeLoc.CL0005,
		// matching the key that getCodeLocation gives, and an unmatched name such as "DUMP_ALL"
		// stays a plain string. Stored ordinals go back through findByOrdinal.
		attrsPerLocation = MapWithCollection
				.fromJson((JSONObject) state.get(attrsPerLocationKey), true, LinkedHashSet::new)
				.transform((Function<String, Object>) x -> CommonFuncs.coalesce(CodeLoc.findByName(x), x), y -> DumpAttribute.findByOrdinal((Integer) y), newSetFactory);
	}

	/** Collects the attributes that are fetched by default. */
	private void addDefaultAttributes() {
		// values() contains seven OBLIGATORY constants, so this collects exactly those seven.
		for (DumpAttribute da: DumpAttribute.values())
			if (da.isFetchedByDefault())
				fetchedByDefault.add(da);
	}

	private String serialize() {
		JSONObject state = new JSONObject();
		Object[] currentKnownAttributes;
		MapWithCollection<String, Integer> currentAttributesPerLocation;
		// Both structures are copied under the monitor, and the JSON is then built outside it, so
		// registrations wait only for the copy.
		synchronized (this) {
			currentKnownAttributes = knownAttributes.toArray();
			// Keys become strings via toString. Example: location CL0003 holding {ELEMENT_TYPE,
			// TITLE, FRAME} is stored as "CL0003" with [6].
			currentAttributesPerLocation = attrsPerLocation.transform(
					Object::toString, ordinalOrOmit, LinkedHashSet<Integer>::new);
		}
		state.put(knownAttributesKey, currentKnownAttributes);
		state.put(attrsPerLocationKey, currentAttributesPerLocation.toArrayMap());
		return state.toString();
	}

	/**
	 * Returns true when every requested name that resolves is either fetched by default or already
	 * registered at this location. Names that resolve to nothing are ignored, so an empty or fully
	 * unknown request returns true. Only knownAttributes is updated; nothing is registered and no
	 * write is scheduled.
	 */
	public boolean hasAllAttributes(CodeLocatable dumpCodeLocation, String[] attributes) {
		Set<String> requested = Arrays.stream(attributes).collect(Collectors.toSet());
		Set<DumpAttribute> requestedDas = resolveAttributes(requested);
		// add attributes to future cache
		synchronized (this) {
			knownAttributes.addAll(requested);
			// A CodeLoc yields itself as the key, and a minor yields its "NAME.i" string.
			Object locationKey = dumpCodeLocation.getCodeLocation();
			for (DumpAttribute da: requestedDas)
				if (!attrsPerLocation.containsValue(locationKey, da) && !da.isFetchedByDefault())
					return false;
			return true;
		}
	}

	/** returns whether the {@code xpath} expression requires attribute {@code isVisible}.
	 * Used at {@link DumpOptionsBuilder#addKnownXpath(String) building the DumpOptions}. */
	public boolean requestsIsVisible(String xpath) {
		Set<String> attrs = parseAttributeNames(xpath);
		return resolveAttributes(attrs).contains(DumpAttribute.ADDITIONAL_ATTRIBUTES$IsVisible);
	}

	/** Registers that an attribute is requested at a specific code location. Returns the newly registered attributes, or {@code null}
	 * if none of them is new; new attributes schedule a write to the storage. */
	public Collection<?> requestAttribute(CodeLocatable dumpCodeLocation, String toAttr) {
		// ImmutableSet.of rejects null, so toAttr must not be null.
		return registerAttributes(dumpCodeLocation, ImmutableSet.of(toAttr));
	}

	/**
	 * XPath text without any '@' names registers only the default attributes under the location
	 * and returns null.
	 */
	public Collection<?> requestAttributesFromText(CodeLocatable location, String xpath) {
		return registerAttributes(location, parseAttributeNames(xpath));
	}

	private Collection<?> registerAttributes(CodeLocatable location, Set<String> attributes) {
		List<DumpAttribute> newAttributes = null;
		// Resolution runs outside the monitor because the index is only read once it has been
		// built.
		Set<DumpAttribute> attrElements = resolveAttributes(attributes);
		synchronized (this) {
			knownAttributes.addAll(attributes);
			Object locationKey = location.getCodeLocation();
			for (DumpAttribute da: attrElements)
				if (attrsPerLocation.add(locationKey, da) && !da.isFetchedByDefault()) { // attributes fetched by default are registered,
					if (newAttributes == null) // but not reported as new
						newAttributes = new ArrayList<>();
					newAttributes.add(da);
				}
			// This runs on every call, so every registered location holds all seven default
			// attributes, which serialize then drops again.
			attrsPerLocation.addAll(locationKey, fetchedByDefault);

			// getAndSet lets only the first caller since the last run() schedule a task.
			// Registrations during the 10 ms delay join that write.
			if (CollectionUtils.isNotEmpty(newAttributes) && !writeScheduled.getAndSet(true))
				TaskExecutor.getInstance().schedule("DumpAttrsPerCodeLoc writer", this, 10L, TimeUnit.MILLISECONDS);
			return newAttributes;
		}
	}

	/** Extracts the attribute names referenced with '@' in an Xpath expression. */
	private static Set<String> parseAttributeNames(String xpath) {
		Set<String> result = new HashSet<>();
		// Example: "//a[@resource-id='x' and @text]" yields {"resource-id", "text"}. A name runs
		// over letters, digits, '_' and '-'. A '@' at the very end, or followed by any other
		// character, adds nothing.
		for (int i = 0, len = xpath.length(); i < len; )
			if (xpath.charAt(i) == '@' && i < len - 1) {
				i++;
				int startAttrIndex = i;
				// The empty body leaves the condition to do the work. The ++i < len test stops at
				// the end of the text, so charAt never reads past it.
				do {} while ((Character.isLetterOrDigit(xpath.charAt(i)) || xpath.charAt(i) == '_' || xpath.charAt(i) == '-') && ++i < len);
				if (i > startAttrIndex)
					result.add(xpath.substring(startAttrIndex, i));
			} else
				i++;
		return result;
	}

	private Set<DumpAttribute> resolveAttributes(Collection<String> attrNames) {
		// The result is a union, so an attribute reached through several names appears only once.
		Set<DumpAttribute> result = new HashSet<>();
		for(String attr : attrNames) {
			Collection<DumpAttribute> match = attributesByName.getValues(attr);
			result.addAll(match);
		}
		return result;
	}

	/** Writes the cache state to the storage. */
	@Override
	public void run() {
		lock.lock();
		try {
			// The flag is cleared before serializing, so a registration that arrives during the
			// write schedules another write instead of being missed.
			writeScheduled.set(false);
			// With no storage the state is not persisted, but the flag has already been cleared,
			// so later changes schedule again.
			if(currentSink.get() == null)
				return;
			String json = serialize();
			currentSink.get().write(json);
		} finally {
			lock.unlock();
		}
	}
}
