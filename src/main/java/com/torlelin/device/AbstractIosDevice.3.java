package com.torlelin.device;

import com.torlelin.k.util.Invokers;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.CannotEvaluateJSException;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.image.ImageElement;
import com.torlelin.image.agent.SeeTestInternalError;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.appiphone.uinative.IosNativeElement;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.iphone.IphoneImageUploader;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.recorder.RecordingStatusHolder;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public abstract class AbstractIosDevice extends AbstractDevice implements IosDevice,  DeviceTransform {
	protected static Logger _log = Logger.getLogger(AbstractIosDevice.class);
	protected String version = null;
	protected Boolean dumpEnabled = null;
	protected final WebkitClientHolder deviceTypeResolver = new WebkitClientHolder(this);
	private ChromeWebElement lastWebElement;

	/**
	 * A JavaScript evaluation failure is treated as "not visible", except while recording, when it
	 * is thrown again so the recorder sees it.
	 */
	final boolean isDocumentVisible(Integer pageId) {
		boolean visible = false;
		try {
			String documentVisible = getWebInspector().request("document['visibilityState'];", pageId, getDefaultTimeout());
			if (documentVisible != null) {
				visible = documentVisible.equalsIgnoreCase("visible");
			}
		} catch (CannotEvaluateJSException e) {
			if (RecordingStatusHolder.getInstance() != null && RecordingStatusHolder.getInstance().isRecording()) {
				throw new CannotEvaluateJSException(e.getMessage());
			}
		}
		return visible;
	}

	/**
	 * Keeps, in their given order, only the ids that have a session with a non-blank URL whose
	 * path matches. A null or blank path always gives an empty list.
	 */
	private ArrayList<Integer> filterIdsByPath(String path, ArrayList<Integer> ids, Map<Integer, Pair<String, String>> sessions){
		ArrayList<Integer> matchingIds = new ArrayList<Integer>();
		if (path != null && !path.trim().isEmpty()){
			for(Integer id: ids){
				if (sessions.containsKey(id)){
					String url = sessions.get(id).getRight();
					if(url != null && !url.trim().isEmpty()){
						if (pathMatches(url, path)){
							matchingIds.add(id);
						}
					}
				}
			}
		}
		return matchingIds;
	}
	
	private ArrayList<Integer> findIdsByHost(String host, Map<Integer, Pair<String, String>> sessions, Integer lastId) {
		ArrayList<Integer> matchingIds = new ArrayList<Integer>();
		for (Integer id: sessions.keySet()) {
			String url = sessions.get(id).getRight();
			if (url == null || url.trim().isEmpty()){
				continue;
			}
			if (hostMatches(url, host)){
				matchingIds.add(id);
			}
		}
		// The last used id is dropped only when other matches exist. A single match is still
		// returned even when it is lastId.
		if (matchingIds.size() > 1) {
			if (lastId != null && matchingIds.contains(lastId)) {
				matchingIds.remove(lastId);	
			}	
		}
		return matchingIds;
	}
	
	private boolean hostMatches(String targetUrl, String host){
		if(targetUrl == null || host == null){
			return false;
		}
		String targetHost = targetUrl;
		if (targetHost.startsWith("http://")) {
			targetHost = targetHost.substring(7);
		}
		if (targetHost.startsWith("https://")) {
			targetHost = targetHost.substring(8);
		}
		if(targetHost.endsWith("/")){
			targetHost = targetHost.substring(0, targetHost.length() - 1);
		}
		// if url without trailing / remove it
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		StringBuilder targetHostSB = new StringBuilder();
		for(int i=0; i < host.length(); i++){
			char ch = host.charAt(i);
			if (ch < 256){
				targetHostSB.append(ch);
			}
		}
		String simpleHost = targetHostSB.toString();
		if (targetHost.startsWith(simpleHost)) {
			return true;
		}
		
		// check for sub-domain
		if (targetHost.startsWith("www") || targetHost.startsWith("m.")) {
			int dot = targetHost.indexOf('.');
			if (dot > 0 && dot < targetHost.length()-1) {
				if (targetHost.substring(dot+1).startsWith(simpleHost)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean pathMatches(String targetUrl, String path){
		if(targetUrl == null || path == null){
			return false;
		}
		String targetPath = targetUrl;
		if (targetPath.startsWith("http://")) {
			targetPath = targetPath.substring(7);
		}
		if (targetPath.startsWith("https://")) {
			targetPath = targetPath.substring(8);
		}
		if(targetPath.endsWith("/")){
			targetPath = targetPath.substring(0, targetPath.length() - 1);
		}
		if(path.endsWith("/")){
			path = path.substring(0, path.length() - 1);
		}
		int indexOfSlash = targetPath.indexOf("/");
		// The check is > 0 rather than >= 0, so a value that already begins with "/" is kept
		// whole. A value with no slash at all is also kept whole.
		if(indexOfSlash > 0){
			targetPath = targetPath.substring(indexOfSlash);
		}
		indexOfSlash = path.indexOf("/");
		if(indexOfSlash > 0){
			path = path.substring(indexOfSlash);
		}
		StringBuilder pathsb = new StringBuilder();
		for(int i=0; i < path.length(); i++){
			char ch = path.charAt(i);
			if (ch < 256){
				pathsb.append(ch);
			}
		}
		String simplePath = pathsb.toString();
		// An empty path on either side never matches. Without this check, startsWith("") would
		// accept every URL.
		if(targetPath.trim().isEmpty() || simplePath.trim().isEmpty()){
			return false;
		}
		if (targetPath.startsWith(simplePath)) {
			return true;
		}
		return false;
	}

	@Override
	public WebElement identifyWebView(String target, int index, String launchUrl) {
		return (WebElement) Invokers.callObjectNamed("GenericIPhoneDevice.identifyWebView()  has worked ",
				new ElementSupplier(this, target, index, launchUrl));
	}

	@Override
	public WebElement findWebView(String target, int index, String launchUrl, UiNode dump) {
		refreshForeground();
		return findWebViewAt(target, index, launchUrl, 3000, dump, CodeLoc.CL0103);
	}

	/**
	 * Finds the web view element.
	 *
	 * @param target key=value attribute identifying the webview, or a number used as the index
	 * @param index If there are multiple views in the page, use index to identify the webview (0th will specify the first)
	 * @param launchUrl used when target is empty to decide whether the default web view xpath is needed
	 * @return the web view element
	 */
	public WebElement findWebViewAt(String target, int index, String launchUrl,int delayBeforeLaunchingUrl
			,UiNode dumpView ,CodeLoc codeLocation ) {
		if (deviceTypeResolver.isEnabled()) {
			lastWebElement = new ChromeWebElement(this, dumpView);
			return lastWebElement;
		} else {
			// A purely numeric target such as "2" or "-1" is taken as the index, and the target is
			// then treated as empty.
			if (target != null && target.matches("-?\\d+")) {
				index = Integer.parseInt(target);
				target = null;
			}

			if (dumpView == null) {
				dumpView = dumpForLocation(codeLocation);
			}

			String xpath = null;
			String xpathAttribute = null;
			// With an empty target, the default web view xpath is built only when the launch URL
			// gives no web view suffix. Otherwise xpath stays null.
			if (target == null || target.isEmpty()) {
				String landlineSuffix = extractWebviewSuffix(launchUrl);
				if (landlineSuffix == null || landlineSuffix.isEmpty()) {
					xpath = buildWebViewXpath(dumpView);
				}
			} else {
				// A target without "=" at position 1 or later leaves both the xpath and the
				// attribute selector null.
				int indexOf = target.indexOf('=');
				if (indexOf > 0) {
					String key = target.substring(0, indexOf);
					String val = target.substring(indexOf + 1);
					xpathAttribute = buildAttributeSelector(key, val);
					if (xpath == null) {
						xpath = "//*[@" + key + "='" + val + "']";
					}
				}
			}

			webViewElement = createWebViewElement(index, dumpView, xpath, xpathAttribute);
			return webViewElement;
		}
	}

	/**
	 * The index counts among the xpath matches. An index past the last match throws
	 * NoWebViewExcption.
	 */
	private IosNativeElement createWebViewElement(int index, UiNode dumpView, String xpath, String xpathAttribute) {
		UiNode[] candidates = ElementFinder.getInstance().evaluateXPath(xpath, dumpView, true, true);
		if (index >= candidates.length) {
			throw new NoWebViewExcption(null);
		}
		if (xpathAttribute == null) {
			// With no attribute given, the selector is built from the class of the chosen
			// candidate.
			xpathAttribute = buildAttributeSelector("class", candidates[index].getPropertyValue("class"));
		}
		IosNativeElement element = new com.torlelin.image.agent.appiphone.uinative.IosNativeElement(this,
				deviceInfo, xpathAttribute, index, getScale(), isCaptureMode(), getDeviceRectangle(), getIosBridge(),
				getImageAgent().getAgentVersion(), version);
		// With several candidates, the dump node is the one whose visible bounds equal the
		// element's reported location and size. It is null if no bounds are exactly equal.
		if (candidates.length == 1) {
			element.setDump(candidates[0]);
		} else {
			Point location = element.getLocation();
			Dimension size = element.getSize();
			element.updateActualIndex();
			element.setDump(findDumpByRect(candidates, new Rectangle(location.x, location.y, size.width, size.height)));
		}
		return element;
	}

	private String buildWebViewXpath(UiNode dumpView) {
		String xpath;
		Collection<String> webViewClasses = getWebViewClasses();
		if (webViewClasses != null) {
			xpath = "//*[";
			for (String clazz: webViewClasses) { 
				xpath += "@class='" + clazz + "' or";
			}
			xpath = xpath.substring(0, xpath.lastIndexOf(" or"));
			xpath += "]";
			_log.debug("using custom web view classes: " + xpath);
		} else {
			String webViewClass;
			// Without custom classes, the class is chosen in this order of preference: WKWebView,
			// then WKContentView, then UIWebBrowserView.
			if (isWKWebViewPresent(dumpView)) {
				webViewClass = "WKWebView";
			} else if (isWKContentViewPresent(dumpView)) {
				webViewClass = "WKContentView";
			} else {
				webViewClass = "UIWebBrowserView";
			}
			xpath = "//*[@class='" + webViewClass + "']";
		}
		return xpath;
	}

	private UiNode findDumpByRect(UiNode[] candidates, Rectangle targetRect){
		return Arrays.asList(candidates).stream().filter(e -> e.getVisibleBounds().equals(targetRect)).findFirst().orElse(null);
	}	

	public static boolean isWKWebViewPresent(UiNode dump) {
		boolean result = false;
		UiNode[] array = ElementFinder.getInstance().evaluateXPath("//*[@class='WKWebView']", dump, true, false);
		if (array != null && array.length > 0) {
			result = true;
		}
		return result;
	}

	public static boolean isWKContentViewPresent(UiNode dump) {
		boolean result = false;
		UiNode[] array = ElementFinder.getInstance().evaluateXPath("//*[@class='WKContentView']", dump, true, false);
		if (array != null && array.length > 0) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void simulateCapture(String fileName) throws FileNotFoundException {
		// An empty file name turns simulated capture off. Any other name must be an existing PNG
		// or JPEG file that gets uploaded.
		if (fileName != null && fileName.isEmpty()) {
			sendCommand("disableSimulateCapture", Collections.emptyMap());
		} else {
			File file = new File(fileName);
			if (file.exists() || file.isFile()) {
				String imageFormat = ImageFiles.getImageFormat(file);
				if (imageFormat == null || !ImageFiles.isPngOrJpeg(imageFormat)) {
					throw new IllegalArgumentException(
						"file format [" + file.getName() + "] is not supported. Only jpeg or png supported");
				}
				IphoneImageUploader.uploadCapture(getIosBridge(), deviceInfo.getHost(), "",
					Collections.emptyMap(), file, resolveBridge(BridgePort.OLD_UI));
			} else {
				throw new FileNotFoundException(String.format("File %s not exists", fileName));
			}
		}

	}

	@Override
	public boolean isCharging() {
		return isLocked2();
	}
	
	/**
	 * Types example.com into the Safari address field and taps "go". It returns null when the tap
	 * on "go" happened. A non-null dump means the page was not opened.
	 */
	private UiNode openAddressBar() {
		String xpathToAddressField = "//*[@text='Search web or enter site name' or @text='Search or enter website name' or @value='Search or enter website name']";
		DumpOptionsBuilder builder = 
				DumpOptions.builder()
					.setNonInstrumentedOnly(true)
					.setVisibleOnly(true)
					.setCodeLocation(CodeLoc.CL0105)
					.addKnownXpath(xpathToAddressField);
		UiNode dump = dumpView(builder.build());
		UiNode[] candidates = ElementFinder.getInstance().evaluateXPath(xpathToAddressField, dump, false, false);
		if (candidates != null && candidates.length > 0) {
			tapAt(null, -1, (int) candidates[0].getVisibleBounds().getCenterX(),
					(int) candidates[0].getVisibleBounds().getCenterY(), 1, false, 100);
			sendEvent("example.com", null, -1, false, 0, 0);
			String xpath = "//*[@text='go']";
			builder.setCodeLocation(CodeLoc.CL0106).addKnownXpath(xpath);
			dump = dumpView(builder.build());
			candidates = ElementFinder.getInstance().evaluateXPath(xpath, dump, false, false);
			if (candidates != null && candidates.length > 0) {
				tapAt(null, -1, (int) candidates[0].getVisibleBounds().getCenterX(),
						(int) candidates[0].getVisibleBounds()
								.getCenterY(), 1, false, 100);
				dump = null;
			}
		}
		return dump; //if dump is not null then it means we didn't succeed to get the example.com top url
	}
	
	@Override
	protected boolean isSupportedUrl(final String url)	{
		// URLs with a chrome: or safari: prefix pass the first check regardless of the superclass.
		// Every URL that gets past the first check must still satisfy isLocked2, or an error is
		// thrown.
		if (!url.toLowerCase().startsWith("chrome:") &&
				!url.toLowerCase().startsWith("safari:") &&
				(!super.isSupportedUrl(url) || !isLocked2())) {
			return false;
		}
		if (!isLocked2()) {
			throw new SeeTestInternalError("Non-instrumented mode is not enabled for the device.");
		}
		return true;
	}
	
	public boolean isRelaunchSupported() {
		return false;
	}
	
	@Override
	public boolean checkElementState(final String launchUrl, final boolean allowMultiWindows, final boolean isInstrumented) {
		// getUrl also switches deviceTypeResolver on or off, so it must run before the isEnabled
		// check below.
		String url = getUrl(launchUrl);
		if (deviceTypeResolver.isEnabled()) {
			boolean validUrl = isValidUri(url);
			// When the scale check for 11.0 passes, Safari is relaunched directly with the URL. A
			// page-load timeout here is only logged, and the method still returns true.
			if (isScaleAccepted(11.0) && validUrl) {
				launchWithCommand("com.apple.mobilesafari", CommandParams.empty().put("relaunch", true).put("url", url));
				if (!verifyPageLoaded(url)) {
					_log.warn("Timed out waiting for page to load.");
				}
				return true;
			}
			
			// Up to two attempts. The first DeviceNeedsRecoveryException while typing the URL
			// starts the second attempt, and a second one is thrown. The method returns true even
			// when both attempts fail to verify the load.
			for (int i = 0; i < 2; i++) {
				ensureSafariRunning(allowMultiWindows);
				UiNode dump = dumpCurrentPage();
				lastWebElement = new ChromeWebElement(this, dump);
				if (validUrl) {
					if (usesSafariDump()) {
						dump = openNewTab(dump);
						ImageElement addressElement = findUrlField(dump);
						// The address field may be hidden by a collapsed toolbar. One swipe and a
						// new dump are tried before giving up on typing.
						if (addressElement == null || addressElement.getAnchor() == null) {
							//try to swipeUp, for new address field
							swipeUp();
							dump = dumpCurrentPage();
							addressElement = findUrlField(dump);
						}
						if (addressElement != null && addressElement.getAnchor() != null) {
							tapPageCenter(dump, getAccessibilityLabelKey(), addressElement);
							try {
								sendEvent(url, null, -1, false, -1, -1);
							} catch (DeviceNeedsRecoveryException e) {
								if (i == 0) {
									// retry once
									continue;
								}
								throw e;
							}
							pressEnter();
						}
					} else {
						openUrl(url);
					}
				} else {
					_log.warn("Did not navigate to " + url + " .");
				}
				if ("http://".equals(url) || verifyPageLoaded(url)) {
					return true;
				}
			}

		} else {
			connectUrl(url, allowMultiWindows);
		}
		return true;
	}
	
	
	private void pressEnter() {
		sendEvent(SpecialKey.ENTER.getSpecialEvent(), null, -1, false, -1, -1);
	}
	

	private String getUrl(String launchUrl) {
		String url = null;
		if (launchUrl != null) {
			boolean supported = isSupportedUrl(launchUrl);
			deviceTypeResolver.setEnabled(supported);
			url = normalizeUrl(stripBrowserPrefix(launchUrl));
		}
		return url;
	}

	private ImageElement findUrlField(UiNode dump) {
		String url = getAccessibilityLabelKey();
		return ElementFinder.getInstance().findElement(0, null, false, null, "xpath=//*[@" + url + "='URL']", dump);
	}

	private String getAccessibilityLabelKey() {
		return (ProductConfig.automationOnly) ? "accessibilitylabel" : "accessibilityLabel";
	}

	private void swipeUp() {
		java.awt.Dimension size = getScreenSize2();
		// Drags down the middle of the screen, from a quarter of the height to the bottom edge,
		// then waits 1 s for the UI to settle.
		drag(0, size.width / 2, size.height / 4, size.width / 2, size.height - 1, 100L);
		ThreadUtils.sleep(1000L);
	}

	private void tapPageCenter(UiNode dump, String labelKey, ImageElement addressElement) {
		int x = (int) addressElement.getAnchor().getX();
		int y = (int) addressElement.getAnchor().getY();
		if (isCaptureMode()) {
			tapUntilKeyboardVisible(x, y);
		} else {
			tapNavigationButton(dump, labelKey, x, y);
		}
	}

	private UiNode dumpCurrentPage() {
		UiNode dump;
		if (!usesSafariDump()) {
			dump = openAddressBar();
			getWebInspector(); //retreive web-inspector
		} else {
			dump = dumpView(DumpOptions.builder().setNonInstrumentedOnly(true).setCodeLocation(CodeLoc.CL0107).build());
		}
		return dump;
	}

	private void openUrl(final String url) {
		getWebInspector().connect(url, getDefaultTimeout());
		Map<Integer, Pair<String, String>> sessions = getWebInspector().getSessions();
		// With more than one inspector session, iPads tap a page title and other devices dismiss
		// web page dialogs.
		if (sessions.size() > 1) {
			DeviceGenericInfo genericInfo = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
			if (genericInfo.getModel() != null && genericInfo.getModel().toLowerCase().startsWith("ipad")) {
				tapPageTitle(sessions);
			} else {
				dismissWebPageDialogs(sessions);
			}
		}
	}
	private boolean verifyPageLoaded(String launchUrl) {
		// The default wait is 40000 ms. The project property overrides it, and a value that cannot
		// be parsed keeps the default.
		long timeout = 40000L;
		String strTimeout = StudioConfiguration.getInstance2().getStringProperty(ProjectProperty.SAFARI_WAIT_FOR_PAGE_LOAD_AFTER_LAUNCH);
		if (strTimeout != null) {
			try {
				timeout = Long.parseLong(strTimeout);
			} catch (NumberFormatException e) {
				_log.warn("Could not parse ios.device.log.timeout property " + e);
			}
		}
		if (!waitForPageLoad(null, timeout, false)) {
			_log.warn("Failed to launch: " + launchUrl + " - waiting for page to load timed out");
			return false;
		}
		return true;
	}
	
	/**
	 * In capture mode the dump is returned unchanged. On iPad a new tab is opened only when no
	 * "Pages" element is shown. A new dump is taken only when a button was tapped.
	 */
	private UiNode openNewTab(UiNode dump) {
		if (isCaptureMode()) {
			return dump;
		}
		String xpath = null;
		if (getDeviceInfo().getInfo().isPad()) { //for ipad open a new tab when no 'Pages' element is shown.
			ImageElement pages = ElementFinder.getInstance().findElement(0, null, false, null, "//*[@text='Pages']", dump);
			if (pages == null) {
				xpath = "//*[@text='New tab']";
			}
		} else { //for iphones open new page.
			xpath = "//*[@text='New page']";
		}
		if (xpath != null) {
			ImageElement addTabBtn = ElementFinder.getInstance().findElement(0, null, false, null, xpath, dump);
			if (addTabBtn != null && addTabBtn.getAnchor() != null) {
				tapAt(null,-1, (int) addTabBtn.getAnchor().getX(), (int) addTabBtn.getAnchor().getY(), 1, false, 100);
				ThreadUtils.sleep(1000L);
				return dumpView(DumpOptions.builder().setNonInstrumentedOnly(true).setCodeLocation(CodeLoc.CL0108).build());
			}
		}
		return dump;
	}

	private void ensureSafariRunning(boolean allowMultiWindows) {
		boolean isCaptureMode = isCaptureMode();
		boolean started = false;
		// The stored Safari tab id is cleared before every launch, whether the launch succeeds or
		// not.
		clearSafariTabId();
		if (isRelaunchSupported()) { 
			try {
				launchWithCommand("com.apple.mobilesafari", CommandParams.empty().put("relaunch", allowMultiWindows));
				started = true;
			} catch (Exception e) {
				if (allowMultiWindows) {
					closeSafari();
				}
			}
		} else {
			if (allowMultiWindows) {
				closeSafari();
			}
			started = launchApplication("com.apple.mobilesafari", true);
		}

		// Escalating launch attempts. Each step runs only if Safari is still not frontmost, and a
		// successful launch gets 250 ms to come forward before the next check. The last attempt
		// comes after a 2 s wait, preceded by a close when multiple windows are allowed. If Safari
		// is still not frontmost after it, this throws.
		if (!started || !"com.apple.mobilesafari".equals(getFrontmostBundleId())) { //adding sleep in case that safari in background
			if (started) { //in case that launch command succeeded but application still not in foreground, we add sleep.
				ThreadUtils.sleep(250L);
			}

			if (!"com.apple.mobilesafari".equals(getFrontmostBundleId())) {//in case we related on the launch command, even if app not launched
				started = launchApplication("com.apple.mobilesafari", true);
				if (!started || !"com.apple.mobilesafari".equals(getFrontmostBundleId())) {
					if (started) { //in case that launch command succeeded but application still not in foreground, we add sleep.
						ThreadUtils.sleep(250L);
					}
					if (!"com.apple.mobilesafari".equals(getFrontmostBundleId())) {
						//wait and try again
						if (allowMultiWindows) {
							_log.warn("Could not start Safari, will close Safari and wait 2 sec to try again.");
							closeSafari();
						} else {
							_log.warn("Could not start Safari, will wait 2 sec to try again.");
						}
						ThreadUtils.sleep(2000L);
						started = launchApplication("com.apple.mobilesafari", false);
						if (!started || !"com.apple.mobilesafari".equals(getFrontmostBundleId())) {
							if (started) { //in case that launch command succeeded but application still not in foreground, we add sleep.
								ThreadUtils.sleep(250L);
							}
							if (!"com.apple.mobilesafari".equals(getFrontmostBundleId())) {
								throw new SeeTestInternalError("Could not start Mobile Safari");
							}
						}
					}
				}
			}
		}

		// in capture mode on iPhone, rotate the image agent after Safari was relaunched
		if (allowMultiWindows) {
			// Rotation errors are only logged, so a failed rotation never stops Safari from being
			// used.
			if (isCaptureMode && !getDeviceInfo().getInfo().isPad()) {
				try {
					if (getImageAgent() instanceof IosInjector) {
						((IosInjector) getImageAgent()).setRotationAngle(90);
						if (usesSafariDump()) {
							Orientation orientation = ((IosInjector) getImageAgent()).getCurrentOrientation();
							if (Orientation.PORTRAIT == orientation ) {
								((IosInjector) getImageAgent()).setRotationAngle(90);
								ThreadUtils.sleep(100L);
							}
						}
					}
				} catch (Exception e) {
					_log.warn(e);
				}
			}
		}
	}

	/**
	 * Double-taps at the point when none of the Reload, Stop or Address elements are found. It
	 * also double-taps when the toolbar Back button is hidden, and single-taps otherwise.
	 */
	private void tapNavigationButton(UiNode dump, String labelKey, int x, int y) {
		boolean tap = true;
		UiNode[] candidates = ElementFinder.getInstance().evaluateXPath("//*[@" + labelKey + "='ReloadButton']", dump,
				true, false);
		// A null result from the xpath skips the later lookups and leads to the Back-button check.
		if (candidates != null && candidates.length < 1) {
			candidates = ElementFinder.getInstance().evaluateXPath("//*[@" + labelKey + "='StopButton']",
					dump, true, false);
			if (candidates != null && candidates.length < 1) {
				candidates = ElementFinder.getInstance().evaluateXPath(
						"//*[@text='Address' and ./parent::*[@text='Address' and @value='Search or enter website name']]",
						dump, true, false);
				if (candidates != null && candidates.length < 1) {
					tapAt(null,-1, x, y, 2, false, 100);
					tap = false;
				}
			}
		}

		if (tap) {
			candidates = ElementFinder.getInstance().evaluateXPath("//*[@class='UIAWindow']/*[@class='UIAToolbar']/*[@" + labelKey + "='Back' and @hidden='true']",
																	dump, true, false);
			if (candidates != null && candidates.length > 0) {
				tapAt(null,-1, x, y, 2, false, 100);
			} else {
				tapAt(null,-1, x, y, 1, false, 100);
			}
		}
	}

	private void closeSafari() {
		try {
			goToHomeScreen();
			applicationClose("com.apple.mobilesafari");
		} catch (Exception e) {
			_log.warn("cannot close safari application", e);
		}
	}

	/**
	 * Makes at most 4 rounds. Each round waits 500 ms, dumps the keyboard and taps again if it is
	 * absent, so the last tap is never checked.
	 */
	private void tapUntilKeyboardVisible(int x, int y) {
		String xpath = "xpath=//*[@class='UIAKeyboard']";
		DumpOptions options =
				DumpOptions.builder()
					.setNonInstrumentedOnly(true)
					.setVisibleOnly(true)
					.setKeyboardOnly(true)
					.setCodeLocation(CodeLoc.CL0109)
					.addKnownXpath(xpath)
					.build();
		for (int i = 0; i < 4; i++) {
			ThreadUtils.sleep(500L);
			UiNode dump = dumpView(options);
			UiNode[] keyboard = ElementFinder.getInstance().evaluateXPath(xpath, dump, false, false);
			boolean keyboardVisible = keyboard != null && keyboard.length > 0;
			if (keyboardVisible) {
				break;
			}
			tapAt(null,-1, x, y, 1, false, 100);
		}
	}

	private void tapPageTitle(Map<Integer,  Pair<String, String>> sessions) {
		// selecting the title of the lowest-numbered page on iPad
		Integer lowestKey = Collections.min(sessions.keySet());
		Pair<String, String> pair = sessions.get(lowestKey);
		if (pair != null) {
			DumpOptions options =
					DumpOptions.builder()
						.setNonInstrumentedOnly(true)
						.setVisibleOnly(true)
						.setKeyboardOnly(false)
						.setCodeLocation(CodeLoc.CL0110)
						.build();
			UiNode dump = dumpView(options);
			UiNode[] candidates;
			String title = pair.getLeft().replaceAll("'", "\\'");
			String xpath;
			// An empty title matches any static text directly under a window, and the first such
			// node is tapped.
			if (title.isEmpty()) {
				xpath = "//*[@class='UIAWindow']/*[@class='UIAStaticText']";
			} else {
				xpath = "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @text='" + title + "']";
			}
			candidates = ElementFinder.getInstance().evaluateXPath(xpath, dump, false, true);
			if (candidates != null && candidates.length > 0) {
				UiNode candidate = candidates[0];
				// The tap goes to the centre of the node's visible bounds, with integer division.
				// For example x=10, width=101 taps at x=60.
				tapAt(null,-1,
						(candidate.getVisibleBounds().x + (candidate.getVisibleBounds().width / 2)),
						(candidate.getVisibleBounds().y + (candidate.getVisibleBounds().height / 2)),
						1,
						false,
						50);
			}
		}
	}
}
