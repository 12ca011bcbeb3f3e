/*
 * Drives the UI of an iOS app by posting text locator scripts over HTTP to a port reached through
 * the usbmux bridge, then parsing the JSON replies. runUiScript is the path every script command
 * takes. findElement and findElements ask for the "accessibilityFrame" and "isHidden" results of
 * the same locator, pair the two arrays by position, and turn the visible matches into
 * ElementFrame rectangles. Action methods send a script and pass the reply through isSuccess,
 * reporting failures with extractResult. isLandscape instead issues a GET on the "orientation"
 * path, and every request resolves its local port again through the DeviceTransform.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.IosVersionParser;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.utils.CachedPattern;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

public class UiScriptLocator {
	private final static Logger _log = Logger.getLogger(UiScriptLocator.class);

	// Captures x, y, width and height of an accessibility frame
	private static final CachedPattern ELEMENT_FRAME_PATTERN = CachedPattern.of("([-|\\d]+)\\S+\\s+([-|\\d]+)\\S+\\s+\\{([-|\\d]+)\\S+\\s+([-|\\d]+)");

	private final boolean landscape;
	private final IosUsbmuxDevice bridge;
	private final String host;
	private final String version;
	private final DeviceTransform transform;

	/**
	 * Holds the constructor's index argument; getVersion returns it.
	 */
	public final int versionCode;

	public UiScriptLocator(DeviceTransform transform, String host, IosUsbmuxDevice bridge, int index, boolean landscape, String version) {
		this.transform = transform;
		this.host = host;
		this.bridge = bridge;
		this.versionCode = index;
		this.landscape = landscape;
		this.version = version;
	}

	/**
	 * Builds the URL from the http scheme, the host resolved by DeviceUtils, the bridged local
	 * port and the given path after a slash.
	 */
	private URI buildUri(String uri) {
		int localPort = getBridgePort().getPort();

		String fullUri = "http://" + DeviceUtils.resolveHost(host) + ":" + localPort + "/" + uri;
		return URI.create(fullUri);
	}

	/**
	 * Puts a backslash before each single quote so a value can sit inside '...' in a script; null
	 * passes through as null.
	 */
	public static String escapeQuotes(String str) {
		return (str != null ? str.replace("'", "\\'") : null);
	}

	/**
	 * Posts the trimmed script as a form body to the "uiscript" path and returns the raw reply
	 * text. Any failure, checked or not, is rethrown wrapped in a RuntimeException.
	 */
	public String runUiScript(String locatorPath) {
		String res;
		try {
			// The log cap is taken before the optional prefix is added. The prefixed string is
			// only longer, so the substring stays in range, but the logged text then counts the
			// prefix within its 127 characters.
			int to = Math.min(127, locatorPath.length());
			if ("true".equals(AppConfiguration.getInstance().getProperty("ios.instrumentation.include.hidden.views"))) {
				locatorPath = "includeHiddenViews " + locatorPath;
			}
			_log.debug("locator: " + locatorPath.substring(0, to));

			int localPort = getBridgePort().getPort();

			String urlStr = "http://" + DeviceUtils.resolveHost(host) + ":" + localPort + "/uiscript";
			res = UsbHttpClient.open(bridge, getBridgePort(), host).postForm(urlStr, locatorPath.trim());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return res;
	}

	public ElementFrame getElementFrame(String locator, double scale, int index) {
		return findElement(locator, scale, index);
	}
	
	/**
	 * Returns zIndex, the element's position in the server's unsorted result, not its place after
	 * sorting. Sorted entry 0 can map to, say, zIndex 2, which is the value the "index:" script
	 * argument receives.
	 */
	public int resolveIndex(String locator, int index) {
		ElementFrame elementFrame = findElement(locator, 1, index);
		return elementFrame.zIndex;
	}

	/**
	 * Unlike findElement, the frames are neither scaled nor sorted, and an error reply is not
	 * checked before the "isHidden" request is sent.
	 */
	public ArrayList<ElementFrame> findElements(String locator) {
		_log.debug("Locator: " + locator);
		String echoResponse = null;
		String framesResponse = runUiScript(locator + " accessibilityFrame");
		String hiddenResponse = runUiScript(locator + " isHidden");
		_log.debug(framesResponse);
		_log.debug(hiddenResponse);

		JsonArray result = parseArray(framesResponse);
		JsonArray hiddenFlags = parseArray(hiddenResponse);
		// Hidden flags are used only when both arrays have the same length; otherwise every
		// matched frame counts as visible.
		boolean isOnlyTag = (result.size() == hiddenFlags.size());

		ArrayList<ElementFrame> xLocations = new ArrayList<ElementFrame>();
		for (int i = 0; i < result.size(); i++) {
			ElementFrame frm = new ElementFrame();
			Matcher matcher = ELEMENT_FRAME_PATTERN.matcher(result.get(i).getAsString());
			boolean isHidden = isOnlyTag && hiddenFlags.get(i).getAsBoolean();
			// Frames that fail the pattern or are hidden are skipped, but zIndex keeps the
			// original position. With three frames where the second is hidden, the list holds
			// zIndex 0 and 2.
			if (matcher.find() && !isHidden) {
				int x = Integer.parseInt(matcher.group(1));
				int y = Integer.parseInt(matcher.group(2));
				int w = Integer.parseInt(matcher.group(3));
				int h = Integer.parseInt(matcher.group(4));
				frm.rec = new Rectangle(x, y, w, h);
				frm.zIndex = i;
				xLocations.add(frm);
			}
		}
		if (xLocations.size() == 0) {
			// When nothing is visible, the exception text is whatever extractResult pulls from the
			// frames reply.
			throw new ElementNotFoundException(extractResult(framesResponse));
		}
		return xLocations;
	}
	
	public int getVersion() {
		return versionCode;
	}
	
	private ElementFrame findElement(String locator, double scale, int index) {
		_log.debug("Locator: " + locator);
		String echoResponse = null;
		String framesResponse = runUiScript(locator + " accessibilityFrame");
		int indexError = framesResponse.indexOf("\"error\":\"");
		if (indexError >= 0) {
			// The message keeps the text after the "error":" key up to the next "," separator, so
			// only the error string of a flat JSON reply is shown.
			throw new RuntimeException("Locator error: " + locator + ", error: " + framesResponse.substring(indexError + "\"error\":\"".length()).split("\",\"")[0]);
		}
		String hiddenResponse = runUiScript(locator + " isHidden");
		_log.debug("Element locator - " + locator + ", accessibility frames: " + framesResponse);
		_log.debug("Element locator - " + locator + ", isHidden: " + hiddenResponse);

		JsonArray result = parseArray(framesResponse);
		JsonArray hiddenFlags = parseArray(hiddenResponse);

		boolean isOnlyTag = (result.size() == hiddenFlags.size());
		
		ArrayList<ElementFrame> xLocations = new ArrayList<ElementFrame>();
		for (int i = 0; i < result.size(); i++) {
			ElementFrame frm = new ElementFrame();
			Matcher matcher = ELEMENT_FRAME_PATTERN.matcher(result.get(i).getAsString());		
			boolean isHidden = isOnlyTag && hiddenFlags.get(i).getAsBoolean();
			if (matcher.find() && !isHidden) {
				// Each value is scaled and then truncated toward zero by the int cast, so 101 at
				// scale 0.5 gives 50.
				int x = (int) (Integer.parseInt(matcher.group(1)) *  scale);
				int y = (int) (Integer.parseInt(matcher.group(2)) *  scale);
				int w = (int) (Integer.parseInt(matcher.group(3)) *  scale);
				int h = (int) (Integer.parseInt(matcher.group(4)) *  scale);

				frm.rec = new Rectangle(x, y, w, h);
				frm.zIndex = i;

				xLocations.add(frm);
			}
		}
		if (xLocations.size() == 0) {
			throw new ElementNotFoundException(extractResult(framesResponse));
		}
		boolean isLandscape = resolveLandscape(ELEMENT_FRAME_PATTERN.getPattern(), this.landscape);
		Collections.sort(xLocations, (isLandscape ? new LandscapeOrderComparator() : new PortraitOrderComparator()));
		// The index applies to the sorted list; an index at or beyond its size ends in
		// ElementNotFoundException.
		if (xLocations.size() > index) {
			ElementFrame locations = xLocations.get(index);
			// focused records the orientation result that chose the comparator.
			locations.focused = isLandscape;
			return locations;
		}
		throw new ElementNotFoundException("element in this index doesn't exist");
	}

	/**
	 * Returns relativeScale unchanged unless the device asks for native scale adaptation. In that
	 * case it compares the window frame with the device size. With a 375x667 window and a 750x1334
	 * device, scale 2 stays 2, and scale 1 becomes 750/375 = 2.0.
	 */
	public double computeRate(double relativeScale, int devWidth, int devHeight, AbstractDeviceInfo iOSDev2) {
		if (iOSDev2.getIosDevice().needsNativeScaleRateAdaptation()) {
			String framesResponse = runUiScript("window accessibilityFrame");
			_log.debug(framesResponse);

			int indexError = framesResponse.indexOf("\"error\":\"");
			if (indexError >= 0) {
				throw new RuntimeException("Locator error: window accessibilityFrame, error: " + framesResponse.substring(indexError + "\"error\":\"".length()).split("\",\"")[0]);
			}

			JsonArray result = parseArray(framesResponse);

			int realWidth = 0;
			int realHeight = 0;

			// Keeps the size of the last frame that matches, or stops early at the first frame
			// placed at the origin.
			for (int i = 0; i < result.size(); i++) {
				Matcher matcher = ELEMENT_FRAME_PATTERN.matcher(result.get(i).getAsString());
				if (matcher.find()) {
					int x = Integer.parseInt(matcher.group(1));
					int y = Integer.parseInt(matcher.group(2));
					realWidth = Integer.parseInt(matcher.group(3));
					realHeight = Integer.parseInt(matcher.group(4));

					if (x == 0 && y == 0) {
						break;
					}
				}
			}

			if (realHeight != 0 || realWidth != 0) {
				// The variables are reused: realWidth becomes the window's shorter side and
				// realHeight the device's shorter side.
				realWidth = Math.min(realHeight, realWidth);
				realHeight = Math.min(devWidth, devHeight);
				if (realWidth * relativeScale != realHeight) {
					relativeScale = realHeight / ((double) realWidth);
				}
			}
		}
		return relativeScale;
	}

	/**
	 * Queries the window only when landscape is requested and the parsed version is 8 or above;
	 * the parameter shadows the static pattern of the same name.
	 */
	private boolean resolveLandscape(Pattern ELEMENT_FRAME_PATTERN, boolean landscape) {
		boolean isLandscape = landscape;
		if (isLandscape && IosVersionParser.parseVersion(version) >= 8) {
			String framesResponse = runUiScript("window accessibilityFrame");
			_log.debug(framesResponse);

			int indexError = framesResponse.indexOf("\"error\":\"");
			if (indexError >= 0) {
				throw new RuntimeException("Locator error: window accessibilityFrame, error: " + framesResponse.substring(indexError + "\"error\":\"".length()).split("\",\"")[0]);
			}

			JsonArray result = parseArray(framesResponse);
			Rectangle realRec = null;
			long realArea = 0;
			for (int i = 0; i < result.size(); i++) {
				Matcher matcher = ELEMENT_FRAME_PATTERN.matcher(result.get(i).getAsString());
				if (matcher.find()) {
					int x = Integer.parseInt(matcher.group(1));
					int y = Integer.parseInt(matcher.group(2));
					int w = Integer.parseInt(matcher.group(3));
					int h = Integer.parseInt(matcher.group(4));

					Rectangle rec = new Rectangle(x, y, w, h);
					// Keeps the largest frame placed at the origin; its area is stored as a long.
					if (x == 0 && y == 0 && rec.width * rec.height > realArea) {
						realArea = (long) rec.width * rec.height;
						realRec = rec;
					}
				}
			}

			// If that frame is wider than it is tall, landscape is reported as false.
			if (realRec != null && realRec.width > realRec.height) {
				isLandscape = false;
			}
		}
		return isLandscape;
	}

	/**
	 * Expects a JSON object holding a "result" array; any other shape throws from Gson or the null
	 * lookup.
	 */
	private JsonArray parseArray(String str) {
		JsonReader reader = new JsonReader(new StringReader(str));
		return new JsonParser().parse(reader).getAsJsonObject().get("result").getAsJsonArray();
	}

	/**
	 * Costs two frame lookups and then a touch addressed by the server-side zIndex, not by the
	 * caller's sorted index.
	 */
	public void click(String locator, int index) {
		int zIndex = resolveIndex(locator, index);
		String echoResponse = null;
		echoResponse = runUiScript(locator + " index:" + zIndex + " touch");
		if (!isSuccess(echoResponse)) {
			throw new RuntimeException(extractResult(echoResponse));
		}
	}

	/**
	 * Returns true whenever any reply came back, whatever it says; exceptions yield false.
	 */
	public boolean tryCloseKeyboard() {
		String echoResp = null;
		try {
			echoResp = runUiScript("window closeKeyboardIfOpen");
			_log.debug(echoResp);
		} catch (Exception ignore) {
		}
		return echoResp != null;
	}

	public String getAttribute(String locator, int index, String action) {
		// An explicit "index:" already in the locator takes precedence over the index argument.
		if (!locator.contains("index:"))
			locator += " index:" + index;
		String echoResponse = runUiScript(locator + " " + action);
		_log.debug(echoResponse);

		if (!isSuccess(echoResponse)) {
			throw new RuntimeException(extractResult(echoResponse));
		}
		try {
			JsonReader reader = new JsonReader(new StringReader(echoResponse));
			JsonElement result = new JsonParser().parse(reader).getAsJsonObject().get("result");
			if (result == null) {
				return null;
			}
			// Array results return their first element serialised as JSON, so a string comes back
			// quoted: ["abc"] yields "abc" in quotes, while a plain result uses getAsString.
			if (result.isJsonArray()) {
				JsonArray arr = result.getAsJsonArray();
				if (arr.size() == 0 || arr.get(0).isJsonNull()) {
					return null;
				}
				JsonElement el = arr.get(0);
				return new Gson().toJson(el);
			}
			return result.getAsString();
		} catch (Exception e) {
			_log.error("Failed to parse result: " + echoResponse, e);
			return null;
		}
	}

	public void scrollToCell(String cellType, String label, int section, int row) {
		String echoResponse;
		// Finds table cells whose cellType attribute equals the quoted label and scrolls to their
		// parent cell; section and row do not appear in the script.
		echoResponse = runUiScript("tableViewCell all label " + cellType + ":'" + escapeQuotes(label) + "' parent tableViewCell scrollTo");
		if (!isSuccess(echoResponse)) {
			throw new RuntimeException(extractResult(echoResponse));
		}
	}
	
	/**
	 * Reads only the first line of the reply body and answers true if it contains "landscape"; any
	 * failure is rethrown as a RuntimeException.
	 */
	public boolean isLandscape() {
		String uri = "orientation";
		
		UsbHttpClient client = UsbHttpClient.open(bridge, getBridgePort(), host);
		
		URI addr = buildUri(uri);
		HttpGet httpGet = new HttpGet(addr);
		try {
			HttpResponse response = client.execute(httpGet);

			String str;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
				str = in.readLine();
			} catch (Exception e) {
				_log.error("Cant read response.",e);
				throw new RuntimeException(e);
			}
			_log.debug(str);
			return str.contains("landscape");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * A reply beginning with an error key fails at once. Otherwise it is parsed as a map, and only
	 * a non-null "error" value fails it. Unparseable text counts as success, so {"error":null} and
	 * plain text both pass.
	 */
	private static boolean isSuccess(String response) {
		if (response.startsWith("{\"error\":"))
			return false;
		try {
			Type typeOfHashMap = new StringMapTypeToken().getType();
			Map<String, Object> map = new Gson().fromJson(response, typeOfHashMap);
			return !(map != null && map.containsKey("error") && map.get("error") != null);
		} catch (RuntimeException e) {
			_log.debug(e.getMessage(), e);
			return true;
		}
	}

	/**
	 * setText is checked. The "textDidChange" follow-up runs only for non-empty text, has no
	 * index, and its reply is not checked.
	 */
	public void sendText(String locator, int index, CharSequence text) {
		String echoResponse = null;
		echoResponse = runUiScript(locator + " index:" + index + " setText:'" + escapeQuotes(text.toString()) + "'");
		if (!isSuccess(echoResponse)) {
			throw new RuntimeException(extractResult(echoResponse));
		}
		if (!text.toString().isEmpty())
			runUiScript(locator + " textDidChange:'" + escapeQuotes(text.toString()) + "'");
	}

	/**
	 * Selects the row in the given component of the picker the locator finds; a null index leaves
	 * the choice of the match to the locator.
	 */
	public void selectComponentRow(Integer index, String locator, int component, int row) {
		String target = index == null ? locator : locator + " index:" + index;
		// The row and component numbers go straight into the script, and the reply is checked like
		// the other actions.
		String echoResponse = runUiScript(target + " selectRow:" + row + " inComponent:" + component);
		if (!isSuccess(echoResponse)) {
			throw new RuntimeException(extractResult(echoResponse));
		}
	}

	/**
	 * Always appends the index, does no success check, and returns what extractResult yields,
	 * which may be the error text.
	 */
	public String runCommand(String locator, int index, String action) {
		locator += " index:" + index;
		String echoResponse = runUiScript(locator + " " + action);
		return extractResult(echoResponse);
	}

	/**
	 * A missing result throws with the "reason" text. An array result yields its first element, or
	 * "" when empty. Otherwise an "error" value takes precedence over the result, so the error is
	 * only read when the result is not an array.
	 */
	private static String extractResult(String echoResponse) {
		JsonReader reader = new JsonReader(new StringReader(echoResponse));
		JsonObject result = new JsonParser().parse(reader).getAsJsonObject();

		if (result.get("result") == null) {
			throw new RuntimeException(result.get("reason").getAsString());
		}
		if (result.get("result").isJsonArray()) {
			JsonArray resultArr = result.get("result").getAsJsonArray();
			return resultArr.size() > 0 ? resultArr.get(0).getAsString() : "";
		} else {
			if (result.get("error") != null) {
				return result.get("error").getAsString();
			} else {
				return result.get("result").getAsString();
			}
		}
	}

	/**
	 * Each call maps BridgePort.UI through the transform, so the port is never cached here.
	 */
	private BridgePort getBridgePort() {
		return transform.transform(BridgePort.UI);
	}
}
