package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpAttributeCache;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.IosDeviceControl;
import com.torlelin.device.ios.ScreenSession;
import com.torlelin.dumpsupport.RectangleTransform;
import com.torlelin.dom.wrapper.DumpNode;
import com.torlelin.dom.wrapper.DumpNode2;
import com.torlelin.dom.wrapper.LocatorNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.appiphone.uinative.IosNativeElement;
import com.torlelin.image.agent.appiphone.uinative.PooledHttpClient;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.UiScriptLocator;
import com.torlelin.image.agent.cloudserver.devices.RemoteDeviceRegistry;
import com.torlelin.image.agent.iphone.ScrsrvProcessKiller;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.RegionLookup;
import com.torlelin.imagestudio.VersionUtils;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.devicelog.LogFileWriter;
import com.torlelin.utils.NullProgressMonitor2;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * General iOS device. Includes both iPhone and iPad devices.
 */
public abstract class AbstractIosDevice extends AbstractDevice implements IosDevice,
		DeviceTransform {
	private static final String SETTINGS_PLACEHOLDER_XPATH = "xpath=//*[@placeholder='Settings']";
	private static final String KEYBOARD_XPATH = "//*[@class='UIAKeyboard']";
	protected static Logger _log = Logger.getLogger(AbstractIosDevice.class);
	protected ScrsrvProcessKiller injector;

	protected boolean checkOnScreen = true;
	protected String elementSearchKey = null;
	protected String elementSearchValue = null;
	protected int elementIndex = -1;
	protected String version = null;
	protected double numericVersion = 0;
	protected Boolean hybridEnabled = null;

	protected Boolean dumpEnabled = null;
	protected Boolean ios10=null;
	protected Boolean ios8=null;
	
	protected PooledHttpClient elementFinder = new PooledHttpClient();

	protected boolean analogRecording = false;
	long lastLaunchTime = -1;
	ImageSearchService imageAgent = null;
	public final static String MAYFLY_BUNDLE_ID = "com.torlelin.Mayfly";
	protected final WebInspectorSupport deviceTypeResolver = new WebInspectorSupport(this);
	private IosDeviceContext deviceContext;
	protected long creationTime = System.currentTimeMillis();
	protected static long sharedTimestamp = 0L;
	private boolean enabled = false;
	private Map<String, Collection<String>> cachedAttributes = null;
	private Integer cachedNumber = null;
	private boolean stateFlag = false;
	private Boolean cachedFlag = null;
	private Boolean instrumentFlag;

	public AbstractIosDevice(DeviceInfo info) {
		super(info);
		registerFeature(DeviceFeature.LOCATION, new IosLocationService(this));
		checkOnScreen = !"false".equalsIgnoreCase(getDeviceProperty("check.visible"));
    }

    protected ScreenSession getWebInspector(){
	    return deviceTypeResolver.getWebkitClient();
    }

    @Override
    public boolean isSoundEnabled() {
        return deviceTypeResolver.isEnabled();
    }

    private static boolean isStandardWidth(final Rectangle r) {
		if (r.getWidth()==1536 || r.getWidth()==2048) {
			return true;
		} else if (r.getWidth()==960|| r.getWidth()==640) {
			return true;
		}
		return false;
	}

    /**
     * The index is zero-based over matches in depth-first order, parent before its subviews. An
     * index at or past the number of matches returns null.
     */
    private static UIElement findUIElement(final String method, final String key, final int index, final UIElement[] root) {
		final ArrayList<UIElement> acc = new ArrayList<>();
		collectMatches(acc, method, key, index, root);
		return index < acc.size() ? acc.get(index) : null;
	}

	/**
	 * Method names are matched case-insensitively, and "al" and "ai" are short forms.
	 */
	private static void collectMatches(final ArrayList<UIElement> acc, final String method, final String key, final int index, final UIElement... currentNode) {
		for (final UIElement node : currentNode) {
			String methodUpperCase = method.toLowerCase();
			if (methodUpperCase.equals("text")) {
				if (key.equals(node.text)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("partial_text")) {
				// This is a substring match. Nodes with null text never match.
				if (node.text!=null && node.text.indexOf(key)!=-1) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("placeholder")) {
				if (key.equals(node.placeholder)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("accessibilitylabel") || methodUpperCase.equals("al")) {
				if (key.equals(node.accessibilityLabel)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("accessibilityidentifier") || methodUpperCase.equals("ai")) {
				if (key.equals(node.accessibilityIdentifier)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("value")) {
				if (key.equals(node.value)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("tag")) {
				// The tag is compared as its string form, so a key of "7" matches tag 7.
				if (key.equals("" + node.tag)) {
					acc.add(node);
				}
			} else if (methodUpperCase.equals("class")) {
				if (key.equals(node.clazz)) {
					acc.add(node);
				}
			} else {
				// Any other method aborts the whole search, including the remaining siblings and
				// subviews.
				throw new RuntimeException("unsupported method: " + method);
			}

			// Subviews are searched after the node itself, so an ancestor always comes before its
			// descendants in the match list.
			if (node.subviews != null) {
				collectMatches(acc, method, key, index, node.subviews);
			}

		}
	}

	@Override
	public boolean supportsAll(Set<Architecture> deviceArchitectures) {
		if (deviceArchitectures != null) {
			// Simulator architectures, i386 and x86_64, make the set unsupported. A null set is
			// supported.
			if (deviceArchitectures.contains(Architecture.I386) || deviceArchitectures.contains(Architecture.X86_64)) {// simulator architectures are not supported
				return false;
			}
		}

		return  true;
	}

	public static void removeOldDemoApps() {
		try {
			AppItem app = ApplicationManager.getInstance().findApplicationByBundle(DeviceUtils.eriBankPackage);
			if (app != null) {
				int index = ApplicationManager.getInstance().indexOfApplication(app);
				ApplicationManager.getInstance().removeApplication(index);
			}
			app = ApplicationManager.getInstance().findApplicationByBundle(DeviceUtils.browserPackage);
			if (app != null) {
				int index = ApplicationManager.getInstance().indexOfApplication(app);
				ApplicationManager.getInstance().removeApplication(index);
			}
		} catch (Exception e) {
			_log.warn("Cannot delete old demo ios applications from application manager", e);
		}
		importDemoApp(DeviceUtils.browserIpaName);
		importDemoApp("EriBank.ipa");
	}

	public static void importDemoApp(String demoApp) {
		try {
			resolveDemoApp(demoApp);
		} catch (Exception e) {
			_log.error("Error importing " + demoApp, e);
		}
	}

	/**
	 * If the installed demo apps are already at the current version, nothing is imported and the
	 * destination file is returned. A missing source file throws, and importDemoApp logs it.
	 */
	private static File resolveDemoApp(String demoApp) {
		File src = new File(getIpasDirectory(), demoApp);
		File dst = new File(DeviceUtils.getApkDirectory(), demoApp);

		if (!VersionUtils.needsUpdate()) {
			_log.debug("Demo applications have the same version as of the current installation");
			return dst;
		}

		if (!src.exists()) {
			throw new RuntimeException("File not found: " + src.getAbsolutePath());
		}

		try {
			ApplicationManager.getInstance().importApplication(src, NullProgressMonitor2.getInstance());
		} catch (Exception e) {
			_log.warn("Could not import demo app " + src, e);
		}

		return dst;
	}

	private static File getIpasDirectory() {
		return new File(new File(AppConfiguration.getApplicationBaseDir().getAbsolutePath(), "bin"), "ipas");
	}

	@Override
	public boolean isRooted() {
		// A device counts as rooted only while it is Open or Ready.
		return getState().equals(DeviceStatus.Open) || getState().equals(DeviceStatus.Ready);
	}

	@Override
	public String getTextFieldSelector() {
		return "class=UITextField";
	}

	@Override
	public abstract void pushFile(String toPath) throws IOException;

	/**
	 * Finds the UI element which matches the given parameters, retrying until the timeout passes.
	 */
	@Override
	public WebElement findElementWithTimeout(String locatorType, String locatorString, int index,
			long timeout, Rectangle bounds, boolean fullyVisible, Rectangle requiredRect) {
		// The call keeps retrying until an element is found or the timeout has passed. At least
		// one attempt is always made. A timeout of 0 fails after the first unsuccessful attempt.
		long startFindingTime = System.currentTimeMillis();

		do {
			try {
				if (findElementInRegion(locatorType, locatorString, index, fullyVisible ? requiredRect
						: bounds, fullyVisible)) {
					return foundElement;
				}

				// When the attempt simply returns false, the loop retries at once without pausing.
				// The 500 ms pause happens only after an exception.
				if (System.currentTimeMillis() - startFindingTime > timeout) {
					throw new ElementNotFoundException("Failed to find element, " + locatorType + ": "
							+ locatorString);
				}
			} catch (Exception e) {
				// Not-found exceptions are expected during retries and are not logged. The time
				// check below rethrows them once the timeout has passed.
				if (!(e instanceof ElementNotFoundException)) {
					_log.warn(e);
				}

				if (System.currentTimeMillis() - startFindingTime > timeout) {
					throw new ElementNotFoundException("Failed to find element, " + locatorType + ": "
							+ locatorString);

				} else {
					ThreadUtils.sleep(500);
				}
			}
		} while (true);
	}

	public abstract void setDebugLogging(final boolean enabled);

	/**
	 * Returns the device's image agent.
	 */
	@Override
	public abstract ScrsrvProcessKiller getImageAgent();

    /**
     * Builds the native query string. For example, text "OK" gives "view text:'OK' timeout:1". A
     * null method means the key is already a script and is passed as is. A method not listed here
     * gives null.
     */
    private String toNativeQuery(final String method, final String explicitKey) {
		String method2 = method == null ? "script" : method.toLowerCase();
		String query = null;
		String key = "'" + UiScriptLocator.escape(explicitKey) + "'";
		if (method2.equals("script")) {
			query = explicitKey;
		} else if (method != null && method.equals("class")) {
			query = "view:" + key;
		} else if (method2.equals("text")) {
			query = "view text:" + key;
		} else if (method2.equals("partial_text")) {
			// The key is placed between slashes as a pattern and is not escaped, unlike the other
			// methods.
			query = "view text:'/" + explicitKey + "/'";
		} else if (method2.equals("placeholder")) {
			query = "view placeholder:" + key;
		} else if (method2.equals("accessibilitylabel") || method2.equals("al")) {
			query = "view accessibilityLabel:" + key;
		} else if (method2.equals("accessibilityidentifier") || method2.equals("ai")) {
			query = "view accessibilityIdentifier:" + key;
		} else if (method2.equals("tag")) {
			query = "view tag:" + key;
		}
		// always give the query an explicit short timeout
		if (query!=null && !query.contains("timeout:")){
			query=query+" timeout:1";
		}
		return query;
	}

	private boolean findElementInRegion(String method, String explicitKey, int index, Rectangle rect, boolean fullyVisible) {
		// With no method, a key such as "text=OK" is split at the first '=' into method "text" and
		// value "OK". A key without '=' is left as it is.
		if (method == null) {
			int a = explicitKey.indexOf('=');
			if (a >= 0) {
				method = explicitKey.substring(0, a);
				explicitKey = explicitKey.substring(a + 1);
			}
		}
		// An index written inside the key overrides the index argument.
		IndexedValue iv = new IndexedValue(explicitKey);
		if (iv.hasIndex) {
			explicitKey = iv.value;
			index = iv.index;
		}

		// These fields keep the last search so later actions can refer to it.
		elementSearchKey = method;
		elementSearchValue = explicitKey;
		elementIndex = index;

		if (rect != null) {
			// Candidates are sorted by screen position, and the index counts only candidates
			// visible in the region, not all matches.
			List<WebElement> candidates = findElements(method, explicitKey);
			Collections.sort(candidates, new ElementPositionComparator(this));

            int i = -1;
            for (WebElement candidate : candidates) {
                // While the screen is on, the cached location is cleared so that getLocation reads
                // the current position.
                if (isScreenOn()) {
                    ((IosNativeElement) candidate).clearLocation();
                }
                Point location = candidate.getLocation();
                Dimension dimension = candidate.getSize();
                Rectangle candidateRect = new Rectangle((int)location.getX(), (int)location.getY(), (int)dimension.getWidth(), (int)dimension.getHeight());
                if (ElementFinder.getInstance().isVisible(rect, candidateRect, fullyVisible)) {
                    i ++;
                    if (index == i) {
                        foundElement = candidate;
                        return true;
                    }
                }
            }
			return false;
		} else {
			final String nativeQuery = toNativeQuery(method, explicitKey);
			IosNativeElement candidate = new IosNativeElement(this, deviceInfo, nativeQuery,
					index, getScale(), isScreenOn(), getDeviceRectangle(), getIosBridge(), getImageAgent().getCapabilities(),version);
			try {
				Point location = candidate.getLocation();
				// When check.visible is not "false", a match must intersect the area below the
				// status bar and report itself displayed. Otherwise it counts as not found for
				// this attempt.
				if (checkOnScreen) {
					_log.debug("Check on screen");
					Dimension dimension = candidate.getSize();
					Rectangle r = new Rectangle((int) location.getX(), (int) location.getY(), (int) dimension.getWidth(), (int) dimension.getHeight());

					Rectangle visibleScreenArea = getVisibleScreenArea();
					if (!visibleScreenArea.intersects(r)) {
						_log.debug("Found but not on screen");
						return false;
					}

					if (!candidate.isDisplayed()) {
						_log.debug("Element is found but not visible.");
						return false;
					}
				}
				foundElement = candidate;
				return true;
			} catch (ElementNotFoundException e) {
				_log.debug("Element could not be identified: " + e.getMessage());
			} catch (Exception e) {
				_log.warn("Exception during getLocation() ", e);
			}
		}

		return false;
	}


	/**
	 * Finds an HTML element inside a web view. The returned {@link HybridWebElement}
	 * holds the web view found in the current native dump as its context.
	 * @param webElementContext the web view context, or null / empty for the current context
	 * @param requiredRect
	 *            the region to search in, or null for the whole screen
	 */
	@Override
	public HybridWebElement findWebElement(String webElementContext, int contextIndex,
			String method, String key, int index, boolean adjustFontSize, Rectangle requiredRect,
			boolean forceCaptureWebviews, boolean autoScroll) {
		// An empty context is treated the same as null, meaning the current context.
		if (webElementContext != null && webElementContext.isEmpty()) {
			webElementContext = null;
		}
		UiNode dump = dumpView(DumpOptions.builder()
				.setNonInstrumentedOnly(deviceTypeResolver.isEnabled()).setCodeLocation(CodeLoc.CL0119).build());
		WebElement webview = findWebViewAt(webElementContext, contextIndex, method + "=" + key, 3000,
				dump, CodeLoc.CL0104);
		
		// The full key, including any ";__webview=" part, is used to pick the web view. Only the
		// part before it is used to locate the HTML element.
		String webViewLocator = key;
		if (webViewLocator.contains(";__webview=")) {
			webViewLocator = webViewLocator.split(Pattern.quote(";__webview="))[0];
		}
		
		HybridWebElement res = new HybridWebElement(this, method, webViewLocator, index, webview,
				adjustFontSize);
		res.setAutoScroll(autoScroll);
		res.setChrome(deviceTypeResolver.isEnabled());
		// With no required region, a single location is resolved. Otherwise the locations are
		// resolved within the given region.
		if (requiredRect == null) {
			res.getLocation();
		} else {
			res.getLocations(requiredRect, forceCaptureWebviews, index);
		}
		// With auto scroll on and the web inspector active, a scroll is forced when the element's
		// rectangle cannot be captured on screen.
		if (autoScroll && deviceTypeResolver.isEnabled()) {
			if (!captureRegion(res.asRectangle(), new RegionLookup(index, requiredRect, false, null), true)) {
				res.doForcedScroll();
			}
		}
		return res;
	}

    /**
     * The status bar strip is removed from the top. A standard width such as 640x1136 gives y=40
     * and height 1096, and any other width removes 20. The y value is set absolutely rather than
     * offset from r.y.
     */
    private Rectangle getVisibleScreenArea() {
        Rectangle r = getDeviceRectangle();
        boolean isStandardWidth = isStandardWidth(r);
        Rectangle visibleScreenArea = new Rectangle(r.x, r.y, r.width, r.height);
        if (isStandardWidth) {
        	visibleScreenArea.y = 40;
        	visibleScreenArea.height -= 40;
        } else {
        	visibleScreenArea.y = 20;
        	visibleScreenArea.height -= 20;
        }
        return visibleScreenArea;
    }

	@Override
	public void tap() {
		requireNativeFind();
		waitForClickInterval();
		foundElement.click();
		resetLastActionTime();
	}

	@Override
	public void clearText() {
		requireNativeFind();
		foundElement.clear();
	}

	@Override
	public void typeText(String text, ControllerInterface bridge, ImageRegion elementRect) {
		requireNativeFind();

		// Both "{enter}" and "{ENTER}" become newlines. Other cases, such as "{Enter}", are left
		// unchanged.
		text = text.replaceAll("\\{enter\\}", "\n");
		text = text.replaceAll("\\{ENTER\\}", "\n");
		foundElement.sendKeys(text);

        // Sending an empty string does not remove text. If a selection grabber appears within 1
        // second inside the element's rectangle, the selected text is removed with a backspace.
        if (text != null && text.isEmpty() && bridge != null && elementRect != null) {
            final String xPath = "xpath=(//*[@class='UITextRangeView']/*[@class='UISelectionGrabber'])";
            String regionPosition = "pos";

            Map<String, Object> res = bridge.waitForElementToAppear("NATIVE", xPath, 0, 1000,
                    new Rectangle(elementRect.getLocation(), new java.awt.Dimension(elementRect.getWidth(), elementRect.getHeight())),
                    LocatorType.NATIVE, false, null, false, false, null);

            boolean selectionAppears = res != null
                    && res.containsKey(regionPosition)
                    && res.get(regionPosition) != null;

            if (selectionAppears) {
                // The function sendKeys() does not delete a text so we need
				// to delete the selected text manually
                sendKeyCombo("{BKSP}", null, -1, false, 0, 0);
            }
        }
    }

	@Override
	public String getElementText() {
		requireNativeFind();
		return foundElement.getText();
	}

	@Override
	public String getElementAttribute(String element, String attributeName) {
		requireNativeFind();
		IosNativeElement e = (IosNativeElement)foundElement;
		return e.runPickerAction(element, attributeName);
	}

	/**
	 * Returns the pixel scale derived from the short side of the screen size.
	 * @return 2 or 3 for the known high resolution screens, otherwise 1.
	 */
	@Override
	public double getScale() {
	    int scale = 1;
	    java.awt.Dimension dimension = getScreenSize2();
	    if (null != dimension) {
	        // The scale is keyed on the short side so that it is the same in both orientations.
	        // For example, 1242x2208 gives 3, 750x1334 gives 2, and any unlisted size or a null
	        // screen size gives 1.
	        int shortWidth = Math.min(dimension.width, dimension.height);
	        if (shortWidth == 640
	                || shortWidth == 1536
	                || shortWidth == 750
	                || shortWidth == 1080
	                || shortWidth == 2048) {
	            scale = 2;
	        } else if(shortWidth == 1242
                    || shortWidth == 1125) {
                scale = 3;
            } else {
                scale = 1;
            }
	    }

	    return scale;
	}

	@Override
	public boolean rebootDevice(long timeoutMs) {
		boolean ready = false;
		long t1 = 0;
		// The image agent is closed first so that it does not keep talking to the device while it
		// restarts.
		ScrsrvProcessKiller agent = getImageAgent();
		if (agent != null) {
			agent.close();
		}
		if (!deviceInfo.isRemote()) {
			AppLauncher.close(deviceInfo.getSerialNumber());
			try {
				IosDeviceControl.reboot(deviceInfo.getSerialNumber());
			} catch (Exception e) {
				_log.warn("Could not reboot device " + deviceInfo, e);
			}
			try {
				t1 = System.currentTimeMillis() + timeoutMs;
				// The first status check comes after 25 seconds and later checks every 5 seconds.
				// With a 60000 ms timeout this gives about 7 checks. An interrupt ends the waiting
				// early with the result seen so far.
				TimeUnit.SECONDS.sleep(25);
				do {
					TimeUnit.SECONDS.sleep(05);
					try {
						if (isReady()) {
							ready = true;
							break;
						}
					} catch (Exception e1) {}
				} while (System.currentTimeMillis() < t1);
			} catch (InterruptedException ie) {}
		} else {
			String filePath = null;
			IosDevicesService service = null;
			boolean isMonitoring = false;
			try {
				// For remote devices the unique id is expected in the form "host:port".
				String addr[] = deviceInfo.getUniqueId().split(":");
				service = AgentManagementClientFactory.createIosService(addr[0], Integer.parseInt(addr[1]), 30000, deviceInfo.isAgentSecured());
				// Monitoring and log writing are stopped before the reboot and restored in the
				// finally block, even if the reboot fails.
				isMonitoring = DeviceMonitor.stopMonitoring(this);
				filePath = LogFileWriter.stop(this, "Reboot");

				service.rebootDevice(deviceInfo.getSerialNumber());
				t1 = System.currentTimeMillis() + timeoutMs;
				// wait 25 secs before polling the device status
				TimeUnit.SECONDS.sleep(25);
				do {
					TimeUnit.SECONDS.sleep(5);
					try {
						// The status is split on whitespace, and the second token must be
						// "online".
						String status[] = RemoteDeviceRegistry.CACHE.getCloudServerRemoteDevice(deviceInfo.serialNumber).getDeviceStatus().split("\\s");
						if (status != null && status.length >= 2) {
							if ("online".equals(status[1])) {
								ready = true;
								break;
							}
						}
					} catch (Exception e) {
					}
				} while (System.currentTimeMillis() < t1);
			} catch (Exception e) {
				_log.warn("Could not reboot device " + deviceInfo, e);
			} finally {
				if (service != null) {
					AgentManagementClientFactory.closeClient(service);
				}
				DeviceMonitor.startMonitoring(this, isMonitoring);
				if (filePath != null) {
					LogFileWriter.start(this, filePath, true);
				}
			}
		}
		if(!ready) {
			_log.warn("Timed out waiting for device to return after reboot. Configured timeout " + (timeoutMs / 1000) + " sec");
		}
		return ready;
	}

	/**
	 * Safari turns the web inspector on and any other activity turns it off. A null activity
	 * leaves the state unchanged.
	 */
	protected void setWebInspectorForActivity(final String activity) {
		if (activity==null){
			return;
		}

        if ("com.apple.mobilesafari".equals(activity) || "Safari".equals(activity)) {
			try {
				getWebInspector();//will initialize the client
                deviceTypeResolver.setEnabled(true);
			} catch (NoWebInspectorDetected e) {
				deviceTypeResolver.close();
				throw e;
			}catch (Exception e) {
			    deviceTypeResolver.close();
			}
        } else {
            deviceTypeResolver.setEnabled(false);
        }
    }

	@Override
	public UiNode dumpView(final DumpOptions dumpOptions) {
        long start = System.currentTimeMillis();

        UIElement[] roots = null;
		String[] rootIdBox = new String[1];
		final CodeLocatable codeLocatable = dumpOptions.getCodeLocation();
        // Mapped attributes are used only when a code location is given and the options do not ask
        // for all attributes. In that case the known xpaths register the attributes they need
        // before the dump is taken.
        boolean useMappedAttributes = codeLocatable != null && !dumpOptions.toDumpAllAttributes();
        if (useMappedAttributes) {
			for (String text : dumpOptions.getKnownXpaths()) {
				DumpAttributeCache.getInstance().requestAttributesFromText(codeLocatable, text);
			}
		}
        String bundleId = getFrontmostBundleId();

		roots = dumpElements(-1, -2,
				false, false, dumpOptions, rootIdBox);
		_log.debug("dump time: " + (System.currentTimeMillis() - start));
		// Returns null when the device gives no root windows.
		if (roots != null && roots.length > 0) {
		    Rectangle dr = getDeviceRectangle();
            OrientedRectangleTransform baseTransform = new OrientedRectangleTransform(getScale(), isScreenOn(), getScreenSize2(), isIpad(), version);
            String rootId = rootIdBox[0];
            DumpNode root = useMappedAttributes
					? new LocatorNode(null, baseTransform, rootId, codeLocatable, this, dumpOptions)
					: new DumpNode2(null, baseTransform, rootId);
			// The synthetic root is marked as ignored and holds one child per root window. Each
			// window gets its own transform.
			root.setIgnored2(true);
            double dumpScale = findDumpByRect(roots, dr);
            for (UIElement ue : roots) {
				RectangleTransform transform = chooseTransform(ue, dumpScale);
				root.appendChild(new IosDumpNode(ue, root, transform, rootId));
			}
            // The activity is applied before the web inspector is set, because that step reads
            // root.getActivity().
            applyActivity(bundleId, root, roots[0]);
			setWebInspectorForActivity(root.getActivity());
            applyDumpAdjustments(dr, root, dumpScale);
            return root;
		}
        return null;
	}

    /**
     * The order matters. Nodes are scaled before the frameless ones are pruned, and visibility is
     * propagated before on-screen and top-element marking.
     */
    private void applyDumpAdjustments(Rectangle dr, DumpNode root, double dumpScale) {
        scaleNodes(root, dumpScale);
        pruneChildren(root);
        // Split-view handling applies only on iOS 10 and later when the springboard is frontmost.
        boolean inSplitView = isIos10Plus() && "com.apple.springboard".equals(root.getActivity());
        IosDumpNode.propagateHidden(root, false, inSplitView);
        IosDumpNode.markOnScreen(root, dr);
        IosDumpNode.markTopElements(root, !root.hasChildren());
    }

    private void pruneChildren(DumpNode root) {
		// The loop works on a copy of the children because it removes some of them. Children
		// without an accessibility frame are dropped.
		for (UiNode child : new LinkedList<>(root.getChildren())) {
			if (child.getClass().equals(IosDumpNode.class)) {
				IosDumpNode ios10Node = (IosDumpNode) child;
				if (ios10Node.getElement().accessibilityFrame == null) {
					root.removeChild(child);
				} else {
					refineNode(ios10Node);
				}
			}
		}
	}

    private void scaleNodes(DumpNode root, double dumpScale) {
		// Rescaling happens only when the screen is on and isAvailable3() holds. Keyboard windows
		// always get the flip transform, and a node that fails to scale keeps its current
		// transform.
		if (isScreenOn() && isAvailable3() && root != null && root.hasChildren()) {
			try {
				for (UiNode child : new LinkedList<>(root.getChildren())) {
					if (child.getClass().equals(IosDumpNode.class)) {
						IosDumpNode ios10Node = (IosDumpNode) child;
						if(ios10Node != null && ios10Node.getElement() != null && ios10Node.getElement().clazz != null && ios10Node.getElement().clazz.equals("UIAKeyboard")){
								ios10Node.setTransform(new FlipScaleRectangleTransform(dumpScale, true, getScreenSize2()));
						} else{
							try {
								scaleNode(ios10Node, dumpScale);
							} catch (Exception e) {
								continue;
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Get the device's UI dump, altering the attributes collected
	 * by passing the code location and the xpaths of interest.
	 */
	@Override
	public UiNode dumpWithKnownXpaths(CodeLocatable codeLoc, String... knownXpaths) {
		DumpOptionsBuilder builder = DumpOptions.builder().setCodeLocation(codeLoc);
		if (knownXpaths != null) {
			for (String xpath : knownXpaths) {
				builder.addKnownXpath(xpath);
			}
		}
		return dumpFromBuilder(builder);
	}

	private UiNode dumpFromBuilder(DumpOptionsBuilder builder) {
		builder.setIncludeXCElementType(instrumentFlag);
		// On a device where isLocked2() holds, and outside split view, only non-instrumented
		// elements are dumped when an Apple app is frontmost or the enabled flag is set.
		if (isLocked2() && !isSplitViewDump()) {
			String frontmostBundleId = getFrontmostBundleId();
            if ((frontmostBundleId != null && frontmostBundleId.startsWith("com.apple."))
                    || enabled) {
				builder.setNonInstrumentedOnly(true);
			}
		}

		return dumpView(builder.build());
	}

	/**
	 * Returns the factor that converts dump coordinates into screen pixels for this device.
	 */
	protected double findDumpByRect(UIElement[] roots, Rectangle dr) {
		Rectangle rect = null;
		for (UIElement e : roots) {
			// Only the first root whose frame starts at 0,0 is used as the reference size. If no
			// root starts there, the nominal scale from getScale() is returned unchanged.
			if (e.accessibilityFrame.getOrigin().x == 0 && e.accessibilityFrame.getOrigin().y == 0) {
				rect = new Rectangle((int) e.accessibilityFrame.getOrigin().x, (int) e.accessibilityFrame.getOrigin().y, (int) e.accessibilityFrame.getSize().width, (int) e.accessibilityFrame.getSize().height);
				break;
			}
		}
		
		double scale = getScale();
		if (null != rect) {
		    if (deviceInfo.getDeviceModel().needsNativeScaleRateAdaptation()) {
		        int shortRootSize = Math.min(rect.width, rect.height);
		        int shortScreenSize = (int) Math.min(dr.getWidth(), dr.getHeight());
		        if ((shortRootSize * scale) != shortScreenSize) {
                    // The native root may report a logical size that does not match the screen at
                    // the nominal scale. For example, a 375-point short side at scale 2 gives 750,
                    // but if the screen's short side is 828 the scale becomes 828 / 375 = 2.208.
                    // This way the dump coordinates land on real pixels.
                    scale = shortScreenSize / (double) shortRootSize;
                }
		    }
		}

		return scale;
	}

	private RectangleTransform chooseTransform(UIElement rootElement,
			double dumpScale) {
		if (version == null || version.equalsIgnoreCase("UNKNOWN")) {
			getScreenScale();
		}
		// The special transforms apply only when the screen is on and the version is known to be
		// at least 8.0. In every other case the oriented transform at the end is used.
		boolean engaged = isScreenOn() && version != null && isVersionAtLeast(8.0);
		boolean ios9 = isVersionAtLeast(9.00);
		if (engaged) {
			// The order of these checks decides the transform. A portrait UITextEffectsWindow is
			// flipped before the split-view and landscape checks are reached, and on iOS 9 and
			// later any remaining root gets a plain scale.
			if (isPortrait(rootElement, ios9) && rootElement.clazz != null && rootElement.clazz.equals("UITextEffectsWindow")) {
					return new FlipScaleRectangleTransform(dumpScale, true, getScreenSize2());
			} else if (isSplitViewDump() || isLandscape(rootElement)) {
				return new ScaleRectangleTransform(dumpScale, true, getScreenSize2());
			} else if (isPortrait(rootElement, ios9)) {
				return new FlipScaleRectangleTransform(dumpScale, true, getScreenSize2());
			}else if (ios9) {
				return new ScaleRectangleTransform(dumpScale, true, getScreenSize2());
			}
		}
		return new OrientedRectangleTransform(dumpScale, isScreenOn(), getScreenSize2(),
				isIpad(), version);
	}

	/**
	 * A root with a square frame or no frame counts as not landscape.
	 */
	private boolean isLandscape(UIElement rootElement) {
		if (rootElement != null && rootElement.accessibilityFrame != null && rootElement.accessibilityFrame.getSize() != null) {
			return rootElement.accessibilityFrame.getSize().width > rootElement.accessibilityFrame.getSize().height? true : false;
		} else {
			return false;
		}
	}

}
