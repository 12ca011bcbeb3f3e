/*
 * Provides test operations on an iOS picker element. Each method first rejects any device that is
 * not an AppiphoneDevice. It then resolves the picker node through getSearchElement, makes
 * IosDevice calls on that node and wraps the result with
 * QtpAddinControllerHelper.buildSimpleResponseMap under a single key. pick turns a '#n' index, or
 * a text value with an occurrence count, into a row index within one column, presses that row and
 * reports the name the device then gives for the column. The other methods read counts, values or
 * the selection, or pass a date or time string straight to a device call.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.IosDevice;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MPicker extends MObject {
	/**
	 * Property metadata for this type, filled once by the static block below. It starts as a new
	 * HashMap copy of the superclass map, so adding the string "value" entry leaves the parent's
	 * map unchanged.
	 */
	private static Map<String, AbstractTestableObject.PropertyMeta> propertiesMeta;
	static {
		Class<?> parentClass = MPicker.class.getSuperclass();
		propertiesMeta = new HashMap<String, AbstractTestableObject.PropertyMeta>(
				AbstractTestableObject.getPropsMeta(parentClass));
		propertiesMeta.put("value",
				new AbstractTestableObject.PropertyMeta("value", VariantType.String, false));
	}

	public MPicker(Collection<Property> elementProps, Collection<Property> searchProps, String className,
			ObjectID elementID, InitSource iSource) {
		super(elementProps, searchProps, className, elementID, iSource);
	}

	private static final String ERROR_NOT_IOS_SUPPORT = "Pick is currently only supported for iOS UIPickers.";
	private static final String ERROR_NOT_FOUND = "Value: %1$s not found in picker: %2$s component: %3$s";
	private static final String ERROR_INDEX = "Component index: %1$s is out of bound in picker: %2$s";
	private static final String ERROR_INDEX_MATCH = "Index: %1$s is out of bound in picker: %2$s component: %3$s";
	/**
	 * Picks one row of one column. The column index is checked against the device's column count,
	 * and the row index comes from either the '#n' form or a search of the column's values. The
	 * row is then pressed and the column's element name is returned under "picked".
	 */
	@AbstractTestableObject.FunctionMeta(description = "Pick a value or index in this picker. If the same value repeats, specify OrdinalIndexOfValue.\nThe value parameter can also specify a zero-based index to pick, for instance '#2' will pick the 3'rd row.\nIn case the picker has multiple columns (components), specify the ColumnIndex parameter.", returnType = VariantType.String)
	public Map<String, Object> pick(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "ValueToPick", isMandatory = true) String value,
			@AbstractTestableObject.ArgMeta(name = "ColumnIndex", isMandatory = false, defaultValue = "0") Integer component,
			@AbstractTestableObject.ArgMeta(name = "OrdinalIndexOfValue", isMandatory = false, defaultValue = "0") Integer ordinal) {
		// The remaining steps cast getDevice() to IosDevice, so any other device type is refused
		// here with an internal error.
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, ERROR_NOT_IOS_SUPPORT,
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		// countElements on the picker node is taken as the column count. With 3 columns,
		// ColumnIndex 0 to 2 passes, while -1 or 3 raises a user-input error.
		int num = ((IosDevice) getDevice()).countElements(node);
		if (component < 0 || component >= num)
			throw new InternalException(new ArrayIndexOutOfBoundsException(),
					String.format(ERROR_INDEX, component, node),
					InternalException.USER_INPUT_ERROR);
		// Both branches below index into this array of the chosen column's row values, in row
		// order.
		String[] values = ((IosDevice) getDevice()).getPickerValues(node, component);
		int index = -1;
		// A single leading '#' selects a zero-based row number. A leading '##' escapes a literal
		// value that itself starts with '#'.
		if (value.startsWith("#") && !value.startsWith("##")) {
			// pick index
			index = Integer.parseInt(value.substring(1));
			if (index < 0 || index >= values.length)
				throw new InternalException(new ArrayIndexOutOfBoundsException(),
						String.format(ERROR_INDEX_MATCH, index,
								node, component),
						InternalException.USER_INPUT_ERROR);
		} else {
			// pick value
			boolean found = false;
			// Dropping one '#' means '##red' is searched for as the literal '#red'.
			if (value.startsWith("##")) {
				value = value.substring(1);
			}
			// index starts at -1 and is raised before each test, so it equals the position of the
			// current row. Null rows never match. Each earlier match uses up one ordinal. For
			// example, with values [a, b, a], value a and ordinal 1, the match at 0 lowers ordinal
			// to 0 and the match at 2 stops the loop with index 2.
			for (String obj : values) {
				index++;
				if (obj != null && obj.equals(value)) {
					if (ordinal == 0) {
						found = true;
						break;
					}
					--ordinal;
				}
			}
			// Reaching here means fewer than ordinal+1 equal rows exist, including the case of no
			// match at all. The message shows the value after any '##' stripping.
			if (!found){
				throw new InternalException(null,
						String.format(ERROR_NOT_FOUND, value,
								node, component),
						InternalException.USER_INPUT_ERROR);
			}
		}
		((IosDevice) getDevice()).pressElement(node, component, index);
		// The reported value is what the device returns for the column after the press, not the
		// input string.
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked",((IosDevice) getDevice()).getElementName(node, component));
	}

	private static final String ERROR_NOT_IOS_SUPPORT_PICKDATE = "PickDate is only supported for iOS UIDatePickers.";

	/**
	 * Hands the date string unchanged to the device's getAttribute together with the picker node.
	 * Whatever that returns is reported under "picked", and no format check is made here.
	 */
	@AbstractTestableObject.FunctionMeta(description = "Pick a date in the date picker.\nShould only be used with elements of UIDatePicker class.\nThe date should have the format: dd.mm.yyyy", returnType = VariantType.String)
	public Map<String, Object> pickDate(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "Date", isMandatory = true) String value) {
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, ERROR_NOT_IOS_SUPPORT_PICKDATE,
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked",((IosDevice) getDevice()).getAttribute(node, value));
	}

	@AbstractTestableObject.FunctionMeta(description = "Pick a time in the date picker.\nShould only be used with elements of UIDatePicker class.\nThe time should have the format: hh.mm", returnType = VariantType.String)
	public Map<String, Object> pickTime(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "Time", isMandatory = true) String value) {
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, "PickTime is only supported for iOS UIDatePickers.",
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		// The time string goes unchanged to getSourceValue with the picker node, and the result is
		// reported under "picked".
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked",((IosDevice) getDevice()).getSourceValue(node, value));
	}

	@AbstractTestableObject.FunctionMeta(description = "Pick a datetime in the date picker.\nShould only be used with elements of UIDatePicker class.\nThe datetime should have the format: dd.mm.yyyy hh.mm", returnType = VariantType.String)
	public Map<String, Object> pickDateTime(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "DateTime", isMandatory = true) String value) {
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, ERROR_NOT_IOS_SUPPORT_PICKDATE,
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		// The datetime string goes unchanged to getNodeValue with the picker node, and the result
		// is reported under "picked".
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked",((IosDevice) getDevice()).getNodeValue(node, value));
	}

	@AbstractTestableObject.FunctionMeta(description = "Get the number of columns (components) in this picker.", returnType = VariantType.Integer)
	public Map<String, Object> GetColumnCount(ControllerInterface controller) {
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, "GetColumnCount is currently only supported for iOS UIPickers.",
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		// Uses the same countElements call that pick uses to bound ColumnIndex, so the count
		// returned here is the upper limit for that parameter.
		return QtpAddinControllerHelper.buildSimpleResponseMap("count",((IosDevice) getDevice()).countElements(node));
	}

	@AbstractTestableObject.FunctionMeta(description = "Get the number of rows in this picker."
			+ "In case the picker has multiple columns (components), specify the ColumnIndex parameter.", returnType = VariantType.Integer)
	public Map<String, Object> GetRowCount(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "ColumnIndex", isMandatory = false, defaultValue = "0") Integer component) {
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, "GetRowCount is currently only supported for iOS UIPickers.",
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		// The row count is the length of the chosen column's value array. Unlike pick, the column
		// index is not range-checked first.
		return QtpAddinControllerHelper.buildSimpleResponseMap("count",((IosDevice) getDevice()).getPickerValues(node, component).length);
	}

	@AbstractTestableObject.FunctionMeta(description = "Get a list of values in this picker. Returns a list seperated by ';'."
			+ "In case the picker has multiple columns (components), specify the ColumnIndex parameter.", returnType = VariantType.String)
	public Map<String, Object> GetAllValues(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "ColumnIndex", isMandatory = false, defaultValue = "0") Integer component) {
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, "GetAllValues is currently only supported for iOS UIPickers.",
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		String[] res = ((IosDevice) getDevice()).getPickerValues(node, component);
		String resStr = "";
		// Joins the rows with ';' and no trailing separator, so [a, b, c] becomes "a;b;c" and an
		// empty column gives "". A null row is added as the text "null" by string concatenation.
		for (int i = 0; i < res.length; i++) {
			resStr += (i == 0 ? "" : ";") + res[i];
		}
		return QtpAddinControllerHelper.buildSimpleResponseMap("values",resStr);
	}

	@AbstractTestableObject.FunctionMeta(description = "Get the selected values in this picker."
			+ "In case the picker has multiple columns (components), specify the ColumnIndex parameter.", returnType = VariantType.String)
	public Map<String, Object> GetSelectedValue(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "ColumnIndex", isMandatory = false, defaultValue = "0") Integer component) {
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, "GetSelectedValue is currently only supported for iOS UIPickers.",
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		return QtpAddinControllerHelper.buildSimpleResponseMap("value",((IosDevice) getDevice()).getElementName(node, component));
	}

	@AbstractTestableObject.FunctionMeta(description = "Get the selected zero-based index in this picker."
			+ "In case the picker has multiple columns (components), specify the ColumnIndex parameter.", returnType = VariantType.Integer)
	public Map<String, Object> GetSelectedIndex(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "ColumnIndex", isMandatory = false, defaultValue = "0") Integer component) {
		if (!(getDevice() instanceof AppiphoneDevice))
			throw new InternalException(null, "GetSelectedIndex is currently only supported for iOS UIPickers.",
					InternalException.INTERNAL_ERROR);
		UiNode node = getSearchElement();
		// Reports whatever getElementCount returns for the node and column under the key "index".
		return QtpAddinControllerHelper.buildSimpleResponseMap("index",((IosDevice) getDevice()).getElementCount(node, component));
	}

}
