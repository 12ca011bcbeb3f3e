/*
 * Lists the element attributes a dump can fetch. Each carries a wire name, an explicit ordinal
 * that the cache JSON stores, and a fetch obligation. The seven OBLIGATORY constants are fetched
 * by default and are left out of the stored state. FETCH_ALL stands for fetching everything, and
 * the rest are OPTIONAL. findByOrdinal maps stored ordinals back to constants when the cache is
 * reloaded.
 */
package com.torlelin.device.dump;

import java.util.Arrays;

enum DumpAttribute {
	FETCH_ALL(0, "fetchAll", FetchObligation.FETCH_ALL),

	IS_SELECTED(1, "isSelected"),
	USER_TESTING_ATTRIBUTES(2, "userTestingAttributes"),
	IS_MAIN_WINDOW(3, "isMainWindow"),
	TRAITS(4, "traits"),
	COMPACT_DESCRIPTION(5, "compactDescription"),
	TITLE(6, "title"),
	IS_ENABLED(7, "isEnabled"),
	PLACEHOLDER_VALUE(8, "placeholderValue"),
	HAS_FOCUS(9, "hasFocus"),
	HAS_KEYBOARD_FOCUS(10, "hasKeyboardFocus"),

	ADDITIONAL_ATTRIBUTES$IsVisible(11, "additionalAttributes$IsVisible"),
	ADDITIONAL_ATTRIBUTES$ElementBaseType(12, "additionalAttributes$ElementBaseType"),
	ADDITIONAL_ATTRIBUTES$PickerType(13, "additionalAttributes$PickerType"),

	PARENT(14, "parent"),
	IS_TRUNCATED_VALUE(15, "isTruncatedValue"),
	HORIZONTAL_SIZE_CLASS(16, "horizontalSizeClass"),
	VERTICAL_SIZE_CLASS(17, "verticalSizeClass"),

	DATA_SOURCE(18, "dataSource"),

	IS_TOUCH_BAR_ELEMENT(19, "isTouchBarElement"),

	IS_TOP_LEVEL_TOUCH_BAR_ELEMENT(20, "isTopLevelTouchBarElement"),

	ACCESSIBILITY_ELEMENT(21, "accessibilityElement"),

	VISIBLE_FRAME(22, "visibleFrame"),
	CENTER(23, "center"),
	CENTER_X(24, "centerX"),
	CENTER_Y(25, "centerY"),
	SUGGESTED_HITPOINTS(26, "suggestedHitpoints"),

	APPLICATION(27, "application"),
	GENERATION(28, "generation"),

	// Attributes fetched by default
	ELEMENT_TYPE(29, "elementType", FetchObligation.OBLIGATORY),
	TRUNCATED_VALUE_STRING(30, "truncatedValueString", FetchObligation.OBLIGATORY),
	FRAME(31, "frame", FetchObligation.OBLIGATORY),
	CHILDREN(32, "children", FetchObligation.OBLIGATORY),
	IDENTIFIER(33, "identifier", FetchObligation.OBLIGATORY),
	LABEL(34, "label", FetchObligation.OBLIGATORY),
	VALUE(35, "value", FetchObligation.OBLIGATORY);

	private final String mName;
	/**
	 * This persisted number is separate from Enum.ordinal(). Reordering the constants leaves it
	 * unchanged, but changing or reusing a value remaps entries that were already stored.
	 */
	private final int mOrdinal;
	private final FetchObligation mFetchObligation;

	/**
	 * The two-argument form marks the attribute OPTIONAL.
	 */
	DumpAttribute(int ordinal, String name) {
		this(ordinal, name, FetchObligation.OPTIONAL);
	}

	DumpAttribute(int ordinal, String name, FetchObligation obligation) {
		if(name == null) {
			// Convert name represented by enum into lowerCamelCase convention.
			String enumNameValue = name();

			// Letters are lower-cased; a '_' is dropped and the following upper-case letter kept.
			// Everything from a '$' on is kept as is. Examples:
			//  FRAME -> "frame"
			//  SUGGESTED_HITPOINTS -> "suggestedHitpoints"
			//  ADDITIONAL_ATTRIBUTES$ElementBaseType -> "additionalAttributes$ElementBaseType"
			int i = 0;
			boolean hasNameWithDollar = false;
			StringBuilder actionParamNameSB = new StringBuilder(enumNameValue.length());
			while(i < enumNameValue.length()-1) {
				char chr = enumNameValue.charAt(i);
				if(chr == '$') {
					hasNameWithDollar = true;
					break;
				}
				if((chr == '_') && Character.isUpperCase(enumNameValue.charAt(i + 1))) {
					chr = enumNameValue.charAt(i + 1);
					++i;
				} else {
					chr = Character.toLowerCase(chr);
				}
				actionParamNameSB.append(chr);
				++i;
			}
			
			if(hasNameWithDollar) {
				actionParamNameSB.append(enumNameValue, i, enumNameValue.length());
			} else if(i < enumNameValue.length()) {
				actionParamNameSB.append(Character.toLowerCase(enumNameValue.charAt(i)));
			}
			mName = actionParamNameSB.toString();
		} else {
			mName = name;
		}
		mOrdinal = ordinal;
		mFetchObligation = obligation;
	}

	/**
	 * Only OBLIGATORY counts here. FETCH_ALL returns false, so the cache tracks and persists it
	 * per location like any optional attribute.
	 */
	boolean isFetchedByDefault() {
		return mFetchObligation == FetchObligation.OBLIGATORY;
	}

	int getOrdinal() {
		return mOrdinal;
	}

	/**
	 * Scans all 36 constants and returns null when none carries toFind. The ordinals are distinct,
	 * so at most one constant matches.
	 */
	static DumpAttribute findByOrdinal(int toFind) {
		return Arrays.stream(values()).filter(da -> da.mOrdinal==toFind).findAny().orElse(null);
	}
}
