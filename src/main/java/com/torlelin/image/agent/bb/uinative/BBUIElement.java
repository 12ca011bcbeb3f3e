/*
 * Presents one field on a device screen as a Selenium WebElement. Most actions build a locator
 * command from the locator type, value and index and send it as Gson JSON through the adaptor. The
 * JSON reply is then parsed, and a ResponseCode other than "00" becomes a RuntimeException. Bounds
 * are worked out once, on the first getLocation or getSize call. They come either from the given
 * field, scaled by rate plus offsets, or from a "locator" command, and are rotated when landscape.
 * If a text locator fails, locateInOptions can switch the element to a class locator that points
 * at a field whose options hold the text.
 */
package com.torlelin.image.agent.bb.uinative;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class BBUIElement implements WebElement {
	boolean landscape = false;
	Rectangle screenBounds;
	private BBField field;

	BBDeviceAdaptor adaptor = null;
	LocatorType locatorType;
	String locatorValue;
	int index;
	public Rectangle bounds;
	boolean valueOverridden = false;
	String originalValue = null;
	int xOffset = 0;
	int yOffset = 0;
	/**
	 * Scale factor applied only to coordinates of a field passed to the constructor; bounds from
	 * locateBounds or locateInOptions are not scaled.
	 */
	private double rate = 1;

	public BBUIElement(BBField _field, LocatorType _locatorType,
			String _locatorValue, int _index, double _rate, boolean _landscape,
			Rectangle _rect, BBDeviceAdaptor _adaptor, int _xOffset,
			int _yOffset) {
		landscape = _landscape;
		rate = _rate;
		screenBounds = _rect;
		locatorType = _locatorType;
		locatorValue = _locatorValue;
		index = _index;
		field = _field;
		adaptor = _adaptor;
		xOffset = _xOffset;
		yOffset = _yOffset;
	}

	@Override
	public void clear() {
		sendKeys("");
	}

	/**
	 * Leaves operation unset for the caller; every LocatorType constant has a case, so method is
	 * always filled.
	 */
	public BBLocatorCommand buildLocatorCommand() {
		BBLocatorCommand cmd = new BBLocatorCommand();
		switch (locatorType) {
		case clazz:
			cmd.method = "class";
			break;
		case text:
			cmd.method = "text";
			break;
		case partial_text:
			cmd.method = "partial_text";
			break;

		}
		cmd.value = locatorValue;
		cmd.index = this.index;

		return cmd;
	}

	/**
	 * Returns the raw reply unparsed; an IOException from the adaptor is rethrown wrapped in a
	 * RuntimeException.
	 */
	private String sendCommand(BBLocatorCommand cmd) {
		String str = new Gson().toJson(cmd);
		System.out.println(str);
		String er;
		try {
			er = adaptor.sendCommand(str);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return er;
	}

	/**
	 * Takes the text between the first ScriptResult":" and the last "}]}, without unescaping it.
	 * For example, a reply {"r":[{"ScriptResult":"42"}]} gives 42. If either marker is missing, it
	 * prints the reply and returns null.
	 */
	private String getScriptResult() {
		BBLocatorCommand cmd = this.buildLocatorCommand();
		cmd.index = 0;
		cmd.operation = "script";

		String er = sendCommand(cmd);
		int res = er.indexOf("ScriptResult\":\"");
		if (res >= 0) {
			res += "ScriptResult\":\"".length();
			int res2 = er.lastIndexOf("\"}]}");
			if (res2 >= 0) {
				return er.substring(res, res2);
			}

		}
		System.out.println(er);
		return null;
	}

	/**
	 * Maximum number of script characters sent in one scriptAggregator part.
	 */
	private static final int SCRIPT_CHUNK_SIZE = 700;

	public String executeScript(String script) {
		String script2 = script;
		String resetBuffer = "true";
		String er = "";
		String scriptPart;

		// Splits only when the script is longer than 700 characters. For example, 1500 characters
		// give ceil(2.14) = 3 parts: 0–700, 700–1400 and 1400–1500, because the last part always
		// ends at the script length.
		if (Math.ceil(script2.length() / (double) SCRIPT_CHUNK_SIZE) > 1) {
			int numberOfParts = (int) Math.ceil(script2.length()
					/ (double) SCRIPT_CHUNK_SIZE);

			for (int iterationNumber = 0; iterationNumber < numberOfParts; iterationNumber++) {
				int startIndex = iterationNumber * SCRIPT_CHUNK_SIZE;
				int endIndex = startIndex + SCRIPT_CHUNK_SIZE;
				if (iterationNumber == numberOfParts - 1) {
					endIndex = script2.length();
				}
				scriptPart = script2.substring(startIndex, endIndex);
				// Plain comma-separated key:value text rather than JSON, with the script part
				// appended as it stands.
				String command = "operation:scriptAggregator" + ","
						+ "resetBuffer:" + resetBuffer + "," + "scriptPart:"
						+ scriptPart;
				resetBuffer = "false"; // Reset buffer is true only for the
										// first part
				System.out.println("sending -->" + command);
				try {
					er = adaptor.sendCommand(command);
					System.out.println("itr - scriptAggregator resp" + er);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				System.out.println("scriptAggregator resp" + er);
			}
		} else {
			// A script of 700 characters or fewer, even an empty one, goes as one part with
			// resetBuffer true.
			String command = "operation:scriptAggregator" + ","
					+ "resetBuffer:" + resetBuffer + "," + "scriptPart:"
					+ script2;
			try {
				er = adaptor.sendCommand(command);
				System.out.println("itr - scriptAggregator resp" + er);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			System.out.println("scriptAggregator resp" + er);
		}

		// The aggregator replies are only printed; the result is fetched by a separate "script"
		// command.
		return this.getScriptResult();
	}

	@Override
	public void click() {
		BBLocatorCommand cmd = this.buildLocatorCommand();
		cmd.operation = "click";
		// After locateInOptions has switched to a class locator, the option text it matched is
		// sent as newValue with the click.
		if (valueOverridden) {
			cmd.newValue = originalValue;
		}
		String er = sendCommand(cmd);
		this.parseResponse(er);
	}

	/**
	 * Permanently turns this element into a text locator for the option at the same index; any
	 * cached bounds are kept.
	 */
	public void select(String option) {
		locatorType = LocatorType.text;
		locatorValue = option;
		this.click();

	}

	@Override
	public WebElement findElement(By by) {

		return null;
	}

	@Override
	public List<WebElement> findElements(By by) {

		return null;
	}

	/**
	 * Only "location" and "size" are answered, and each may trigger a device lookup through
	 * getLocation or getSize.
	 */
	@Override
	public String getAttribute(String name) {
		if (name.equals("location")) {
			return this.getLocation().toString();
		}
		if (name.equals("size")) {
			return this.getSize().toString();
		}
		return null;
	}

	@Override
	public String getCssValue(String propertyName) {

		return null;
	}

	@Override
	public Point getLocation() {

		// Bounds are cached, so the device is queried and landscape rotation applied at most once
		// per element. Example: origin (10,20), rate 1.5, xOffset 5, yOffset 0 gives x = 15+5 = 20
		// and y = 30; the casts truncate fractions.
		if (bounds == null) {
			if (field != null) {
				Rectangle r = new Rectangle();
				r.x = (int) (field.origin.x * rate + xOffset);
				r.y = (int) (field.origin.y * rate + yOffset);
				r.width = (int) (field.size.width * rate);
				r.height = (int) (field.size.height * rate);
				bounds = r;
			} else {
				try {
					bounds = locateBounds();
				} catch (Exception e) {
					// The options fallback is tried only for text locators; when it finds a match,
					// it sets bounds itself and the exception is dropped.
					if (locatorType != LocatorType.text || !locateInOptions()) {
						throw new RuntimeException(e);
					}
				}
			}
			if (landscape) {
				rotateBounds();
			}
		}
		return new Point(bounds.x, bounds.y);
	}

	/**
	 * Reads the adaptor's response, flattens every top-level field with poplateScroll(0,0) and
	 * collectFields, and counts fields whose options contain locatorValue. The this.index-th such
	 * field, counting from zero, is chosen. The local index shadows the field of the same name.
	 */
	private boolean locateInOptions() {

		BBResponse resp = adaptor.getResponse();
		int index = 0;
		if (resp != null && "00".equals(resp.ResponseCode)) {
			ArrayList<BBField> fields = new ArrayList<BBField>();
			for (BBField f : resp.Fields) {

				f.poplateScroll(0, 0);
				BBUtils.collectFields(f, fields);
			}

			for (BBField f : fields) {
				if (f.options != null) {
					for (String o : f.options) {
						if (locatorValue != null && locatorValue.equals(o)) {
							if (index == this.index) {
								System.out.println("found in options");
								field = f;
								// Uses the option field's raw origin and size, without rate or
								// offsets.
								Rectangle r = new Rectangle();
								if (f.options != null) {
									r.x = f.origin.x;
									r.y = f.origin.y;
									r.width = f.size.width;
									r.height = f.size.height;
								}
								bounds = r;
								// From here on the element is located by that field's class at
								// index 0, and the matched text is kept for click.
								locatorType = LocatorType.clazz;

								originalValue = locatorValue;
								locatorValue = f.clazz;
								valueOverridden = true;
								this.index = 0;
								return true;
							}
							index++;
							// Counts each field at most once, even if the text appears in several
							// of its options.
							break;
						}
					}

				}

			}

		}
		return false;
	}

	public BBField getField() {
		return field;
	}

	/**
	 * Expects {"response":{"value":...}} and uses the first element when value is an array. A
	 * ResponseCode other than "00" throws with ResponseDesc, and a missing ResponseCode throws
	 * with message. On success, printing ResponseDesc is best effort and its absence is ignored.
	 */
	private JsonElement parseResponse(String resp) {
		System.out.println("To Verify: " + resp);
		JsonReader reader = new JsonReader(new StringReader(resp));
		JsonElement el = new JsonParser().parse(reader).getAsJsonObject()
				.get("response").getAsJsonObject().get("value");
		if (el.isJsonArray()) {
			el = el.getAsJsonArray().get(0);
		}
		JsonElement desc = null;
		if (el.getAsJsonObject().get("ResponseCode") != null) {
			if (!"00".equals(el.getAsJsonObject().get("ResponseCode")
					.getAsString())) {
				throw new RuntimeException(el.getAsJsonObject()
						.get("ResponseDesc").getAsString());
			} else {
				try {
					System.out.println(el.getAsJsonObject()
							.get("ResponseDesc").getAsString());
				} catch (Exception e) {

				}

			}
		} else {
			desc = el.getAsJsonObject().get("message");
			throw new RuntimeException(desc.getAsString());
		}

		return el;
	}

	/**
	 * Maps portrait coordinates into landscape using the screen height. Example: a screen height
	 * of 480 and bounds (100,50,40,20) become (50, 480-100-40 = 340, 20, 40). It needs
	 * screenBounds to be non-null.
	 */
	private void rotateBounds() {

		if (bounds == null) {
			return;
		}
		int oldX = bounds.x;
		int oldY = bounds.y;
		int oldW = bounds.width;
		int oldH = bounds.height;
		bounds.x = oldY;
		bounds.y = screenBounds.height - oldX - oldW;
		bounds.width = oldH;
		bounds.height = oldW;
	}

	@Override
	public Dimension getSize() {

		// Same computation as getLocation, but a failed lookup is printed and rethrown with no
		// options fallback.
		if (bounds == null) {
			if (field != null) {
				Rectangle r = new Rectangle();
				r.x = (int) (field.origin.x * rate + xOffset);
				r.y = (int) (field.origin.y * rate + yOffset);
				r.width = (int) (field.size.width * rate);
				r.height = (int) (field.size.height * rate);
				bounds = r;
			} else {
				try {
					bounds = locateBounds();
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
			if (landscape) {
				rotateBounds();
			}
		}
		return new Dimension(bounds.width, bounds.height);
	}

	/**
	 * Picks element number index from the reply's Fields array, unwrapping a nested array. Offsets
	 * are added but rate is not applied. A field with no origin yields an empty rectangle at 0,0.
	 */
	private Rectangle locateBounds() {
		BBLocatorCommand cmd = this.buildLocatorCommand();
		cmd.operation = "locator";

		String er = sendCommand(cmd);
		System.out.println(er);
		JsonElement el = parseResponse(er);
		BBField f = null;
		el = el.getAsJsonObject().get("Fields").getAsJsonArray().get(index);
		if (el.isJsonArray()) {
			el = el.getAsJsonArray().get(0);
		}
		f = new Gson().fromJson(el, BBField.class);
		Rectangle r = new Rectangle();
		if (f.origin == null) {
			System.out.println("found element with no location, can be menu item");
			return r;
		}
		r.x = f.origin.x + xOffset;
		r.y = f.origin.y + yOffset;
		r.width = f.size.width;
		r.height = f.size.height;

		return r;
	}

	@Override
	public String getTagName() {

		return null;
	}

	@Override
	public String getText() {
		// Prefers the field's text and falls back to its label.
		if (field != null) {
			if (field.text != null) {
				return field.text;
			}
			return field.label;
		}
		return this.getAttribute("text");
	}

	@Override
	public boolean isDisplayed() {

		return false;
	}

	@Override
	public boolean isEnabled() {

		return false;
	}

	@Override
	public boolean isSelected() {

		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		// Sends each sequence as its own setvalue command, in order; a failed reply throws and
		// stops the rest.
		for (CharSequence k : keysToSend) {
			String kseq = k.toString();
			BBLocatorCommand cmd = this.buildLocatorCommand();
			cmd.operation = "setvalue";
			cmd.newValue = kseq;
			String er = sendCommand(cmd);
			this.parseResponse(er);
		}
	}

	@Override
	public void submit() {

	}

	public void setProperty(String prop, String value) {
		// Sends a click command carrying value as newValue.
		BBLocatorCommand cmd = this.buildLocatorCommand();
		cmd.operation = "click";
		cmd.newValue = value;
		String er = sendCommand(cmd);
		this.parseResponse(er);
	}

	public LocatorType getLocatorType() {
		return locatorType;
	}

	public String getLocatorValue() {
		return locatorValue;
	}

	public int getIndex() {
		return index;
	}

	/** How an element is located on the device: by field class, by text, or by part of the text. */
	public enum LocatorType {
		clazz, text, partial_text
	}

}
