package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosApplicationInfo;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.config.ApplicationSource;
import com.torlelin.config.IosApplicationPreparer;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.device.ios.IosProvisioning;
import com.torlelin.device.ios.MismatchedApplicationIdentifierEntitlementException;
import com.torlelin.device.ios.automation.XcAutomationDevice;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.dumpsupport.RectangleTransform;
import com.torlelin.image.Region;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appium.AppiumCapabilitiesManager;
import com.torlelin.image.agent.appium.AppiumCapabilityKey;
import com.torlelin.image.agent.appiphone.uinative.IosNativeElement;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.UiDumpTextExtractor;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.RegionLookup;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.app.EventData;
import com.torlelin.imagestudio.app.ListenerRegistry;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.Point;

public abstract class AbstractIosDevice extends AbstractDevice implements IosDevice, DeviceTransform {
	protected static Logger _log = Logger.getLogger(AbstractIosDevice.class);

	protected String elementSearchKey = null;
	protected String elementSearchValue = null;
	protected int elementIndex = -1;

	protected String version = null;

	protected Boolean dumpEnabled = null;

	protected final WebkitClientHolder deviceTypeResolver = new WebkitClientHolder(this);

	private ChromeWebElement lastWebElement;


	protected String findApplicationBySuffix(String suffix) {
		// Without a configured developer portal, no lookup is made and null is returned.
		if (!ProvisioningProfileManager.getInstance().getDevPortal().isConfigured()) {
			return null;
		}
		return listInstalledApplications(false).stream()
				.filter(p -> p.endsWith(suffix))
				.findFirst().orElse(null);
	}
	
	@Override
	public List<String> listApplications() {
		return listInstalledApplications(true);
	}
	
	@Override
	public List<String> listInstalledApplications(boolean includeAll) {
		List<String> appIds = new ArrayList<String>();
		if (!getDeviceInfo().isRemote()) {
			appIds =IosAppUtils.getInstalledApplications(getDeviceInfo().getSerialNumber(),includeAll);
			
		} else {
			appIds = getInstalledApplications(getDeviceInfo(), includeAll);
		}
		
		return appIds;
		
	}
	
	@Override
	public AppLaunchInfo createAppInfo() {
		AppLaunchInfo launchInfo = new AppLaunchInfo();
		launchInfo.setPackageName(getFrontmostBundleId());
		return launchInfo;
	}
	
	@Override
	public boolean isLocked2() {
		return Boolean.parseBoolean(DeviceUtils.readDeviceSetting(deviceInfo, "enable-non-instrumented-mode", false));
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		if (!debugMode) {
			writeDeviceSetting("enable-non-instrumented-mode", "false");
		} else {
			try {
				// Remote devices in XC automation mode skip local profile checks. Every other
				// combination needs a provisioning profile before the setting is written.
				if (!isXcAutomationMode() || !getDeviceInfo().isRemote()) {
					IosProvisioning.ensureProvisionProfile(deviceInfo.getSerialNumber());
					if (isXcAutomationMode()) {
						ProvisioningProfileManager.getInstance().selectProfile(deviceInfo.getSerialNumber(), true,
								XcAutomationDevice.testRunnerBundleId);
					} else {
						ProvisioningProfileManager.getInstance().selectProfile(deviceInfo.getSerialNumber(), true);
					}
				}
			} catch (Exception e) {
				// A message saying no profile matches the device is passed on as it is, because it
				// names the real cause. Any other signing failure is reported as missing
				// configuration.
				if (e.getMessage() != null && e.getMessage().contains("No profile that match device")) {
					throw e;
				}
				throw new WrongConfigurationException("Developer iOS code signing is not configured.");
			}
			// The setting is written only after the profile checks succeed, so a signing failure
			// leaves debug mode off.
			writeDeviceSetting("enable-non-instrumented-mode", "true");
		}
	}

	@Override
	public AppLaunchInfo launchAppWithTimeout(String appFileOrUrl, boolean reinstall, long timeout) {
		// In only-mode the instrumentation flag comes from the application's capabilities.
		boolean isInstrumented = !ProductConfig.onlyMode ? ProductConfig.isInstrumentedMode() : AppiumCapabilitiesManager.MANAGER.getAppCapabilityBoolean
				(ApplicationManager.getInstance().findApplication(appFileOrUrl), AppiumCapabilityKey.INSTRUMENT);
		return openSessionWithTimeout(appFileOrUrl, isInstrumented, reinstall, timeout);
	}

	@Override
	public AppLaunchInfo launchApp(String path, boolean reinstall) {
		return launchAppWithTimeout(path, reinstall, -1L);
	}

	

	
	@Override
	public boolean captureRegion(Rectangle bounds, RegionLookup lookup, boolean checkToolbar) {
		Optional<ChromeWebElement> webElementOptional = Optional.ofNullable(lastWebElement);
		if (webElementOptional.isPresent() && checkToolbar) {
			ChromeWebElement webEl = webElementOptional.get();
			UiNode searchElement = webEl.getSearchElement();
			if (null != searchElement) {
				// The element is clickable only if its center does not fall inside a Safari
				// toolbar, so the toolbar check result is inverted here.
				boolean result = !isWithinSafariToolbar(bounds, lookup, searchElement, webEl.getLocation());
				return result;
			} else {
				String errMsg = "Non-instrumented dump missing from web element when checking clickability of element in Safari.";
				_log.error(errMsg);
				// A web element kept from a search must carry the non-instrumented dump it was
				// found in; without it the toolbar region cannot be resolved, so this fails
				// instead of guessing.
				throw new InternalException(null, errMsg, InternalException.INTERNAL_ERROR);
			}
		}
		return true;
	}

	private boolean isWithinSafariToolbar(Rectangle bounds, RegionLookup lookup, UiNode searchElement, Point webView) {
		String toolbarXpath = "xpath=//*[@knownSuperClass='UIToolbar']";
		Region toolbar = lookup.resolve(toolbarXpath, searchElement);
		if (null != toolbar) {
			String hiddenToolbarXPath = "xpath=//*[@knownSuperClass='UIToolbar' and @onScreen='false']";
			Region hidden = lookup.resolve(hiddenToolbarXPath, searchElement);
			int toolbarY = toolbar.getLocation().y;
			int toolbarHeight = toolbar.getHeight();
			// Half the element height is used both to find the element's vertical center and as a
			// tolerance, so an element partly above the top or below the bottom still counts as on
			// a bar.
			int shiftByHalf = (int) (bounds.height / 2);
			double yVal = bounds.y + shiftByHalf;
			// Example: bounds.y = -10 and height 40 give shiftByHalf 20 and a center at 10. That
			// is at least -20, so with a 44 pixel toolbar the element is on the top bar.
			boolean itemIsOnTopBar = yVal >= -shiftByHalf && yVal <= toolbarHeight;
			double screenHeight = getScreenSize().getHeight();
			boolean itemIsOnBottombar = yVal >= screenHeight - toolbarHeight && yVal <= screenHeight + shiftByHalf;
			_log.debug("iOS - Safari - toolbar was found at y = " + toolbarY + ", web view location y = "
					+ webView.y + ", y value of element center is " + yVal);
			// A hidden toolbar has no reliable position, so the element is tested against both the
			// top and the bottom band.
			if (null != hidden) {
				_log.debug("Checking toolbar in Safari - toolbar is hidden and might be a " +
						"top or bottom toolbar  - checking both");
				return itemIsOnTopBar || itemIsOnBottombar;
			} else if (toolbarY < webView.y) {
				_log.debug("Checking toolbar in Safari - top toolbar height is " + toolbarHeight);
				return itemIsOnTopBar;
			} else {
				_log.debug("Checking toolbar in Safari - bottom toolbar height is "
						+ toolbarHeight + ", screen height is " + screenHeight);
				return itemIsOnBottombar;
			}
		}
		return false;
	}

	@Override
	public AppLaunchInfo openSessionWithTimeout(String appUrl, boolean instrument, boolean reinstall, long timeout) {
		File appFile = null;
		if (FileUtils.isUrl(appUrl)) {
			// A URL is first resolved to a local file. That file is then removed in the finally
			// block whatever the outcome. A plain local path leaves appFile null, so the user's
			// file is never deleted.
			appUrl = FileUtils.resolveFilePath(appUrl, isTrustIgnored());
			appFile = new File(appUrl);
		}
		try {
			IosApplicationPreparer preapreApplication = new IosApplicationPreparer(appUrl, reinstall, instrument,
					deviceInfo, timeout);
			ApplicationSource source = preapreApplication.prepareApplication();
			String appName = preapreApplication.getBundleIdentifier();
			if (preapreApplication.getAppManagerEntry().isPackageValid()) {
				throw new InternalException(null, MessageBundle.getString("application.blacklist.message"),
						InternalException.OPERATION_FAILURE);
			}
			switch (source) {

			case LOCAL_FROM_APPLICATION_MANAGER:
			case LOCAL_FROM_PATH: {

				try {
					// The running copy is closed before installing. A close failure, for example
					// when the app is not running, must not block the install.
					applicationClose(appName);
				} catch (Exception e) {
					// ignore exception
				}
				setConfig(preapreApplication);
				// The prepared package is cleaned up only after it has been installed from its
				// output file.
				preapreApplication.cleanUp();
				AppLaunchInfo appInfo = new AppLaunchInfo();
				appInfo.setPackageName(appName);
				appInfo.setVersion(preapreApplication.getVersion());
				ListenerRegistry.notifyListeners(appName, "ios", instrument ? EventData.INSTRUMENTED : EventData.DEBUG,
						1);
				return appInfo;
			}

			case CLOUD_FROM_APPLICATION_MANAGER: {
				return installCloudApplication(preapreApplication.getAppManagerEntry(), reinstall, false, null);
			}

			default:
				throw new InternalException(null, "iOS - installation - unknown app location",
						InternalException.INTERNAL_ERROR);
			}
		} finally {
			org.apache.commons.io.FileUtils.deleteQuietly(appFile);
		}
	}

	private void setConfig(IosApplicationPreparer preapreApplication) {
		try {
			installOnDevice(preapreApplication.getOutputFile().getAbsolutePath(), deviceInfo);
		} catch (MismatchedApplicationIdentifierEntitlementException e) {
			/*
			 * -when re-installing exception will be caught and the tool will
			 * uninstall the application first and install again
			 */
			_log.error("Failed to install " + preapreApplication.getBundleIdentifier(), e);
			_log.debug(" will uninstall it and install it again");
			uninstallApp(preapreApplication.getBundleIdentifier(), false);
			installOnDevice(preapreApplication.getOutputFile().getAbsolutePath(), deviceInfo);
		}

	}

	@Override
	public AppLaunchInfo openSession(String path, boolean instrumented, boolean reinstall) {
		return openSessionWithTimeout(path, instrumented, reinstall, -1L);
	}

	public static void installOnDevice(String appUrl, DeviceInfo deviceInfo) {
		try {
			if (deviceInfo.isRemote()) {
				uploadAndInstallRemote(deviceInfo, appUrl);
			} else {
				IosAppUtils.installApplication(appUrl, deviceInfo.getSerialNumber());
			}
		} catch (Exception e) {
			// The entitlement failure is recognized by its message text, so either install path
			// can raise it as the typed exception that setConfig handles.
			if (e.getMessage() != null && e.getMessage().contains("MismatchedApplicationIdentifierEntitlement")) {
				throw new MismatchedApplicationIdentifierEntitlementException(deviceInfo, appUrl, e);
			} else {
				throw e;
			}

		}
	}

	public static void uploadAndInstallRemote(DeviceInfo deviceInfo, String file) {
		IosDevicesService client = null;
		try {
			// The agent address must have the form host:port. Without a port, indexing [1] throws.
			String[] ipportArr = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(ipportArr[1]);

			// Upload is allowed 300000 ms, which is 5 minutes. The install client below gets
			// 120000 ms.
			UploadFileLogic uploadFile = new UploadFileLogic(new File(file), ipportArr[0], port, 300000L, deviceInfo.isAgentSecured());
			String uploadedFile = uploadFile.upload();
			client = AgentManagementClientFactory.createIosService(ipportArr[0], port,
					120000, deviceInfo.isAgentSecured());
			client.installApplication(uploadedFile, deviceInfo.getSerialNumber());
		} catch (IOException e) {
			_log.error("could not upload file to " + deviceInfo.getAgentAddress(), e);
			// Any upload I/O failure is reported as a missing file. The cause is only in the log.
			throw new RuntimeException("File not found: " + file);
		} finally {
			// The client is created after the upload, so an upload failure leaves it null and
			// nothing is closed.
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}
		}
	}

	@Override
	public String getElementProperty(String prop, String param) {
		requireNativeFind();

		if ("dump".equals(prop)) {
			// The dump property gathers text from the current search element and all elements
			// under it. Each bounds value is mapped to screen coordinates.
			UIElement[] rootUIElements = dumpElements(-1, -1, false, false, DumpOptions.getDefaultInstance(), null);

			double xScale = computeXScale(rootUIElements, getScreenBounds());
			RectangleTransform incoming =
					new OrientedRectangleTransform(getScale(), isLandscape(), getScreenSize(), isIpad(), version);

			UIElement uiElement = findUIElement(elementSearchKey, elementSearchValue, elementIndex, rootUIElements);

			if (uiElement != null) {
				ArrayList<UIElement> inorder = new ArrayList<UIElement>();
				UIElement.collectElementIn(-1, -1, uiElement, inorder);
				ArrayList<IosNativeElement> result = new ArrayList<IosNativeElement>();

				for (UIElement ui : inorder) {
					IosNativeElement uiCopy = newElementWrapper(ui);
					// The transform may be replaced for each element, and the new one carries over
					// to the following elements.
					incoming = adjustFinder(xScale, incoming, ui);
					uiCopy.bounds = incoming.transform(uiCopy.bounds);
					result.add(uiCopy);
				}

				return UiDumpTextExtractor.getTextInRegion(result, null, false, null);
			} else {
				// No matching element gives an empty string, not an error.
				return "";
			}
		} else {
			return ((IosNativeElement) currentElement).getProperty(prop);
		}
	}

	@Override
	public int getRowCount(String locator, int extent, boolean onlyVisible) {

		String rows = null;
		// Row counts come from properties of the current native element. A missing or non-numeric
		// value becomes a runtime error that includes the device's answer.
		if (onlyVisible)
			rows = ((IosNativeElement) currentElement).getProperty("totalVisibleRows");
		else
			rows = ((IosNativeElement) currentElement).getProperty("totalRows");

		try {
			return Integer.parseInt(rows);
		} catch (NumberFormatException e) {
			String errorString = "Could not get rows count, result from device: " + rows;
			_log.error(errorString);
			throw new RuntimeException(errorString);
		}

	}

	/* Browser */

	protected void openUrlInSafari(String url) {
		try {
			findWebElement(null, "class=UITextField", 0, 15000L, null, false, null);
			currentElement.sendKeys(url);
		} catch (RuntimeException e) {
			_log.error("Error in HybridGet: Cannot find address field " + e.getMessage());
			throw e;
		}
		try {
			findWebElement(null, "text=Go", 0, 10000L, null, false, null);
			currentElement.click();
		} catch (RuntimeException e) {
			_log.error("Error in HybridGet: Cannot press Go button" + e.getMessage());
			throw e;
		}
		waitForPageLoad("class=UIWebView", 10000L);
	}

	@Override
	public boolean waitForPageLoad(String iframeSelector, long timeout, boolean direct) {
		try {
			// A dump is taken first so the web client holder can turn on. Only if it is still off
			// is the isLoading polling used.
			if(!deviceTypeResolver.isEnabled()) {
				getDumpInternal(false);
			}
			if (deviceTypeResolver.isEnabled()) {
				return super.waitForPageLoad(iframeSelector, timeout, direct);
			}
			// Fallback: poll the web view's "isLoading" property.
			long end = System.currentTimeMillis() + timeout;
			
			if (iframeSelector == null) {
				currentElement = findElement(null, 0, null);
				// If the root element has no isLoading property, the web view is found by class.
				// WKContentView is the marker for WKWebView, and UIWebView is used otherwise.
				if (((IosNativeElement) currentElement).getProperty("isLoading") == null) {
					if (((IosNativeElement) currentElement).getSelector().contains("WKContentView"))
						findWebElement("class", "WKWebView", 0, timeout, null, false, null);
					else
						findWebElement("class", "UIWebView", 0, timeout, null, false, null);

				}
			} else {
				findWebElement(null, iframeSelector, 0, 3000L, null, false, null);
			}
			do {
				// Loading counts as finished once isLoading reads "0". The property is polled
				// every 500 ms until the timeout ends.
				boolean isLoading = "0".equalsIgnoreCase(((IosNativeElement) currentElement).getProperty("isLoading"));
			
				if (isLoading) {
					return true;
				}
				ThreadUtils.sleep(500L);
			} while (System.currentTimeMillis() < end);

		} catch (RuntimeException e) {
			_log.warn("Could not check loading state of webview " + currentElement, e);
		} catch (Exception e) {
			_log.warn("Wait for page to load failed with exception", e);
		}

		return false;
	}

	@Override
	public boolean waitForPageLoad(String iframeSelector, long timeout) {
		return waitForPageLoad(iframeSelector, timeout, true);
	}

	@Override
	public Rectangle getViewportBounds(String xpath, int index) {
		try {
			connectToBrowser();
		} catch (Exception e) {
			// Internal errors propagate. Other connection failures try to relaunch the
			// instrumented agent, unless XC automation runs with the non-instrumented setting on.
			if (e instanceof InternalException) {
				throw e;
			}
			if (!isXcAutomationMode() || !isLocked2()) {
				try {
					runCommand("task:com.torlelin.LaunchAgent", CommandParams.empty().put("relaunch", false)
							.put("instrumented", true));
				} catch (Exception toLogException) {
					_log.warn("Failure. Cannot not launch instrumented browser through iOS bridge.",
							toLogException);
				}
			}
		}
		if (getScreenComponent() != null) {
			if (getScreenComponent().getPreferredSize() == null || getScreenComponent().getPreferredSize().width == 0) {
				long finish = System.currentTimeMillis();
				// For up to 4 seconds this waits for a first screenshot so the preferred size can
				// be set. The loop has no sleep, so it spins.
				while (System.currentTimeMillis() - finish <= 4000) {
					try {
						if (getScreenComponent().getScreenshot(false).getImage() != null) {
							break;
						}
					} catch (Exception e) {
						_log.warn(e.getMessage(), e);
					}
				}

				if (getScreenComponent() == null || getScreenComponent().getPreferredSize() == null) {
					// A size that is still unknown yields an empty rectangle.
					return new Rectangle();
				}
			}

		}
		Rectangle rc = null;
		if (getScreenComponent() != null) {
			rc = new Rectangle(0, 0, getScreenComponent().getPreferredSize().width,
					getScreenComponent().getPreferredSize().height);

		} else {
			rc = new Rectangle();
		}
		return rc;
	}

	@Override
	public String formatStatistic(String type, String value) {
		if (type != null && type.toLowerCase().startsWith("cpu".toLowerCase())) {
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(2);

			// A value that is not numeric makes parseDouble throw NumberFormatException to the
			// caller.
			return formatter.format(Double.parseDouble(value));
		} else if (type != null && type.toLowerCase().startsWith("memory".toLowerCase())) {
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(3);

			return formatter.format(Double.parseDouble(value));
		} else if (type != null && "battery".equalsIgnoreCase(type)) {
			if (value != null) {
				// Battery values are tab separated, and the third field is returned. Fewer fields,
				// a null value, or an unknown type give an empty string.
				String res[] = value.split("\\t");
				if (res.length > 2) {
					return res[2];
				}
			}

		}

		return "";
	}
	
	
	public boolean launchAppIfNotRunning(String application, String appId) {
		boolean launched = false;
        Pair<String, String> fromProps = findBundleIdAndName(application);
        if (fromProps == null) {
            _log.info("could not retrieve application properties for " + application + " or there are two apps with the same name.");
        } else {
            String bundleId = fromProps.getLeft();
            // The app counts as launched without any action when the given id equals its bundle
            // id.
            if (appId != null && appId.equals(bundleId)) {
                _log.info("It seems like " + application + " is already running.");
                launched = true;
            } else {
                String appName = fromProps.getRight();
                /* Get to home screen */
                performAction("{HOME}", null, -1, false, -1, -1);
                launched = openAppFromSpringboard(appName, true);
            }


        }
        return launched;
	}
	
	private boolean openAppFromSpringboard(String application, boolean up) {
        Rectangle screen = getScreenBounds();
        
        int i;
        boolean found = false;
        UiNode previousNode= null;
        boolean swipeBack = false;
        // The Springboard search is capped at 10 dumps, so an app that is never found returns
        // false after at most 10 swipes.
        for (i = 0; i < 10; i++) {
            final String springboardXpath = "//*[@class='UIAKeyboard']";
            UiNode node = getDump(CodeLoc.CL0006, new String[]{springboardXpath});
            // A keyboard on the first dump ends the search at once and returns false without
            // swiping.
            if (i == 0 && isKeyboardShown(node)) break;
            String name = XPathUtils.generateConcatForXPath(application);
            UiNode[] uiNodes = ElementFinder.getInstance().evaluateXPath("//*[@text=" + name + " or @accessibilityLabel=" + name + "]"
                    , node, false, false);
            if (uiNodes == null || uiNodes.length == 0) {
                _log.warn("Could not find name " + name + " in Springboard");
                if( previousNode!=null) {
                	UiNode[] buttonsNodes = ElementFinder.getInstance().evaluateXPath("//*[@class='UIAScrollView']/*[@class='UIAButton']",
                			node,false, false);
                	UiNode[] prevButtonNodes = ElementFinder.getInstance().evaluateXPath("//*[@class='UIAScrollView']/*[@class='UIAButton']",
                			previousNode,false, false);
                	
                	HashSet<String> buttonsTexts=new HashSet<>();
                	HashSet<String> prevButtonsTexts=new HashSet<>();
                	 
                	if(buttonsNodes!=null  && prevButtonNodes!=null) {
                		buttonsTexts.addAll(collectTextValues(buttonsNodes));
                		prevButtonsTexts.addAll(collectTextValues(prevButtonNodes));
                		
                		// If every button text from the previous page is still present, the last
                		// swipe did not move to a new page. The search is then either at the last
                		// page or has already turned around.
                		if(buttonsTexts.containsAll(prevButtonsTexts)) {
                			if(swipeBack) {
                				// Both directions have been exhausted, so the app is not on any
                				// Springboard page.
                				return false;
                			}else { //I need to drag against the direction i dragged the screen first 
                				swipeBack = true;
                				// This swipes back i-1 pages to return near the first page before
                				// searching in the other direction. Example: at i = 4 it makes 3
                				// backward swipes.
                				for(int k=0;k<i-1;k++) {
                					swipe(screen, true);
                				}
                			}
                		}
                	}
                }
                swipe(screen,swipeBack);
                ThreadUtils.sleep(1000L);
                
                previousNode = node;
                
                continue;
            }

            // Only the first node that matches by text or accessibility label is used. If that
            // node is off screen, this pass only scrolls toward it, and a later pass taps it.
            boolean result = scrollToElement(screen, uiNodes[0].getVisibleBounds(), up, node);
            if (result) {
                return true;
            } else {
                ThreadUtils.sleep(1000L);
            }
        }
        return found;
    }

	private void swipe(Rectangle screen,boolean swipeBackward) {
		if (swipeBackward) {//swipe backward
			// The backward drag starts at 70% of the width instead of the far edge.
			drag(100, (int)(screen.width*0.7), screen.height / 2, 10,  screen.height / 2, 1000L);
		} else {
			drag(100, 10, screen.height / 2, screen.width - 10, screen.height / 2, 1000L);
		}
	}

	private HashSet<String> collectTextValues(UiNode[] prevButtonNodes) {
		HashSet<String> valuesSet= new HashSet<>();
		for (UiNode uiNode : prevButtonNodes) {
			String txt=uiNode.getPropertyValue("text");
			if (txt!=null) {
				valuesSet.add(txt);
			}
		}
		return valuesSet;
	}

	private boolean scrollToElement(Rectangle screen, Rectangle elementBounds, boolean up, UiNode node) {
        boolean result = false;
        // Bounds outside the screen mean the icon is on another page or is scrolled away. One drag
        // is made per call and false is returned, so the caller dumps again before tapping.
        if (elementBounds.x < 0) {// need to swipe backward
        	// In landscape the dock occupies a screen edge, so the drag start point is moved past
        	// the dock height to avoid starting the drag on the dock.
        	drag(100, isLandscape() ? 10 + getDockHeight(node) : 10, screen.height / 2, screen.width - 10, screen.height / 2, 1000L);
        } else if (elementBounds.x > screen.width) {// need to swipe forward
            int amount = isLandscape() ? 10 + getDockHeight(node) : 10;
            drag(100, screen.width - amount, screen.height / 2, 10, screen.height / 2, 1000L);
        } else if (elementBounds.y < 0) {// need to swipe down
            int amount = 10 + getDockHeight(node);
            drag(100, screen.width / 2, amount, screen.width / 2, screen.height - 10, 1000L);
        } else if (elementBounds.y > screen.height) {// need to swipe up
            int amount = 10 + getDockHeight(node);
            drag(100, screen.width / 2, screen.height - amount, screen.width / 2, 10, 1000L);
        } else {
            // When up is false, the element only counts as reached, and no tap is made.
            if (up) {
                tapRepeat(null, -1, elementBounds.x + elementBounds.width / 2, elementBounds.y + elementBounds.height / 2, 1, false, 100);
            }
            ThreadUtils.sleep(2000L);
            result = true;
        }
        return result;
    }
	
	private static int getDockHeight(final UiNode tree) {
        final String dockXpath = "//*[@class='UIAView']/*[@class='UIAView']/*[@class='UIAView' and @text='Dock']";
        final UiNode[] dockNode = ElementFinder.getInstance().evaluateXPath(dockXpath, tree, true, false);
        if (dockNode != null && dockNode.length == 1 && dockNode[0].getVisibleBounds() != null) {
            // The smaller of the two dimensions is the dock's thickness whichever edge it sits on,
            // so this works in both orientations.
            return Math.min(dockNode[0].getVisibleBounds().height, dockNode[0].getVisibleBounds().width);
        } else {
            // A missing or ambiguous dock adds no offset, and the drag points fall back to the 10
            // pixel margin.
            _log.warn("Could not locate the springboard-element 'Dock'. Its dimension is assumed 0.");
            return 0;
        }
    }
	
	public static List<String> getInstalledApplications(DeviceInfo deviceInfo, boolean includeAll) {
		IosDevicesService client = null;
		try {
			String[] ipportArr = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(ipportArr[1]);
			client = AgentManagementClientFactory.createIosService(ipportArr[0], port, 
					120000, deviceInfo.isAgentSecured());
			return client.getInstalledApplications(deviceInfo.getSerialNumber(), includeAll);
		} catch (Exception e) {
			_log.warn("Failure. Could not get installed applications on " + deviceInfo, e);
			// Failures return null, not an empty list. listInstalledApplications passes that null
			// on for remote devices.
			return null;
		} finally {
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}
		}
	}
	
	public static List<IosApplicationInfo> getApplicationsInfo(DeviceInfo deviceInfo) {
		IosDevicesService client = null;
		try {
			String[] ipportArr = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(ipportArr[1]);
			client = AgentManagementClientFactory.createIosService(ipportArr[0], port, 
					120000, deviceInfo.isAgentSecured());
			return client.getApplicationsInfo(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			_log.warn("Failure. Could not get applications info on " + deviceInfo, e);
			return null;
		} finally {
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}
		}
	}
	
	public static Pair<String, String> getAppIdAndName(DeviceInfo deviceInfo, String appName) {
		IosDevicesService client = null;
		try {
			String[] ipportArr = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(ipportArr[1]);
			client = AgentManagementClientFactory.createIosService(ipportArr[0], port, 
					120000, deviceInfo.isAgentSecured());
			Map map = client.getAppProps(deviceInfo.getSerialNumber(), appName);
			if (map == null) {
				return null;
			}
			
			// The result pairs the bundle id from NSBundleId with the display name from
			// NSBundleDisplayName. Either part can be null.
			String name = (String) map.get("NSBundleDisplayName");
			return Pair.of((String) map.get("NSBundleId"), name);
		} catch (Exception e) {
			_log.warn("Failure. Could not launch application " + appName + " on " + deviceInfo, e);
			return null;
		} finally {
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}
		}
	}
	
}
