/*
 * Lets Selenium-style callers find and act on elements inside a device's web view by building
 * JavaScript programs and sending them with Device.sendCommand. initScript assembles each program
 * from these parts in order: a header of variables, the iframe setup, a locator script chosen by
 * method, a platform identification part, an action script and a platform trailer. Script text is
 * loaded once into static fields by initScripts, which every initScript call runs first. Element
 * geometry is computed lazily: getLocation and getSize call initLocation, whose point, size and
 * webLocationOfElement stay cached until resetLocation. The static dump methods run a chunked dump
 * script. When the first chunk holds stub markers, they fetch the missing pieces on a shared
 * thread pool through MissingWebValues and splice them back in.
 */
package com.torlelin.device;

import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.appiphone.uinative.UiDumpTextExtractor;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.k.util.Asserts;
import com.torlelin.k.util.Invokers;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.StringHolder;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class HybridWebElement implements WebElement{

	static Logger log = Logger.getLogger(HybridWebElement.class);
	private Device device;
	/**
	 * Locator type name; initScript uses it to pick the locator script and throws on names it does
	 * not know.
	 */
	private String method;
	/**
	 * Locator text for method. It may end with ";__iframe_name=..." or ";__iframe_id=...", which
	 * makes initScript add the frame setup script and makes initLocation offset positions by the
	 * frame.
	 */
	private String value;
	/**
	 * Which match of the locator the scripts act on; passed as the JS variable index.
	 */
	private int index;
	private WebElement webViewElement = null;
	/**
	 * Set by initLocation, cleared by resetLocation; while true, getLocation and getSize return
	 * the cached values without a device round trip.
	 */
	private boolean locationInit = false;
	private org.openqa.selenium.Point point;
	private Dimension size;
	private Rectangle webLocationOfElement;
	/**
	 * Starts true, is reset to false at the start of each position lookup, and is then set from
	 * the script's first result field or by a corrective scroll; isDisplayed reports it.
	 */
	private boolean scrollMade = true;
	/**
	 * When true, getElementPositionProps skips both the top-border scroll correction and the "not
	 * visible" exception.
	 */
	private boolean ignoreElementLocation = false;
	/**
	 * Amount of the last corrective upward scroll, handed to setViewport together with scrollMade.
	 */
	int scrollVal;
	
    public boolean isAutoScroll() {
		return autoScroll;
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}


	/**
	 * Sent as the params of the getPosition script in initLocation, telling the script whether it
	 * may scroll the element into view.
	 */
	private boolean autoScroll = true;
	/**
	 * Stays false unless setChrome is called; when true, Android uses the same header,
	 * identification and trailer parts as iOS instead of the javascript: wrapper.
	 */
	private boolean chrome = false;

	private static final String OS_ANDROID =  "android";
    private static final String OS_IOS = "ios";
    private static final String OS_WINDOWS_PHONE = "wp8";
    private static final String OS_BB = "bb";
    
    /**
     * Forms the JSON key that completeMissingWebEntries searches for, as "__s4un__": followed by a
     * decimal id.
     */
    private static final String stubProperty = "__s4un__";
    private static final String somethingLeftProperty = "some_t_H_i_N_g_L_e_f_t__";
    private static final String AUX_WEB_PROPS_NAME = "additional.web.identifiers";
    /**
     * JS array literal injected into every dump script as experiMoreAttrs; it stays "[]" unless
     * initScripts finds non-blank entries in the configuration property.
     */
    private static String auxWebPropsJs = "[]";

	/**
	 * Created on first use by fetchMissingWebChunk and shared by all instances; being a cached
	 * pool, it reuses idle threads and creates new ones as needed.
	 */
	static private ExecutorService missingWebChunksFetchers = null;

	
	/**
	 * Registers the web view with the device settings on construction, so later coordinate
	 * conversions work against this view.
	 */
	public HybridWebElement(Device device, String method, String value, int index, WebElement webViewElement, boolean ignoreElementLocation) {
		this.device = device;
		this.method = method;
		this.value = value;
		this.index = index;
		this.webViewElement = webViewElement;
		this.ignoreElementLocation = ignoreElementLocation;
		device.getDeviceSettings().setElement(webViewElement);
	}

	/**
	 * Coordinate form: the locator value is empty, index is 0 and point is preset to (x, y), which
	 * click sends as coordX and coordY. locationInit stays false, so a later getLocation replaces
	 * point with a looked-up position.
	 */
	public HybridWebElement(Device device, String method, WebElement webViewElement, int x, int y, boolean ignoreElementLocation) {
		this.device = device;
		this.method = method;
		value = "";
		index = 0;
		this.webViewElement = webViewElement;
		this.ignoreElementLocation = ignoreElementLocation;
		point = new Point(x, y);
		device.getDeviceSettings().setElement(webViewElement);
	}
	
	@Override
	public void clear() {
	}

	/**
	 * Sends the clickEvent action with coordinates taken from point if it is set (by the
	 * coordinate constructor or an earlier lookup), else (0, 0). Only the extracted result is
	 * logged; failures do not throw here.
	 */
	@Override
	public void click() {
		int x = 0, y = 0;
		if (point != null) {
			x = point.getX();
			y = point.getY();
		}
		StringBuffer sb = initScript(device, "*", method, "clickEvent", value, index, null, x, y, chrome);
		String result = device.sendCommand(webViewElement, 0, sb.toString(), 10000L);
		log.debug(JSResult.extractResult(result));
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
	 * Runs getPositions for all matches and returns this element positioned on the visible match
	 * numbered occurrence (0-based among visible ones), or null when fewer are visible. Example:
	 * matches A hidden, B visible, C visible with occurrence 1: B makes position 0 and C makes 1,
	 * so point and size end at C.
	 */
	public HybridWebElement getLocations(Rectangle visibility, boolean useTransparentPixels, int occurrence) {
		StringBuffer sb = initScript(device, "*", method, "getPositions", value, index, String.valueOf(true) , chrome);
		String result = device.sendCommand(webViewElement, 0, sb.toString(), 10000L);
        result = JSResult.extractResult(result);
        int position = -1;
        WebElemetsPoss webElemetsPoss = new WebElemetsPoss(result);
        // The ";W;H;" prefix makes the split by ';' in getValuesAfterScript yield an empty field
        // 0, the screen width and height at 1 and 2, and the client rect fields from 3 onward,
        // matching the layout getWebElementPosition reads.
        String defaults = ';'+String.valueOf(webElemetsPoss.screenWidth)+';'+String.valueOf(webElemetsPoss.screenHeight)+';';
        for (ClientRectPoss clientRect : webElemetsPoss.allElements) {
            // Overwrites point, size and webLocationOfElement for each match, so after a null
            // return they hold the last match's values.
            initLocation(false, defaults + clientRect.toString());
            if (ElementFinder.getInstance().isVisible(visibility, new Rectangle(point.getX(), point.getY(), size.width, size.height), useTransparentPixels)) {
                position++;
            } else {
                continue;
            }
            if (occurrence == position) {
                return this;
            }
        }
       return null;
	}
	
	public Rectangle getWebLocationOfElement() {
		return webLocationOfElement;
	}

    /**
     * iOS devices go through getIosWebElement. Elsewhere a purely numeric argument such as "2" or
     * "-1" is taken as a web view index, and any other text is taken as a locator at index 0.
     */
    public static WebDumpFetcher createWebDump(Device device, String webTestParams) {
        WebElement webView;
        if (device instanceof IosDevice) {
        	webView = HybridWebElement.getIosWebElement((IosDevice) device, webTestParams);
        } else if (webTestParams != null && webTestParams.matches("-?\\d+")) {
        	webView = device.findElement(null, Integer.parseInt(webTestParams), null);
        } else {
        	webView = device.findElement(webTestParams, 0, null);
        }
        return new WebDumpFetcher(device, webView, null, NullProgressListener.getInstance());
    }

    public static WebDumpFetcher createWebDump(Device device, WebElement webView, ProgressListener listener) {
        return new WebDumpFetcher(device, webView, null, listener);
    }

    public static String fetchWebDump(Device device, WebElement webView, boolean returnEverything, UiNode rootNode, ProgressListener listener) {
    	return fetchWebDumpLow(device, new DumpWebValueResolver(rootNode, webView), returnEverything, listener);
    }

    public static String fetchWebDump(Device device, String baseUrl, int webViewIndex, boolean returnEverything, ProgressListener listener) {
    	return fetchWebDumpLow(device, new IndexedLocatorResolver(baseUrl, webViewIndex), returnEverything, listener);
    }

    /**
     * Dumps are always fetched as chunk 0; any later chunks are reached only through the
     * stub-completion path.
     */
    public static String fetchWebDumpLow(Device device, ValueResolver valueResolver, boolean returnEverything, ProgressListener listener) {
    	StringHolder result = new StringHolder();
    	fetchWebEntryChunk(0, device, valueResolver, returnEverything, result, listener);
    	return result.toString();
    }

    /**
     * Only chunk 0 gets its stubs completed. A null or empty extracted result is stored as "", so
     * the caller never sees null.
     */
    static void fetchWebEntryChunk(int chunkIndex, Device device, ValueResolver valueResolver, boolean returnEverything, StringHolder accumulate, ProgressListener progressListener) {
		String jsScript = runJsOnDevice(chunkIndex, device, valueResolver, returnEverything);
		
		if (chunkIndex == 0) {
			jsScript = completeMissingWebEntries(jsScript, device, valueResolver, returnEverything, progressListener);	// returnEverything == chrome
		}

    	
    	jsScript = JSResult.extractResult(jsScript);

    	accumulate.set((jsScript == null || jsScript.isEmpty()) ? "" : jsScript);
    }
    
    private static String runJsOnDevice(int chunkIndex, Device device, ValueResolver valueResolver, boolean returnEverything) {
    	
    	// The dump size budget passed to the script is scaled from getDumpSizeBudget(): 12/25 of it for the
    	// first chunk and 17/20 for later ones. For a value of 1000 that gives 480 and 850.
    	String port2 = String.valueOf(chunkIndex == 0 ? device.getDumpSizeBudget() * 12L / 25L : device.getDumpSizeBudget() * 17L / 20L);
		// The dump locator makes the document the root element. The size budget travels in the
		// value slot and the chunk number in the index slot of the header.
		StringBuffer initScript = initScript(device, "*", "dump", "dump", port2, chunkIndex, null, returnEverything);
		String dumpJs = initScript.toString();
    	return Invokers.callString(new ResolvedValueSupplier(valueResolver, device, dumpJs));
    }
    
    /**
     * The counter is raised before the task is submitted, so waitUntilEverythingReady sees the
     * pending work even if the task has not started yet.
     */
    static void fetchMissingWebChunk (Device device, ValueResolver valueResolver, boolean returnEverything, MissingWebValues queue) {
    	queue.incFetchingThreads();
    	if (missingWebChunksFetchers == null)
    		missingWebChunksFetchers = Executors.newCachedThreadPool(new NamedThreadFactory("Missig chunk fetcher"));
    	missingWebChunksFetchers.submit(new WebChunkParser(device, valueResolver, returnEverything, queue));
    }
    
    /**
     * Splits the chunk into literal text and placeholder holders, one per stub marker, and returns
     * the joined text after the values have arrived or the wait gave up. Example:
     * {"a":1,"__s4un__":7} gives the literal {"a":1, then a child holder holding "__s4un__":7
     * registered as stub 7, then the literal }.
     */
    private static String completeMissingWebEntries(String chunkStr, Device device, ValueResolver valueResolver, boolean returnEverything, ProgressListener progressListener) {
    	final String subStub = '\"' + stubProperty + '\"' + ':';
    	if (chunkStr != null && chunkStr.contains(subStub)) {
    		MissingWebValues chunksToSubstitute = new MissingWebValues (progressListener);
    		// Progress stays paused while markers are registered, so the rising count of known ids
    		// is not shown as partial progress before the scan ends.
    		chunksToSubstitute.setProgressUpdatePaused(true);
    		fetchMissingWebChunk(device, valueResolver, returnEverything, chunksToSubstitute);
    		
			int first = 0, new_first = 0;
			StringHolder first_shared = new StringHolder();
    		// new_first always points just past the previous marker's digits, so each search
    		// resumes after the text already copied.
    		while ((first = chunkStr.indexOf(subStub, new_first)) >= 0) {
    			first_shared.append(chunkStr, new_first, first);
    			new_first = first + subStub.length();
    			
    			// Reads the decimal id after the colon; the marker must be followed by digits and
    			// then '}', ',' or '.', which the assertion checks.
    			int n = 0;
    			for (; chunkStr.charAt(new_first) >= '0' && chunkStr.charAt(new_first) <= '9'; ++new_first)
    				n = n * 10 + chunkStr.charAt(new_first) - '0';
    			
    			Asserts.checkTrue(chunkStr.charAt(new_first) == '}' || chunkStr.charAt(new_first) == ',' || chunkStr.charAt(new_first) == '.' ,
    					"Found \"" + stubProperty + "\":" + n + chunkStr.charAt(new_first) + " rather than \"" + stubProperty + "\":" + n + "}", log);
    			
    			// The child holder starts as the marker text itself; addStub or a later
    			// setStubValue replaces it with the fetched value, and a holder whose value never
    			// arrives keeps the marker text.
    			chunksToSubstitute.addStub(n, first_shared.addChild(chunkStr.substring(first, new_first)));
    		}
    		// Copies the tail after the last marker; without it the text after the final stub
    		// would be lost.
    		first_shared.append(chunkStr, new_first);
        	chunksToSubstitute.setProgressUpdatePaused(false);
        	// Returns once no fetcher is pending, or once a 30000 ms window passes in which no new
        	// stub became ready.
        	chunksToSubstitute.waitUntilEverythingReady(30000L);
    		return first_shared.toString();
    	} else {
        	// With no stubs to wait for, progress is shown as 1 of a 0..2 range.
        	if (progressListener != null) {
        		progressListener.setMinMaxBounds(0, 2);
        		progressListener.setProgressStat(1);
        	}
        	return chunkStr;
    	}
    }
    
	@Override
	public String getAttribute(String name) {
		// The name "dump", in any case, returns the text of a fresh dump of the first web view;
		// any other name is read as a DOM property, with "text" mapped to textContent by
		// initScript.
		if ("dump".equalsIgnoreCase(name)) {
			WebElement webElement = device.findElement(null, 0, null);
			return UiDumpTextExtractor.getTextInDump(createWebDump(device, webElement, null), null, false, null);
		} else {
			StringBuffer sb = initScript(device, "*", method, "getProperty", value, index, name, chrome);
			String result = device.sendCommand(webViewElement, 0, sb.toString(), 10000L);
			result = JSResult.extractResult(result);
			log.debug(name+"="+result);
			return result;
		}
	}

	public JSResult getProperty(String name) {
		StringBuffer sb = initScript(device, "*", method, "getProperty", value, index, name, chrome);
		return JSResult.createJSResult(device.sendCommand(webViewElement, 0, sb.toString(), 10000L));
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public Point getLocation() {
		if (!locationInit) {
			initLocation(true, null);
		}
		return point;
	}

	/**
	 * Returns 0 when the result is empty or the script reports failure, and throws when a
	 * successful result is not an integer.
	 */
	public int getElementCount() {
		StringBuffer sb = initScript(device, "*", method, "countElements", value, index, null, chrome);
		String command = sb.toString();
		String elementsCount = device.sendCommand(webViewElement, 0, command, 10000L);

		JSResult result = JSResult.createJSResult(elementsCount);
		elementsCount = result.getResult();

		log.debug("Element count javascript output: " + elementsCount);
		int counter = 0;
		if (elementsCount != null && elementsCount.length() > 0) {
			if (result.isSucceed()) {
				try {
					counter = Integer.parseInt(elementsCount);
				} catch (NumberFormatException e) {
					log.error("Cannot count web elements " + e.getMessage());
					throw new RuntimeException("Couldn't count elements");
				}
			} else {
				if (result.getMessage() != null) {
					log.debug(result.getMessage());
				} else {
					log.debug("Count elements failed. Could not retrive error message");
				}
			}

		}

		return counter;

	}

	/**
	 * Same result handling as getElementCount, but limited to an area whose bounds reach the
	 * script as JS variable declarations.
	 */
	public int getElementCountIn(Rectangle area) {
		// Example: Rectangle(10, 20, 30, 40) gives "var x=10; var y=20; var width=30; var
		// height=40;", which initScript places just before the countElementsIn script.
		String varDeclaration = "var x=" + Integer.toString(area.x) + "; var y=" + Integer.toString(area.y)
				+ "; var width=" + Integer.toString(area.width) + "; var height=" + Integer.toString(area.height) + ";";
		StringBuffer sb = initScript(device, "*", method, "countElementsIn", value, index, varDeclaration, chrome);
		String command = sb.toString();
		String elementsCount = device.sendCommand(webViewElement, 0, command, 10000L);
		JSResult result = JSResult.createJSResult(elementsCount);
		elementsCount = result.getResult();

		log.debug("Element count javascript output: " + elementsCount);
		int counter = 0;
		if (elementsCount != null && elementsCount.length() > 0) {
			if (result.isSucceed()) {
				try {
					counter = Integer.parseInt(elementsCount);
				} catch (NumberFormatException e) {
					log.error("Cannot count web elements " + e.getMessage());
					throw new RuntimeException("Couldn't count elements");
				}
			} else {
				if (result.getMessage() != null) {
					log.debug(result.getMessage());
				} else {
					log.debug("Count elements failed. Could not retrive error message");
				}
			}

		}

		return counter;
	}

	/**
	 * Field layout: [0] scroll flag, [1] and [2] passed as the third and fourth viewport
	 * arguments, [3] and [4] as the first and second, and [5]..[8] as the element's x, y, width
	 * and height. Each value is parsed as a double and truncated, so "12.7" becomes 12.
	 */
	private Rectangle getWebElementPosition (String[] parseResult) {
        // The viewport is updated as a side effect on every position parse, before the element
        // rectangle is built.
        device.getDeviceSettings().setViewport((int)Double.parseDouble(parseResult[3]),
                (int)Double.parseDouble(parseResult[4]), (int)Double.parseDouble(parseResult[1]),
                (int)Double.parseDouble(parseResult[2]), scrollMade, scrollVal, -1);
        return new Rectangle((int)Double.parseDouble(parseResult[5]), (int)Double.parseDouble(parseResult[6]),
                (int)Double.parseDouble(parseResult[7]), (int)Double.parseDouble(parseResult[8]));
	}

	/**
	 * Gets the element's web rectangle either by running the getPosition script or by parsing an
	 * already fetched ';'-separated result, then converts it to device coordinates and marks the
	 * location as known.
	 */
	private void initLocation(boolean isScript, String jsResult) {
		scrollMade = false;
        Rectangle rect;
		if (isScript) {
			StringBuffer sb = initScript(device, "*", method, "getPosition", value, index, String.valueOf(autoScroll), chrome);
            rect = getElementPositionProps(sb);
		} else{
	        rect = getValuesAfterScript(jsResult);
		}
        // Example: value "#btn;__iframe_id=f1" gives {"id", "f1"}, so the frame element f1 is
        // located and its x and y are added to the element rectangle.
        String[] iframeLocator;
        // Inside an iframe the position is measured again for the frame element, and the
        // adjusted element rectangle is shifted by the frame's position.
        if ((iframeLocator = createIFrameLocatorValue(value)) != null) {
            Rectangle frameRect = new Rectangle(rect);
            device.getDeviceSettings().setViewportBounds(frameRect);
            StringBuffer sb = initScript(device, "*", iframeLocator[0], "getPosition", iframeLocator[1], 0, null, chrome);
            Rectangle iframeRect = getElementPositionProps(sb);
            frameRect.translate(iframeRect.x, iframeRect.y);
            rect = frameRect;
        }
        // Kept in web coordinates; doForcedScroll reads it back to build its locator value.
        webLocationOfElement = rect;
        point = device.getDeviceSettings().toDevicePoint(rect.x, rect.y);
        size = device.getDeviceSettings().toDeviceDimension(rect.width, rect.height);
		locationInit = true;
	}

    /**
     * Runs a position script and returns the element rectangle, updating scrollMade and possibly
     * scrolling the page. It throws when the script fails, or when the element is reported not
     * visible and no correction was made.
     */
    private Rectangle getElementPositionProps(StringBuffer sb) {
        String result;
        result = device.sendCommand(webViewElement, 0, sb.toString(), 10000L);
        JSResult jsResult = JSResult.createJSResult(result);
        String res = jsResult.getResult();
        String[] allVals = null;
        if (!jsResult.isSucceed()) {
            throw new RuntimeException("element wasn't found");
        } else {
            allVals = res.split(",");
            scrollMade = Boolean.parseBoolean(allVals[0]);
            // When the first run reports a scroll, the position is fetched again with scrolling
            // allowed so the coordinates reflect the scrolled layout. The css-and-location methods
            // skip this rerun, and the OR keeps scrollMade true.
            if (scrollMade && !"cssAndLocation".equals(method) && !"cssAndLocationForced".equals(method)) {
                sb = initScript(device, "*", method, "getPosition", value, index, String.valueOf(true), chrome);
                result = device.sendCommand(webViewElement, 0, sb.toString(), 10000L);
                jsResult = JSResult.createJSResult(result);
                res = jsResult.getResult();
                if (!jsResult.isSucceed()) {
                    throw new RuntimeException("element wasn't found");
                } else {
                	allVals = res.split(",");
                	scrollMade |= Boolean.parseBoolean(allVals[0]);
                }
            }
        }
        
        boolean positionCorrected = false;
        // A "may_not_scroll_" marker in field 10 only logs a warning and, through the else, also
        // skips the top-border correction below.
        if (!scrollMade && allVals.length > 10 && allVals[10].startsWith("may_not_scroll_")) {
        	log.warn("element was found, but scrolling to the element is impossible because element or one of element parents have transform style");
        }

        // an element lying near the top border of the view is scrolled back inside it
        else if (!ignoreElementLocation && allVals.length > 6) {
			// Field 6 is the element's offset from the visible top and field 4 the amount the page
			// can still scroll up; the correction runs only for offsets from -100 up to 99.
			int topShiftFromVisibile = (int) Double.parseDouble(allVals[6]);
			int howMuchCanBeScrolled = (int) Double.parseDouble(allVals[4]);
			if (topShiftFromVisibile < 100 && topShiftFromVisibile >= -100) {
				if (scrollMade || howMuchCanBeScrolled > 0) {
					int visibilityShiftMade;
					// Example: offset 30 and scrollable 50 give 80, which is below 100, so the
					// page scrolls by -50 and field 6 becomes 80. Offset 30 and scrollable 90 give
					// 120, so the scroll is cut to 70 and field 6 becomes 100.
					if (topShiftFromVisibile + howMuchCanBeScrolled < 100) {
						visibilityShiftMade = topShiftFromVisibile + howMuchCanBeScrolled;
					} else {
						howMuchCanBeScrolled = 100 - topShiftFromVisibile;
						visibilityShiftMade = 100;
					}
					// A negative vertical scrollBy moves the page content down, bringing the
					// element further away from the top border.
					device.sendCommand(webViewElement, 0, "window.scrollBy(0," + (-howMuchCanBeScrolled) + ");", 10000L);
					scrollMade = true;
					allVals[6] = String.valueOf(visibilityShiftMade);
					scrollVal = howMuchCanBeScrolled;
					positionCorrected = true;
				}
			}
       }


        // Field 9 reporting "false" means not visible; the check is skipped when a correction was
        // just made or when location is ignored.
        if (!ignoreElementLocation && !positionCorrected && allVals.length >= 10 && "false".equals(allVals[9]))
            throw new RuntimeException("element was found but is not visible");
        return getWebElementPosition(allVals);
    }

	private Rectangle getValuesAfterScript(String jsResult) {
		String[] parsedResult = jsResult.split(";");
		return parsedResult != null ? getWebElementPosition(parsedResult) : null;
	}

	@Override
	public Dimension getSize() {
		if (!locationInit) {
			initLocation(true, null);
		}
		return size;
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		return null;
	}

	/**
	 * Reports the scroll flag left by the last position lookup rather than querying the page; it
	 * is true before any lookup, because the field starts true.
	 */
	@Override
	public boolean isDisplayed() {
		return scrollMade;
	}

	/**
	 * Forces a getPosition run with scrolling allowed and reports whether a scroll happened; the
	 * rectangle itself is discarded, and the cached location is neither updated nor invalidated.
	 */
	public boolean scrollToVisible() {
		scrollMade = false;
		StringBuffer sb = initScript(device, "*", method, "getPosition", value, index, String.valueOf(true), chrome);
		getElementPositionProps(sb);
		return scrollMade;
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
	public void sendKeys(CharSequence... keys) {
		sendKeysReturnResult(keys);
	}

	/**
	 * Only the first CharSequence is sent; an empty argument array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public JSResult sendKeysReturnResult(CharSequence... keys) {
		StringBuffer sb = initScript(device, "*", method, "sendText", value, index, String.valueOf(keys[0]), chrome);
		JSResult result = JSResult.createJSResult(device.sendCommand(webViewElement, 0, sb.toString(), 10000L));
		log.debug(result.getResult());
		return result;
	}

	public JSResult setProperty(String srcMethod, String property, String value) {
		// srcMethod is split at its first '=' into method and locator, so "css=div.a=b" gives
		// method "css" and locator "div.a=b". A string without '=' throws on parts[1]. The chrome
		// choice comes from the device here, not from this element's chrome field.
		String[] parts = srcMethod.split("=", 2);
		StringBuffer sb = initScript(device, "*", parts[0], "setProperty", parts[1], index,
				property, 0, 0, device.isChromeMode(), value);
		JSResult result = JSResult.createJSResult(device.sendCommand(webViewElement, 0, sb.toString(), 10000L));
		log.debug(result.getResult());
		return result;
	}

	/**
	 * Same single-key rule as sendKeysReturnResult, but uses the appendText script and only logs
	 * the reply.
	 */
	public void appendKeys(CharSequence... keys) {
		StringBuffer sb = initScript(device, "*", method, "appendText", value, index, String.valueOf(keys[0]), chrome);
		String reply = device.sendCommand(webViewElement, 0, sb.toString(), 10000L);
		log.debug(JSResult.extractResult(reply));
	}
	
	@Override
	public void submit() {
	}
	
	/**
	 * Guards the one-time load in initScripts; the script fields below stay null until it is set.
	 */
	protected static boolean scriptInit = false;
	
	protected static String css = null;

	protected static String _dumpScript = null; 
	
	protected static String coordinateLocate = null;

	protected static String activeElement = null;
	
	protected static String cssAndLocation = null;
	
	protected static String xpath =   null;
	
	protected static String checkVisibility = null;
	
	protected static String getPosition = null;
	
	protected static String getPositions = null;

	protected static String getReadyState = null;
	protected static String countElements = null;
	protected static String countElementsIn = null;
	
	protected static String textLocate = null;

	protected static String textLocateForCount = null;

	protected static String idLocate = null;

	protected static String cssSelector = null;

	protected static String clickOperation = null;

	protected static String clickEventOperation = null;
	
	protected static String selectOperation = null;
	
	protected static String pre = null;

	protected static String postIdentAndroid = null;

	protected static String postIdentIOS = null;

	protected static String	postAndroid = null;
	
	protected static String	postIOS = null;
	
	protected static String sendTextOperation = null;
	
	protected static String appendTextOperation = null;
	
	protected static String setPropertyOperation = null; 
	
	protected static String getPropertyOperation = null; 

	protected static String dragOperation = null;
	protected static String initIframe = null;
	protected static String dumpInnerHtml = null;
	protected static String elemenetFromPosition = null;
	protected static String getdocumentParameters = null;
	protected static String getdocumentParametersWP = null;
	private static String setValuePropertyOperation = null;


	/**
	 * Loads every script part once, trimming and joining lines for most of them and keeping the
	 * .min.js files verbatim. It then builds the dump's extra attribute array from configuration.
	 * An IOException during the load is rethrown wrapped in RuntimeException, and scriptInit is
	 * then not set, so the next call tries again.
	 */
	public static void initScripts() {
		try {
			if (!scriptInit) {
				css = initAndCompress("/com/torlelin/device/js/css.js");
				xpath = initAndCompress("/com/torlelin/device/js/xpath.js");
				coordinateLocate = initAndCompress("/com/torlelin/device/js/coordinateLocator.js");
				activeElement = initAndCompress("/com/torlelin/device/js/active.js");				
				cssAndLocation = initAndCompress("/com/torlelin/device/js/cssAndLocation.js");
                _dumpScript = initAndNoCompress("/com/torlelin/device/js/dump.min.js");
				getPositions = initAndCompress("/com/torlelin/device/js/getPositions.js");

				getPosition = initAndNoCompress("/com/torlelin/device/js/getPosition.min.js");
				
				getReadyState = initAndNoCompress("/com/torlelin/device/js/getReadyState.min.js");
				countElements = initAndNoCompress("/com/torlelin/device/js/countElements.min.js");
				countElementsIn = initAndNoCompress("/com/torlelin/device/js/countElementsIn.min.js");
				
				textLocate = initAndCompress("/com/torlelin/device/js/text.js");

				getdocumentParameters = initAndCompress("/com/torlelin/device/js/documentParameters.js");
				getdocumentParametersWP = initAndCompress("/com/torlelin/device/js/documentParametersWP.js");
				textLocateForCount = initAndCompress("/com/torlelin/device/js/textForCount.js");
				
				idLocate = initAndCompress("/com/torlelin/device/js/id.js");
				
				cssSelector = initAndCompress("/com/torlelin/device/js/cssSelector.js");
				
				clickOperation = initAndCompress("/com/torlelin/device/js/click.js");
				
				clickEventOperation = initAndCompress("/com/torlelin/device/js/clickEvent.js");
				
				pre = initAndCompress("/com/torlelin/device/js/pre.js");
	
				postIdentAndroid = initAndCompress("/com/torlelin/device/js/postIdentAndroid.js");
	
				postIdentIOS = initAndCompress("/com/torlelin/device/js/postIdentIOS.js");

				selectOperation = initAndCompress("/com/torlelin/device/js/select.js");
				
				sendTextOperation = initAndCompress("/com/torlelin/device/js/sendText.js");
				
				appendTextOperation = initAndCompress("/com/torlelin/device/js/appendText.js");
				
				setValuePropertyOperation = initAndCompress("/com/torlelin/device/js/setValueProperty.js");
				setPropertyOperation = initAndCompress("/com/torlelin/device/js/setProperty.js");
				
				getPropertyOperation = initAndCompress("/com/torlelin/device/js/getProperty.js");
				
				dragOperation = initAndCompress("/com/torlelin/device/js/drag.js");
	
				postAndroid = initAndCompress("/com/torlelin/device/js/postAndroid.js");
	
				postIOS = initAndCompress("/com/torlelin/device/js/postIOS.js");

				initIframe = initAndCompress("/com/torlelin/device/js/setupIframe.js");

				dumpInnerHtml = initAndCompress("/com/torlelin/device/js/getInnerHtml.js");
				
				elemenetFromPosition = initAndCompress("/com/torlelin/device/js/elemenetFromPosition.js"); 

                String auxWebProps = StudioConfiguration.getInstance2().getProperty(AUX_WEB_PROPS_NAME);
                if (auxWebProps != null && !auxWebProps.trim().isEmpty()) {
                    // Example: " a, b,,c " gives the JS array ["a","b","c"]; blank entries are
                    // dropped, and each name is escaped for a JS string.
                    String[] props = auxWebProps.trim().split(",");
                    StringBuffer jsArr = new StringBuffer("[");
                    for (String prop : props) {
                        if( prop != null && !prop.trim().isEmpty() )
                            jsArr.append("\"").append(StringEscapeUtils.escapeEcmaScript(prop.trim())).append("\",");
                    }
                    // The trailing comma becomes the closing bracket; when every entry was blank,
                    // only "[" was built and auxWebPropsJs keeps its previous value.
                    if (jsArr.length() > 1) {
                        jsArr.setCharAt(jsArr.length()-1, ']');
                        auxWebPropsJs = jsArr.toString();
                        log.info("Got additional web identifies: " + auxWebPropsJs);
                    }
                }

				scriptInit = true;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * A configuration key "alternative.path." plus the script file name, for example
	 * "alternative.path.css.js", names a file read instead of the bundled resource.
	 */
	static private String alternatePath(String path) {
		final String prefix = "/com/torlelin/device/js/";
		if (path.startsWith(prefix)) {
			String alts =  StudioConfiguration.getInstance2().getProperty("alternative.path." + path.substring(prefix.length()));
			if (alts != null) 
				return alts;
		}
		return null;
	}

	/**
	 * Bundled scripts have each line trimmed and are joined with no separator. An alternative file
	 * is returned as read, without trimming. An IOException is rethrown unchecked through
	 * sneakyThrow.
	 */
	public static String initAndCompress(String path) {
		try {
			String alts = alternatePath(path);
			if (alts != null)
				return IOUtils.toString(new FileInputStream(alts), "UTF-8");
	
			InputStreamReader reader = new InputStreamReader(AdbDevice.class.getResourceAsStream(path), "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(reader);
			StringBuffer buffer = new StringBuffer();
			while (true) {
				String line = bufferedReader.readLine();
				if (line == null)
					break;
				buffer.append(line.trim());
			}
			reader.close();
			bufferedReader.close();
			return buffer.toString();
		} catch (IOException e) {
			   throw sneakyThrow(e);
		}
	}

	/**
	 * Keeps the script text unchanged; both the alternative file and the resource are decoded with
	 * the platform default charset.
	 */
	private static String initAndNoCompress(String path) throws IOException {
		String alts = alternatePath(path);
		if (alts != null) {
			FileInputStream istream = new FileInputStream(alts);
			return IOUtils.toString(istream, Charset.defaultCharset());
		}

		InputStreamReader reader = new InputStreamReader(AdbDevice.class.getResourceAsStream(path));
		String script = IOUtils.toString(reader);
		reader.close();
		return script;
	}

	/**
	 * Convenience overload with coordinates (0, 0) and no value to set.
	 */
	public static StringBuffer initScript(Device device, String tag, String method, String action, String value, int index, String params, boolean chrome) {
		return initScript(device, tag, method, action, value, index, params, 0, 0, chrome);
	}
	
	public static StringBuffer initScript(Device device, String tag, String method, String action, String value, int index, String params, int x, int y, boolean chrome) {
		return initScript(device, tag, method, action, value, index, params, x, y, chrome, null);
	}
	public static StringBuffer initScript(Device device, String tag, String method, String action, String value, int index, String params, int x, int y, boolean chrome, String valueToSet) {
		// Makes sure the static script parts are loaded before any of them is appended.
		initScripts();
		DeviceType type = device.getDeviceType();
		double osVersion = device.getOsVersion();
		StringBuffer sb = new StringBuffer();
		boolean usedSpecialVer = false;
		// The pre part and any iframe setup are appended before the header exists; the header is
		// inserted at position 0 later, so it still comes first.
		sb.append(pre);
		if (params != null) {
			// Escapes params for the single-quoted JS string in the header and also escapes '&'.
			params = StringEscapeUtils.escapeJava(params).replace("'", "\\'").replace("&", "\\&");
		}
		if (value != null){
			// Escapes value for the double-quoted header string; setupIframe strips the iframe
			// suffix and appends the frame setup script to sb.
			value = setupIframe(StringEscapeUtils.escapeJava(value), sb);
		}
		
		// Count and list requests use the text-for-count locator, so text locators produce every
		// match rather than one.
		boolean countElementsRequest = "countElements".equalsIgnoreCase(action) || "countElementsIn".equalsIgnoreCase(action)|| "getElementsList".equalsIgnoreCase(action);
		if (LocatorType.TEXT.equalsIgnoreCase(method)) {
			// Only exact text sets the header variable exact to true; partial text uses the same
			// scripts with exact false.
			usedSpecialVer = true;
			if ("getPositions".equalsIgnoreCase(action))
				sb.append(textLocateForCount);
			else 
				sb.append(countElementsRequest ? textLocateForCount : textLocate);
		} else if (LocatorType.PARTIAL_TEXT.equalsIgnoreCase(method)) {
			if ("getPositions".equalsIgnoreCase(action))
				sb.append(textLocateForCount);
			else
				sb.append(countElementsRequest ? textLocateForCount : textLocate);
		} else if (LocatorType.ID.equalsIgnoreCase(method)) {
			sb.append(idLocate);
		} else if (LocatorType.CSS_SELECTOR.equalsIgnoreCase(method)) {
			sb.append(cssSelector);
		} else if (LocatorType.CSS.equalsIgnoreCase(method)) {
			sb.append(css);
		} else if (LocatorType.XPATH.equalsIgnoreCase(method)) {
			sb.append(xpath);
		} else if (LocatorType.NAME.equalsIgnoreCase(method)) {
			// Name lookup is rewritten into a CSS attribute selector, for example "q" becomes
			// *[name='q'].
			value = "*[name='" + value + "']";
			sb.append(css);
		} else if (LocatorType.DUMP.equalsIgnoreCase(method)) {
			// The dump locator needs no locator script; it makes the document the root and sets
			// the text size limit, extra attributes and the zero-element flag from configuration.
			sb.append("element = document;");
			sb.append("sizeOfString = "+device.getMaxTextSize()+";");
            sb.append("var experiMoreAttrs = " + auxWebPropsJs + ";");
			sb.append("var includeZeroElements = "+ StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.WEBDUMP_INCLUDE_ZERO_ELEMENTS)+";");
		} else if (LocatorType.COORDINATE.equalsIgnoreCase(method)) {
			sb.append(coordinateLocate);
		} else if (LocatorType.ACTIVE.equalsIgnoreCase(method)) {
			sb.append(activeElement);
		} else if (LocatorType.CSS_AND_LOCATION.equalsIgnoreCase(method)) {
			sb.append(cssAndLocation);
    	} else if (LocatorType.CSS_AND_LOCATION_FORCED.equalsIgnoreCase(method)) {
    		sb.append("var forceScroll='true';");
			sb.append(cssAndLocation);
		} else{
			throw new RuntimeException("Unknown method: " + method);
		}
		// The header declares the variables (os, value, index, params, exact, coordinates,
		// osVersion) that every later part reads.
		sb.insert(0, getHeader(getOsFromDeviceType(type), tag, value, index, params, usedSpecialVer, x, y, chrome, osVersion));
		
		// Identification and trailer parts come in matched pairs per platform; chrome picks the
		// iOS pair even on Android.
		sb.append(getPostIdentForDeviceType(type, chrome));
		if (ElementAction.CLICK_EVENT.equalsIgnoreCase(action)) {
			sb.append(clickEventOperation);
		}
		else if (ElementAction.SELECT.equalsIgnoreCase(action)) {
			sb.append(selectOperation);
		} 
		else if (ElementAction.CLICK.equalsIgnoreCase(action)) {
			sb.append(clickOperation);
		} 
		else if (ElementAction.SEND_TEXT.equalsIgnoreCase(action)) {
			sb.append(sendTextOperation);
		}
		else if (ElementAction.APPEND_TEXT.equalsIgnoreCase(action)) {
			sb.append(appendTextOperation);
		}
		else if (ElementAction.SET_VALUE.equalsIgnoreCase(action)){
			sb.append(setValuePropertyOperation.replaceAll("\\{PROP\\}", "value"));
		}
		else if (ElementAction.SET_PROPERTY.equalsIgnoreCase(action)){
			// The property replacement works as a regex, so a '$' or '\' in params is taken as a
			// group reference; valueToSet is inserted literally. A null params throws here.
			sb.append(setPropertyOperation.replaceAll("\\{PROP\\}", params.equals("text") ? "textContent" : params).replace("{VALUE}", valueToSet));
		}
		else if (ElementAction.GET_PROPERTY.equalsIgnoreCase(action)){
			sb.append(getPropertyOperation.replaceAll("\\{PROP\\}", params.equals("text") ? "textContent" : params));
		}
		else if (ElementAction.MARK.equalsIgnoreCase(action)){
			sb.append(setValuePropertyOperation.replaceAll("\\{PROP\\}", "style.backgroundColor"));
		}
		else if (ElementAction.DRAG.equalsIgnoreCase(action)) {
			sb.append(dragOperation);
		}
		else if (ElementAction.GET_POSITION.equalsIgnoreCase(action)) {
			sb.append(getScriptGetPosition(type));
		}
		else if (ElementAction.GET_POSITIONS.equalsIgnoreCase(action)) {
			sb.append(getPositions);
		}
		else if (ElementAction.COUNT_ELEMENTS.equalsIgnoreCase(action)) {
			sb.append(countElements);
		}
		else if (ElementAction.COUNT_ELEMENTS_IN.equalsIgnoreCase(action)) {
			// params is appended raw before the script, so the area variable declarations run
			// first; elements-from-position uses the same arrangement.
			sb.append(params);		
			sb.append(countElementsIn);
		}
		
		// dump
		else if (ElementAction.DUMP.equalsIgnoreCase(action)) {
            sb.append(_dumpScript);
		}
		
		else if (ElementAction.DUMP_HTML.equalsIgnoreCase(action)) {
			sb.append(dumpInnerHtml);
		}
		else if (ElementAction.GET_ELEMENTS_LIST.equalsIgnoreCase(action)) {
			sb.append("getElementsList");
		}
		else if (ElementAction.ELEMENTS_FROM_POS.equalsIgnoreCase(action)) {
			sb.append(params);		
			sb.append(elemenetFromPosition);
		}
		else if(ElementAction.Get_DOC_PARAMS.equalsIgnoreCase(action)){
			if(type.equals(DeviceType.WP8)){
				sb.append(getdocumentParametersWP);
			}else{
				sb.append(getdocumentParameters);
			}
		}
		else{
			throw new RuntimeException("Unknown operation: " + action);
		}
		
		sb.append(getPostForDeviceType(type, chrome));
		// Closes the function that the Android non-chrome header opens with
		// "javascript:(function() {".
		if ((type == DeviceType.ANDROID) && !chrome) {
			sb.append("})()");
		}
		return sb;
	}

	public static String getReadyState() {
		initScripts();
		return getReadyState;
	}

	/**
	 * Finds ";tag=" and returns its start, its end and the text up to the next ';' or the end of
	 * the string; for example, "div;__iframe_id=f1;x" with tag __iframe_id yields "f1".
	 */
	private static ElementPosition findExtraValue(String srcValue, String iframe_tag) {
		iframe_tag = ";"+iframe_tag+"=";
		int pos = srcValue.indexOf(iframe_tag);
		if (pos > -1) {
			int last = srcValue.indexOf(';', pos+1);
			if (last < 0) {
				last = srcValue.length();
			}
			String frameid = srcValue.substring(pos+iframe_tag.length(), last);
			return new ElementPosition(pos, last, frameid);
		}
		return null;
	}
	
	/**
	 * A frame name takes precedence over a frame id; null means the value has no frame suffix.
	 */
	private static String[] createIFrameLocatorValue2(String value) {
		String[] iframeLocator = null;
        ElementPosition name;
		if ((name = findExtraValue(value, "__iframe_name")) != null) {
			iframeLocator = new String[] { "name", name.getValue() };
		} else {
            ElementPosition id;
			if ((id = findExtraValue(value, "__iframe_id")) != null) {
				iframeLocator = new String[] { "id", id.getValue() };
			}
		}
		return iframeLocator;
	}
	
	/**
	 * Same parsing as createIFrameLocatorValue2 and the same name-before-id order. Example:
	 * "#btn;__iframe_name=main" gives {"name", "main"}.
	 */
	public static String[] createIFrameLocatorValue(String value) {
		String[] iframeLocator = null;
		int pos = value.indexOf(";__iframe_name=");
		if (pos > -1) {
			int last = value.indexOf(';', pos+1);
			if (last < 0) {
				last = value.length();
			}
			String frameid = value.substring(pos+";__iframe_name=".length(), last);
			iframeLocator = new String[] { "name", frameid };
		} else {
			pos = value.indexOf(";__iframe_id=");
			if (pos > -1) {
				int last = value.indexOf(';', pos+1);
				if (last < 0) {
					last = value.length();
				}
				String frameid = value.substring(pos+";__iframe_id=".length(), last);
				iframeLocator = new String[] { "id", frameid };
			}
		}
		return iframeLocator;
	}
	
	/**
	 * The pattern needs a ';' after the frame id, so "a;__iframe_id=f;b" becomes "ab", while a
	 * suffix at the very end of the string, with no closing ';', is kept.
	 */
	public static String removeIframe(String value){
		String pattern = ";__iframe_(name|id)=([^;])*;";
		String replacement = "";
		
		return value.replaceAll(pattern, replacement);
	}
	
	/**
	 * Returns the value cut at the frame marker, dropping everything from the marker on, including
	 * text after the frame id. It fills the frame name or the frame id into the setup script and
	 * leaves the other placeholder empty.
	 */
	private static String setupIframe(String value, StringBuffer buf) {
		int pos = value.indexOf(";__iframe_name=");
		if (pos > -1) {
			int last = value.indexOf(';', pos+1);
			if (last < 0) {
				last = value.length();
			}
			String frameid = value.substring(pos+";__iframe_name=".length(), last);
			value = value.substring(0, pos);
			buf.append(initIframe.replaceAll("\\{IFRAMENAME\\}", frameid).replaceAll("\\{IFRAMEID\\}", ""));
		} else {
			pos = value.indexOf(";__iframe_id=");
			if (pos > -1) {
				int last = value.indexOf(';', pos+1);
				if (last < 0) {
					last = value.length();
				}
				String frameid = value.substring(pos+";__iframe_id=".length(), last);
				value = value.substring(0, pos);
				buf.append(initIframe.replaceAll("\\{IFRAMENAME\\}", "").replaceAll("\\{IFRAMEID\\}", frameid));
			}
		}
		return value;
	}

	/**
	 * Every supported device type gets the same getPosition script; other types throw.
	 */
	private static String getScriptGetPosition(DeviceType deviceType) {
		String result = null;
		if (deviceType == DeviceType.ANDROID) {
			result = getPosition;
		} else if ((deviceType == DeviceType.IOS) || (deviceType == DeviceType.IOS_APP)) {
			result = getPosition;
		} else if (deviceType == DeviceType.WP8) {
			result = getPosition;
		} else if (deviceType == DeviceType.BB) {
			result = getPosition;
		} else {
			throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
		}
		return result;
	}
	
	/**
	 * IOS and IOS_APP both map to the "ios" value seen by the scripts.
	 */
	private static String getOsFromDeviceType(DeviceType deviceType) {
		String result = null;
		if (deviceType == DeviceType.ANDROID) {
			result = OS_ANDROID;
		} else if ((deviceType == DeviceType.IOS) || (deviceType == DeviceType.IOS_APP)) {
			result = OS_IOS;
		} else if (deviceType == DeviceType.WP8) {
			result = OS_WINDOWS_PHONE;
		} else if (deviceType == DeviceType.BB) {
			result = OS_BB;
		} else {
			throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
		}
		return result;
	}

	/**
	 * getLocation and getSize each trigger the lookup only while the location is not yet known, so
	 * at most one device round trip happens here.
	 */
	public Rectangle asRectangle() {
		Rectangle rc = new Rectangle(getLocation().x, getLocation().y, getSize().getWidth(), getSize().getHeight());
		log.trace("Web element enclosing rectangle: " + rc);
		return rc;
	}
	
	/**
	 * Android without chrome gets the Android part; chrome, iOS, BB and WP8 all get the iOS part;
	 * any other type throws.
	 */
	private static String getPostIdentForDeviceType(DeviceType deviceType, boolean chrome) {
		String result = null ;
		if ((deviceType == DeviceType.ANDROID) && !chrome) {
			result = postIdentAndroid;
		} else if (chrome || (deviceType == DeviceType.IOS) || (deviceType == DeviceType.IOS_APP) || (deviceType == DeviceType.BB)) {
			result = postIdentIOS;
		} else if (deviceType == DeviceType.WP8) {
			result = postIdentIOS;
		} else {
			throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
		}
		return result;
	}
	
	private static String getPostForDeviceType(DeviceType deviceType, boolean chrome) {
		String result = null;
		if (!chrome && (deviceType == DeviceType.ANDROID)) {
			result = postAndroid;
		} else if (chrome || (deviceType == DeviceType.IOS) || (deviceType == DeviceType.IOS_APP) || (deviceType == DeviceType.BB)) {
			result = postIOS;
		} else if (deviceType == DeviceType.WP8) {
			result = postIOS;
		} else {
			throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
		}
		return result;
	}
	
	public WebElement getWebViewElement(){
		return webViewElement;
	}
	
	/**
	 * Android without chrome gets a javascript: URL that opens a function, closed later by
	 * initScript; other platforms get plain statements. A null params appears in the script as the
	 * string 'null'.
	 */
	private static String getHeader(String os, String tag, String value, int index, String params, boolean txtSpecial, int x, int y, boolean chrome, double osVersion) {
		String result = null;
		if (os.equals(OS_ANDROID) && !chrome) {
			result = "javascript:(function() { var os = '" + os + "'; var tagName = '" + tag + "'; var value = \"" + value + "\"; var index = " + index +
					"; var params = '"+params + "'; var exact = "+txtSpecial+"; var coordX = " + x + "; var coordY = " + y + "; var osVersion = " + osVersion + ";";
		} else {
			result = "var os = '" + os + "'; var tagName = '" + tag + "'; var value = \"" + value + "\"; var index = " + index +
					"; var params = '"+params + "'; var exact = "+txtSpecial+"; var coordX = " + x + "; var coordY = " + y + "; var osVersion = " + osVersion + ";";
		}
		return result;
	}
	
	/**
	 * Puts a console.log of the current time at the start of the script. For a
	 * javascript:(function(){ script, ignoring spaces, it goes right after the first '{' so it
	 * runs inside the function.
	 */
	public static String addTimeStamp(String resultScript)
	{
		if (resultScript.replaceAll(" ","").startsWith("javascript:(function(){"))
		{
			resultScript=resultScript.replaceFirst("\\{", "{console.log('"+System.currentTimeMillis()+"');\n");
		}
		else
			resultScript=	"console.log('"+System.currentTimeMillis()+"');\n"+resultScript;
		return resultScript;
	}

	public boolean isChrome() {
		return chrome;
	}

	public void setChrome(boolean chrome) {
		this.chrome = chrome;
	}

	/**
	 * Wraps a caller's script with the platform identification part and, unless the script already
	 * declares postScriptLoaded, the trailer. Scripts already starting with "javascript:" are
	 * returned unchanged.
	 */
	public static String initAndCompressWithJsonResult(String srcScript, boolean isIos, double osVersion){
		try {
		    if (srcScript.startsWith("javascript:")) {
                return srcScript;
            }
			if(isIos){
				srcScript = 
						"var result = null; var element = \"\";"+
						initAndCompress("/com/torlelin/device/js/postIdentIOS.js")+
						srcScript;
				// The trailer is skipped when the script declares postScriptLoaded, so a script
				// that brings its own trailer is not given a second one.
				if (!srcScript.contains("var postScriptLoaded = true;")){
					srcScript = srcScript + initAndCompress("/com/torlelin/device/js/postIOS.js");
				}				
			}else{
				// The osVersion variable is declared only when a positive version is passed.
				srcScript = "javascript:(function() { var result = null; var element = \"\";"+
						(osVersion > 0 ? "var osVersion = "+osVersion+";" : "")+
						initAndCompress("/com/torlelin/device/js/postIdentAndroid.js")+
						srcScript;
				if (!srcScript.contains("var postScriptLoaded = true;")){
					srcScript = srcScript + initAndCompress("/com/torlelin/device/js/postAndroid.js");
				}			
				srcScript = srcScript + " })()";
			}
		} catch (Exception e) {
			// read failures of the script parts are ignored, anything else goes on
			if (!(e instanceof IOException)) {
				throw e;
			}
		}
		
		return srcScript;
		
	}

	/**
	 * Forces the next getLocation, getSize or asRectangle call to query the device again.
	 */
	public void resetLocation() {
		locationInit = false;
	}

	/**
	 * Re-locates the element by its last known web rectangle with forced scrolling, then restores
	 * the original locator even if the lookup throws. It needs an earlier location lookup, because
	 * it reads webLocationOfElement.
	 */
	public void doForcedScroll(){
		log.debug("Web - will force an auto scroll of element into view");
        String bakMethod = method, bakValue = value;
		this.method = "cssAndLocationForced";
		// Example: rectangle (10, 20, 300, 40) gives the value "10,20,300,40"; it has no frame
		// suffix, so initLocation skips the iframe adjustment.
		this.value = "" + webLocationOfElement.x + ",";
		this.value += webLocationOfElement.y + ",";
		this.value += webLocationOfElement.width + ",";
		this.value += webLocationOfElement.height;
        try {
		    initLocation(true, null);
        } finally {
            this.method = bakMethod;
            this.value = bakValue;
        }
	}
	
	/**
	 * A numeric argument selects a web view by index. Other text is tried as a locator at index 0,
	 * and at index 1 if that throws ElementNotFoundException.
	 */
	public static WebElement getIosWebElement(IosDevice device, String arg) {
		WebElement webElement;
		if (arg != null && arg.matches("-?\\d+")) {
			webElement = device.findElement(null, Integer.parseInt(arg), null);
		} else {
			try {
				webElement = device.findElement(arg, 0, null);
			} catch (ElementNotFoundException e) {
				webElement = device.findElement(arg, 1, null);
			}
		}
		return webElement;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
