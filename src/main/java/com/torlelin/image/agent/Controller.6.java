package com.torlelin.image.agent;
import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.IosDumpNode;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageRegionBuilder;
import com.torlelin.image.LocatorType;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.appium.ElementCountPoller;
import com.torlelin.image.agent.appium.backend.context.AppContext;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.cache.ElementCache;
import com.torlelin.image.search.ElementFinder;
import com.torlelin.image.xpath.RegionLookup;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ZoneType;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.dom.wrapper.DumpNode2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class Controller implements ControllerInterface, ElementWaiter {

	/**
	 * Bit 1 (value 2) of the response flags is set only when posting images in the report is
	 * enabled, otherwise this is 0; it is fixed once, when the class loads, so later changes to
	 * that project setting have no effect.
	 */
	private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1
			: 0) << 1;

	private static final Logger log = Logger.getLogger(Controller.class.getName());
	private int defaultClickDownTime = 100;

	private boolean inRecovery = false;
	private boolean webAutoScroll = true;
	private UiNode lastWebDump;
	private UiNode lastDumpKeybord;
	private UiNode lastDumpNonInstrumented;
	private String defaultWebView = null;

	private int appX = -1;
	private int appY = -1;
	private int currentWindowId = -1;

	private Integer opsTimeout = 10000;

	private final ElementCache mAppiumCache = new ElementCache();

	private String textColor = null;

	private LinkedHashMap<String, XPathListener> xpathListeners = new LinkedHashMap<>();

	/**
	 * The first argument to checkMobileListeners is the boundary rectangle and the second is the
	 * zone; a listener match throws instead of returning. A null aResult with no element found is
	 * an error, and a non-null aResult is returned unchanged as a fallback.
	 */
	private ImageRegion getObjPositionByKVP(String aZone, String aElementName, int aIndex, Rectangle aBoundary,
			boolean aConfirmVisible, boolean aReadOnly, DeviceControl aUiHandler, ImageRegion aResult, String aKey,
			String aValue, CodeLocatable aCodeLocatable) {

		HybridWebElement webElement = (HybridWebElement) checkMobileListeners(aBoundary, aZone, aCodeLocatable,
				aElementName);

		if (webElement == null) {
			webElement = (HybridWebElement) aUiHandler.findWebElement(defaultWebView, 0, aKey, aValue, aIndex,
					aConfirmVisible, aBoundary, aReadOnly, webAutoScroll);
		}

		if (webElement != null) {
			org.openqa.selenium.Point loc = webElement.getLocation();
			org.openqa.selenium.Dimension size = webElement.getSize();
			org.openqa.selenium.Point webViewLoc = webElement.getWebViewElement().getLocation();
			org.openqa.selenium.Dimension webViewSize = webElement.getWebViewElement().getSize();
			aResult = ImageRegion.builder()
					.atPosition(loc.x, loc.y)
					.width(size.width)
					.height(size.height)
					.atCenter(loc.x + size.width / 2, getScreenLimitation(webViewLoc.x, webViewSize.getWidth(), aUiHandler.getScaleX()),
							loc.y + size.height / 2, getScreenLimitation(webViewLoc.y, webViewSize.getHeight(), aUiHandler.getScaleY()))
					.withElement(webElement).build();
		} else if (null == aResult) {
			throw new InternalException(null, "Element " + aElementName + " was not found",
					InternalException.ELEMENT_IDENTIFICATION);
		}

		return aResult;
	}

	private static String convertTypeToZoneName(String zone) {
		if ("native".equalsIgnoreCase(zone)) {
			return "NATIVE";
		} else if ("web".equalsIgnoreCase(zone)) {
			return "WEB";
		}
		// Keep the value as it was if not valid.
		return zone;
	}

	@Override
	public Map<String, ?> findElements(String aZone, String aXpath, String aBy, String aValue) {
		try {
			checkStop();

			// Validate input params
			if (null == aZone) {
				throw new InternalException(null, "'zone' is null", InternalException.USER_INPUT_ERROR);
			}
			if (null == aBy) {
				throw new InternalException(null, "'by' is null", InternalException.USER_INPUT_ERROR);
			}
			if (!"xpath".equalsIgnoreCase(aBy)) {
				throw new InternalException(null, "'by' = '" + aBy + "'. Only by='xpath' syntax supported",
						InternalException.USER_INPUT_ERROR);
			}
			if (null == aValue) {
				throw new InternalException(null, "'value' is null", InternalException.USER_INPUT_ERROR);
			}

			String vXpathLogLine = StringUtils.isBlank(aXpath) //
					? "parent xpath is empty" //
					: String.format("parent xpath is '%s'", aXpath);

			loginfo(String.format("Find Element [zone='%s' %s by='%s' value='%s']", aZone, vXpathLogLine, aBy,
					aValue));

			// Parent and child xpaths are combined first, so each match can then be addressed by a
			// 1-based index on the combined path.
			String vFullXpath = CacheEntry.combineXpath(aXpath, aValue);
			String vBySpace = aBy + "=" + vFullXpath;

			// The poller runs on its own thread, but join blocks right away, so the count is read
			// only after polling has finished or the timeout has run out.
			ElementCountPoller vPoller = new ElementCountPoller(this, aZone, vBySpace, getWindow(),
					opsTimeout.intValue());
			vPoller.start();
			try {
				vPoller.join();
			} catch (InterruptedException vE) {
				// Sets the interrupt flag again so that callers up the stack can still see the
				// interruption.
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted while waiting for element count", vE);
			}
			int vCount = vPoller.getCount();

			// In case of zero element found - create an empty ids array.
			if (vCount == 0) {
				getSt().setValues(new String[0]);
				getSt().setStatus(true);
				getSt().setReport(false);

				Map<String, Object> response = buildResponse(5);
				response.put("ids", new String[0]);
				return response;
			}

			LocatorType vZoneAndElement = checkZoneAndElement(aZone, aValue);

			String vVld[] = new String[vCount];
			String vIds[] = new String[vCount];

			// The first element gets a shorter wait than the following ones.
			int vTimeout = 2;

			// XPath indexes are 1-based, so match i is stored at array slot i - 1.
			for (int i = 1; i <= vCount; ++i) {
				String vNewXpath = CacheEntry.indexXpath(vFullXpath, i);

				ImageRegion vCurE = waitForElementInt(aZone, "xpath=" + vNewXpath, 0, 0, getWindow(), vZoneAndElement,
						vTimeout, null, textColor, null, CodeLoc.CL0010);
				// Each indexed match gets its own cache id, which getById and
				// setAppiumContextForAll use later.
				String vNewId = mAppiumCache.addEntry(aZone, vNewXpath, vCurE);

				vVld[i - 1] = vNewXpath;
				vIds[i - 1] = vNewId;

				// Every match after the first waits 10 instead of 2, because the count has already
				// confirmed that they exist.
				vTimeout = 10;
			}

			getSt().setValues(vVld);
			getSt().setStatus(true);
			getSt().setReport(false);

			Map<String, Object> response = buildResponse(5);
			response.put("ids", vIds);

			return response;
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to find elements.", 5);
		}
	}

	@Override
	@CommandAnnotation
	public Optional<CacheEntry> getById(String aId) {
		return mAppiumCache.getById(aId);
	}

	@Override
	@CommandAnnotation
	public void setAppiumContextForAll(String[] aIds, AppContext aNewContext) {
		mAppiumCache.updateSources(aIds, aNewContext);
	}

	@Override
	public Map<String, ?> getCurrentBrowserTabId() {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Get Current Window Handle.");

			DeviceControl vCtrl = getUiHandler();
			if (!(vCtrl instanceof Device)) {
				return buildExceptionResponse(null, "No device is set.");
			}

			String vRet = vCtrl.getCurrentBrowserTabId();

			getSt().setText(vRet);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get current Window Handle.");
		}
	}

	@Override
	public Map<String, ?> getBrowserTabIdList() {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Get Current Window Handles.");

			DeviceControl vCtrl = getUiHandler();
			if (!(vCtrl instanceof Device)) {
				return buildExceptionResponse(null, "No device is set.");
			}

			List<String> vRet = vCtrl.getBrowserTabHandles();

			getSt().setValues(vRet.toArray(new String[0]));
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get Window Handles.");
		}
	}

	@Override
	public Map<String, ?> switchToBrowserTab(String aWId) {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Switch to Window.");

			DeviceControl vCtrl = getUiHandler();
			if (!(vCtrl instanceof Device)) {
				return buildExceptionResponse(null, "No device is set.");
			}

			boolean vRet = vCtrl.switchTab(aWId);

			getSt().setStatus(vRet);
			return buildResponse(5);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to Switch to Window.");
		}
	}

	private Document dump(String type) {
		VisualDumpType vDumpType = null;
		// The type is matched without regard to case; any type other than web, native or
		// non-instrumented is a user input error. A null type throws NullPointerException.
		if (type.equalsIgnoreCase("web")) {
			vDumpType = VisualDumpType.WEB;
		} else if (type.equalsIgnoreCase("native")) {
			vDumpType = VisualDumpType.APP;
		} else if (type.equalsIgnoreCase("non-instrumented")) {
			vDumpType = VisualDumpType.OUT_APP;
		} else {
			throw new InternalException(null, "Dump type is not supported: " + type,
					InternalException.USER_INPUT_ERROR);
		}
		UiNode root = DumpFactory.createDump(vDumpType, (Device) getUiHandler(), defaultWebView);
		root.prepare();
		return root.toXml(false);
	}

	private void assertElementDimension(ImageRegion element) {
		boolean assertElementSize = true;
		try {
			assertElementSize = ProjectModel.getInstance().getProject()
					.getBoolean(ProjectProperty.ASSERT_ELEMENT_DIMENSION);
		} catch (InternalException e) {
			log.debug("Could not parse property, using " + assertElementSize + " a default.", e);
		}
		// Only an element with both width and height equal to zero is rejected; a 0x5 region
		// passes. A null element is never rejected.
		if (assertElementSize && element != null && element.getWidth() == 0 && element.getHeight() == 0) {
			throw new InternalException(null,
					"Element can't have zero size. To disable this assertion use "
							+ ProjectProperty.ASSERT_ELEMENT_DIMENSION + "=false in app.properties.",
					InternalException.OPERATION_FAILURE);
		}
	}

	/**
	 * Returns the cached region for this zone and key if there is one; otherwise it searches a
	 * fresh or reused dump, repeating while the found element reports busy=true, until the idle
	 * timeout runs out. Returns null only when the first round finds nothing.
	 */
	private ImageRegion getIdleObjPositionByXpath(String key, String zone, int aIndex, Rectangle rect,
			boolean aConfirmVisible, Rectangle aNearbyRect, boolean avoidReread, CodeLocatable aCodeLocatable) {
		ImageRegion res = mAppiumCache.getResource(zone, key);
		if (null != res) {
			return res;
		}
		ImageRegion tmp = null;
		int idleTimeMillis = 1500;
		boolean shouldAssertIdle = false;
		Device vDevice = (Device) getUiHandler();
		try {
			idleTimeMillis = ProjectModel.getInstance().getProject().getInt(ProjectProperty.ELEMENT_IDLE_TIMEOUT);
		} catch (Exception e) {
			log.warn("Using default value: " + idleTimeMillis, e);
		}
		try {
			shouldAssertIdle = vDevice.isEmulator2();
		} catch (Exception e) {
			log.warn("Using default value: " + shouldAssertIdle, e);
		}
		StopWatch sw = new StopWatch();
		sw.start();
		// A candidate found in an earlier round is kept in tmp, so if the element disappears while
		// busy, the last busy match is still returned after the timeout.
		do {
			if (null != tmp)// Found and busy in previous round
			{
				log.debug("Element is busy being drawn, waiting for it to complete loading");
				ThreadUtils.sleep(40L);
			}

			UiNode vRootNode = checkMobileListeners(rect, zone, aCodeLocatable, key);

			if (null == vRootNode) {
				if (ZoneType.NATIVE.is(zone)) {
					vRootNode = getDumpSearch(avoidReread, null, aCodeLocatable, key);
				} else if (ZoneType.WEB.is(zone)) {
					// With avoidReread set, the previous web dump is reused instead of fetching a
					// new one; the first call always fetches because lastWebDump starts as null.
					if (null == lastWebDump || !avoidReread) {
						WebDumpFetcher dumpFetcher = HybridWebElement.createWebDump(vDevice, defaultWebView);
						DumpNode2 vXmlDoc = new DumpNode2(null, null);
						vRootNode = new WebElementNode(vXmlDoc, dumpFetcher, null);
						IosDumpNode.markOnScreen(vRootNode, vDevice.getDeviceRectangle());
						IosDumpNode.markTopFromRoot(vRootNode);
						lastWebDump = vRootNode;
					} else
						vRootNode = lastWebDump;
				}
			}

			if (null == vRootNode) {
				throw new InternalException(null, "Can't get dump from Device",
						InternalException.ELEMENT_IDENTIFICATION);
			}
			ImageRegion vCandidate = ElementFinder.getInstance().findElement(aIndex, rect, aConfirmVisible,
					aNearbyRect, key, vRootNode);

			// An element counts as obscured only when a candidate exists and the device's region
			// capture fails for it.
			boolean isObscured = (null != vCandidate) && !vDevice.captureRegion(vCandidate.asRectangle(),
					new RegionLookup(aIndex, rect, aConfirmVisible, aNearbyRect), vCandidate.getSearchElement().isWeb());

			// After scrolling, the page has moved, so a new web dump is taken and the element
			// searched again; the old candidate's coordinates would be out of date.
			if (webAutoScroll && vCandidate != null && (isObscured || vCandidate.getSearchElement().isClickable())
					&& (vCandidate.getSearchElement() instanceof WebElementNode)) {
				try {
					if (isObscured) {
						((WebElementNode) vCandidate.getSearchElement()).performOperation(vDevice,
								OperationType.FORCE_MAKE_VISIBLE);
					} else {
						((WebElementNode) vCandidate.getSearchElement()).performOperation(vDevice,
								OperationType.MAKE_VISIBLE);
					}
					WebDumpFetcher dumpFetcher = HybridWebElement.createWebDump(vDevice, defaultWebView);
					DumpNode2 vXmlDoc = new DumpNode2(null, null);
					vRootNode = new WebElementNode(vXmlDoc, dumpFetcher, null);
					IosDumpNode.markOnScreen(vRootNode, vDevice.getDeviceRectangle());
					IosDumpNode.markTopFromRoot(vRootNode);
					vCandidate = ElementFinder.getInstance().findElement(aIndex, rect, aConfirmVisible, aNearbyRect, key, vRootNode);
				} catch (Exception e) {
					log.warn("Failed to scroll the element into view", e);
				}
			}
			// On the first round a miss returns null at once; later rounds keep the earlier busy
			// match.
			if (null == vCandidate && null == tmp) {
				return null;
			}
			if (null != vCandidate) {
				tmp = vCandidate;
			} else {
				log.warn("The element was found in a busy state, and disappeared before exceeding timeout");
			}
			String busyStr = null;
			try {
				busyStr = tmp.getSearchElement().getPropertyValue("busy");
				// A missing or non-boolean-looking busy value is read as false, so the element
				// counts as idle and is returned at once.
				if (!CommonFuncs.parseBooleanOr(busyStr, false)) {
					// Only an empty cache entry is filled, so a region that is already cached is
					// never overwritten here.
					if (mAppiumCache.isEmptyEntry(zone, key)) {
						mAppiumCache.setResource(zone, key, tmp);
					}

					return tmp;
				}
			} catch (InternalException e) {
				log.error("Cannot parse busy property value: '" + busyStr + "'.", e);
				if (mAppiumCache.isEmptyEntry(zone, key)) {
					mAppiumCache.setResource(zone, key, tmp);
				}
				return tmp;
			}
		} while (sw.getTime() < idleTimeMillis);
		log.debug("Reached idle timeout: " + idleTimeMillis + "ms");
		// On emulators the busy state after timeout is an error; on other devices the last busy
		// match is cached and returned.
		if (shouldAssertIdle) {
			throw new InternalException(null,
					"The element was found in a busy state. It is still busy after exceeding a timeout of: "
							+ idleTimeMillis + "[milliseconds].\n" + "To disable the idle assertion use: "
							+ ProjectProperty.ASSERT_ELEMENT_IDLE + "=false in app.properties.",
					InternalException.OPERATION_FAILURE);
		}
		if (mAppiumCache.isEmptyEntry(zone, key)) {
			mAppiumCache.setResource(zone, key, tmp);
		}
		return tmp;
	}

	/**
	 * Edge of the web view in screen pixels, for example location 100, size 300 and scale 2.0 give
	 * 800; the center passed with it is limited by this value.
	 */
	private int getScreenLimitation(int location, int limit, double scale) {
		return (int) ((location + limit) * scale);
	}

	/**
	 * Every registered listener xpath is checked against at most one native dump and one web dump,
	 * each taken lazily and shared by all listeners. A match is reported by throwing
	 * XPathListenerException, not by a return value. The dump matching aZone is returned so the
	 * caller can reuse it, or null if no listener needed that zone.
	 */
	private UiNode checkMobileListeners(Rectangle aBoundary, String aZone, CodeLocatable aCodeLocatable,
			String aKV) {
		UiNode vCurRet = null;
		UiNode vNativeRet = null;
		WebElementNode vWebRet = null;
		DeviceControl vCtrl = getUiHandler();
		boolean vWebFailure = false;
		// Listeners are skipped during recovery, so recovery actions cannot fire a listener again.
		if (!inRecovery) {
			ImageRegion vRetR = null;
			for (String xpathKey : xpathListeners.keySet()) {
				XPathListener xpathListener = xpathListeners.get(xpathKey);
				String xpath = xpathListener.xpath;
				// "xpath=" is 6 characters; the prefix is removed case-insensitively, so
				// "XPath=//a" becomes "//a".
				if ((xpath.toLowerCase().startsWith("xpath="))) {
					xpath = xpath.substring(6);
				}
				String curZone = xpathListener.type;
				try {
					if (ZoneType.NATIVE.is(curZone) && (null == vNativeRet)) {
						((Device) vCtrl).setReadOnly(true);
						vNativeRet = getDumpSearch(false, null, aCodeLocatable, xpath, aKV);
						((Device) vCtrl).setReadOnly(false);
					} else if (ZoneType.WEB.is(curZone) && (null == vWebRet) && (!vWebFailure)) {
						try {
							((Device) vCtrl).setLocked(true);
							WebDumpFetcher dumpFetcher = HybridWebElement.createWebDump((Device) vCtrl, defaultWebView);
							DumpNode2 vXmlDoc = new DumpNode2(null, null);
							vWebRet = new WebElementNode(vXmlDoc, dumpFetcher, null);
							IosDumpNode.markOnScreen(vWebRet, ((Device) vCtrl).getDeviceRectangle());
							IosDumpNode.markTopFromRoot(vWebRet);
						} catch (Exception vInnerErr) {
							vWebFailure = true;
						} finally {
							((Device) vCtrl).setLocked(false);
						}
					}
				} catch (Exception e) {
					log.warn("Failed to take " + curZone + " dump. " + e.getMessage());
					((Device) vCtrl).setReadOnly(false);
				}

				if (ZoneType.WEB.is(curZone) && null != vWebRet) {
					vRetR = ElementFinder.getInstance().findElement(0, aBoundary, false, null, xpath, vWebRet);
				} else if (ZoneType.NATIVE.is(curZone) && null != vNativeRet) {
					vRetR = ElementFinder.getInstance().findElement(0, aBoundary, false, null, xpath, vNativeRet);
				}

				if (vRetR != null) {
					log.info("xpath listener identified: " + xpath);
					XPathListenerException vListenerFoundException = new XPathListenerException();
					vListenerFoundException.listener = xpathListener;
					throw vListenerFoundException;
				}
			}
		}

		if (ZoneType.NATIVE.is(aZone)) {
			vCurRet = vNativeRet;
		} else if (ZoneType.WEB.is(aZone)) {
			vCurRet = vWebRet;
		}

		return vCurRet;
	}

	/**
	 * With freeze set, the cached search dump is returned without reading the device again;
	 * otherwise a new dump replaces the cache.
	 */
	private UiNode getDumpSearch(boolean freeze, DeviceControl aCtrl, CodeLocatable aCodeLocatable,
			String... aKeyValue) {
		if (freeze && null != lastDumpKeybord) {
			return lastDumpKeybord;
		}
		DeviceControl vCtrl = aCtrl;
		if (null == vCtrl) {
			vCtrl = getUiHandler();
		}
		if (!(vCtrl instanceof Device)) {
			throw new InternalException(null, "Can't get UI dump; No Device is set.",
					InternalException.USER_INPUT_ERROR);
		}

		lastDumpKeybord = vCtrl.searchDump(aCodeLocatable, aKeyValue);

		return lastDumpKeybord;
	}

	private UiNode getDumpSearch(boolean freeze, DeviceControl aCtrl, DumpOptions aOption) {
		if (freeze && null != lastDumpNonInstrumented) {
			return lastDumpNonInstrumented;
		}
		DeviceControl vDesignateDevice = aCtrl;
		if (null == vDesignateDevice) {
			vDesignateDevice = getUiHandler();
		}

		lastDumpNonInstrumented = (vDesignateDevice).searchDump(aOption);

		return lastDumpNonInstrumented;
	}

	@Override
	public Map<String, ?> click(String aZone, String aKv, int aIndex, int aX) {
		return click(aZone, aKv, aIndex, aX, 0, 0);
	}

	public Map<String, ?> rightClick(String aZone, String aKv, int aIndex, int aX, int aY, int downTime) {
		return clickInt(aZone, aKv, aIndex, aX, aY, downTime, true, defaultClickDownTime, CodeLoc.CL0020);
	}

	public Map<String, ?> click(String aZone, int aX, int aY, int downTime, int count, int downTime2) {
		return click(aZone, String.valueOf(aX), aY, downTime, count, downTime2);
	}

	@Override
	public Map<String, ?> click(String aZone, String aKv, int aIndex, int aX, int aY, int downTime) {
		return clickInt(aZone, aKv, aIndex, aX, aY, downTime, false, defaultClickDownTime, CodeLoc.CL0021);
	}

	@Override
	public Map<String, ?> clickCoordinate(int aX, int aY, int downTime) {
		Point point;
		setCommandLogLine(getSt(), "Click at window offset x: " + aX + ", y: " + aY);
		boolean r;
		try {
			r = winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));
			if (r) {
				getSt().setStatus(true);
				// Offsets are relative to the application window origin (appX, appY), which starts
				// at -1 until it is set.
				point = new Point(appX + aX, appY + aY);
				ImageRegionBuilder builder = ImageRegion.builder().screen(getScreen(true)).point(point)
						.anchorToCenter().height(9).width(9).origin(new Point(appX + aX - 4, appY + aY - 4));
				Rectangle vRegion = null;
				getSt().setElementLocation(builder.build());
				if (null == vRegion) {
					getUiHandler().clickWindow(getAppTitle(), currentWindowId, appX + aX, appY + aY, downTime, false,
							defaultClickDownTime);

				}
				point = new Point(appX + aX, appY + aY);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to click at x: " + aX + ", y: " + aY, 5);
		}
		// The response flags are 1, 4 and, when report images are enabled, 2.
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
	}

	public Map<String, ?> forceTouch(String aZone, String aKv, int aIndex, int aTouchDelay, int aPressure, int aAngle,
			int aRotation, int aDuration) {
		aKv = modifyElementNameIfNeeded(aKv);
		setCommandLogLine(getSt(), "Force touch on element '" + aKv + "'" + ((aZone != null) ? " in zone " + aZone : ""));
		try {
			checkStop();
			LocatorType res = checkZoneAndElement(aZone, aKv);
			getSt().setElementLocation(
					waitForElementInt(aZone, aKv, aIndex, 10000, getWindow(), res, 0, null, textColor, null, CodeLoc.CL0011));
			if ((getSt().getElementLocation()) != null) {
				Point loc = getSt().getElementLocation().getAnchor();
				// Pressure is clamped to 0..100 percent before the touch is sent, so for example
				// 150 becomes 100.
				if (aPressure > 100) {
					aPressure = 100;
					log.warn("Limited force to max value (100%)");
				} else if (aPressure < 0) {
					aPressure = 0;
					log.warn("Limited force to min value (0%)");
				}
				drawArrowWithinBoundaries(aAngle, aRotation, loc);
				getUiHandler().forceTouchAt(loc.x, loc.y, aTouchDelay, aPressure, aAngle, aRotation, aDuration);
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
			}
			return buildResponse(5 | CHANGE_SCREEN_OPERATION);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to force touch on element", 5);
		}
	}
}
