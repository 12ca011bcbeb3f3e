/*
 * A Selenium WebElement that stands for the screen region where a browser web view is drawn; it
 * answers only location, size, bounds and one scale attribute, and every other WebElement method
 * throws. Bounds are computed lazily on first query: if no dump root was given, computeBounds
 * dumps the UI, then detectBounds picks Android or iOS heuristics by device type and the result is
 * cached. Android bounds come from a WebView parent, a WebView node, a wide ImageView or a
 * ProgressBar, while iOS bounds start from the first web view node and push its top below the URL
 * field and bar heights. The static dumpChromeWeb uses an instance to fetch a web dump, hide the
 * native WebView nodes and refresh an overlay.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.VersionUtils;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * WebElement implementation that represents a chrome web view
 */
public class ChromeWebElement implements WebElement {

    private static final Logger _log = Logger.getLogger(ChromeWebElement.class);
    /**
     * Set once by the constructor and used for both the lazy dump and the device-type dispatch in
     * detectBounds.
     */
    Device device;
    /**
     * May be null at construction; computeBounds then fills it with a fresh dump of the whole
     * screen.
     */
    UiNode searchRoot;
    /**
     * Cached result of detectBounds; while it is null, every bounds query runs detection again,
     * including after detection returned null.
     */
    private Rectangle bounds = null;
    /**
     * Candidate heights tried in this order by findStatusBarHeight and findReplacedHeight; the
     * first that matches wins, so the order decides the result when several heights match.
     */
    public static List<Integer> legacyHeights = Arrays.asList(33, 64, 96, 110);
    /**
     * The attribute name depends on ProductConfig.automationOnly, the same switch used by the
     * XPath builders below.
     */
    public static final String HEIGHT_33_XPATH = ProductConfig.automationOnly  ? "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=33]" : "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=33]";
    public static final String HEIGHT_64_XPATH = ProductConfig.automationOnly  ? "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=64]" : "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=64]";
    
    public ChromeWebElement(Device dev, UiNode searchRoot) {
        this.device = dev;
        this.searchRoot = searchRoot;
    }
    
    /**
     * Goes through getSize, so it may trigger a dump; it returns false when bounds are unknown and
     * also for a square region.
     */
    public boolean isLandscape() {
    	Dimension dimension = getSize();
    	if (dimension == null) {
    		return false;
    	}
    	return dimension.width > dimension.height;
    }

    public UiNode getSearchElement() {
        return searchRoot;
    }

    /**
     * Dumps the chrome web content of the device into the overlay and hides
     * the native web view nodes.
     */
    public static void dumpChromeWeb(AdbDevice dev, DumpTreeOverlay overlay, UiNode searchRoot, ProgressListener progress) {

        // The instance serves only as the element passed to createWebDump; its bounds are computed
        // there if at all.
        ChromeWebElement webElement = new ChromeWebElement(dev, searchRoot);
    	try {
			WebDumpFetcher webDump = HybridWebElement.createWebDump(dev, webElement, progress);
			// A null dump means nothing is hidden and the overlay is left as it was.
			if (webDump != null) {
				try {
					// Native WebView nodes are hidden so that the refreshed overlay content takes
					// their place; a failure here is logged but the overlay is still refreshed.
					UiNode[] nodes = ChromeWebElement.findWebViews(searchRoot);
					if (nodes != null) {
						for (UiNode node : nodes) {
							node.setVisible(false);
						}
					}
				} catch (Exception e) {
					_log.error("Failed to get webView Elements. ", e);
				}
				overlay.refresh(webDump, dev.getDeviceRectangle());
			}
		} catch (InternalException e) {
			// InternalException is logged by message only, while any other exception is logged
			// with its stack trace.
			_log.error("Chrome web dump failure; " + e.getMessage());
		} catch (Exception e) {
			_log.error("Failed to get chrome web dump ", e);
		} finally {
			// The progress listener is disposed on every path, including when the dump is null or
			// fails.
			progress.dispose();
		}
    }

    /**
     * Dumps the element tree if needed and computes the bounding rectangle once
     */
    private void computeBounds() {
        // A bounds value set through setBounds or a previous detection skips both the dump and
        // detection.
        if (bounds != null) {
            return;
        }
        if (searchRoot == null) {
        	// The iOS dump is built with a known XPath covering the class, height and
        	// accessibilityLabel attributes that the iOS heuristics query later.
        	if (device instanceof IosDevice) {
	            DumpOptions options = DumpOptions.builder()
	                    .setCodeLocation(CodeLoc.CL0120)
	                    .addKnownXpath("//*[@class or @knownSuperClass or @height or @onScreen or @accessibilityLabel]")
	                    .build();
	            searchRoot = ((IosDevice) device).dumpView(options);
        	} else {
            	searchRoot = device.dumpUi(CodeLoc.CL0126, new String[0]);
        	}
        }

        // May store null when the device type is neither Android nor iOS, since detectBounds then
        // returns null.
        bounds = detectBounds(searchRoot, device);
    }

    /**
     * Returns null for device types other than ANDROID, IOS_APP and IOS; the Android path throws
     * InternalException instead of returning null.
     */
    private static Rectangle detectBounds(UiNode searchRoot, Device device) {
    	Rectangle rc = null;
    	if (device.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
    		rc = detectAndroidBounds(searchRoot, device);
    	} else if (device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP) || device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS)) {
    		rc = detectIosBounds(searchRoot, device);
    	}
    	return rc;
    }

    private static Rectangle detectAndroidBounds(UiNode searchRoot, Device device) {
    	Rectangle rc = null;
    	// Requires an AbstractAndroidDevice and a searchRoot that is an AndroidNodeElement; other
    	// types fail with a ClassCastException.
    	java.awt.Dimension dim = ((AbstractAndroidDevice)device).getDisplaySize();
        UiNode parent = ((AndroidNodeElement)searchRoot).getWebViewParent();
        if (parent != null) {
        	Rectangle parentBounds = parent.getVisibleBounds();
        	// Only the top comes from the parent; width and height are the full display size. For
        	// example, parent y 200 on a 1080x1920 display gives (0, 200, 1080, 1920).
        	return new Rectangle(0, parentBounds.y, dim.width, dim.height);
        }
        // Second choice: the first node whose knownSuperClass is WebView, shaped the same way as
        // the parent case.
        UiNode[] webViews = ElementFinder.getInstance().evaluateXPath("//*[@knownSuperClass='android.webkit.WebView']", searchRoot, true, false);
        if (webViews != null && webViews.length > 0) {
        	return new Rectangle(0, webViews[0].getVisibleBounds().y, dim.width, dim.height);
        }
        //Look for an android.widget.ImageView whose width is at least 70% of the screen width or height
        UiNode[] imageViews = ElementFinder.getInstance().evaluateXPath("//*[@class='android.widget.ImageView']", searchRoot, true, false);
        if (imageViews != null && imageViews.length > 0) {
        	// The loop does not stop at a match, so the last qualifying ImageView wins. On a
        	// 1080x1920 display a width of at least 756 qualifies (70% of 1080), since either
        	// threshold is enough.
        	for (UiNode imageView : imageViews) {
        		if (imageView.getVisibleBounds().width >= dim.height * 0.7 || imageView.getVisibleBounds().width >= dim.width * 0.7) {
        			int y = imageView.getVisibleBounds().y;
        			int x = imageView.getVisibleBounds().x;
		    		// In landscape, the view's own width is kept; in portrait, the full
		    		// display width is used. The height always runs to the display bottom.
		    		if(device.isLandscape()){
		    			rc = new Rectangle(x, y, imageView.getVisibleBounds().width, dim.height - y);
		    		}
		    		else{
		    			// For example, an ImageView at y 300 on a 1080x1920 portrait display gives
		    			// (x, 300, 1080, 1620).
		    			rc = new Rectangle(x, y, dim.width, dim.height - y);
		    		}
        		}
        	}
        } else { //Otherwise use the first android.widget.ProgressBar
        	// This branch runs only when there are no ImageView nodes at all; if ImageViews exist
        	// but none is wide enough, ProgressBars are not tried and rc stays null.
        	UiNode[] nodes = ElementFinder.getInstance().evaluateXPath("//*[@class='android.widget.ProgressBar']", searchRoot, true, false);
        	if (nodes != null && nodes.length > 0) {
        		//Chrome bounds will be from the ProgressBar middle to the bottom of the screen.
        		if(device.isLandscape()){
        			// For example, a bar at y 100 with height 10 gives a top of 105 and a height
        			// of dim.height minus 105.
        			int y = nodes[0].getVisibleBounds().y + nodes[0].getVisibleBounds().height / 2;
            		rc = new Rectangle(nodes[0].getVisibleBounds().x, y, nodes[0].getVisibleBounds().width, dim.height - y);
        		}
        		else{
        			int y = nodes[0].getVisibleBounds().y + nodes[0].getVisibleBounds().height / 2;
        			rc = new Rectangle(nodes[0].getVisibleBounds().x, y, dim.width, dim.height - y);
        		}
        	}
        }
        if (rc == null) {
        	// Reached when none of the four searches produced a rectangle.
        	throw new InternalException(null, "Failed to identify chrome webView rectangle", InternalException.ELEMENT_IDENTIFICATION);
        }
        return rc;
    }

    /**
     * True only when isIos7Plus holds and isScaleAccepted(8.0) does not; it selects the 64-height
     * check instead of the legacy height search below.
     */
    private static boolean needsHeightAdjust(final IosDevice device) {
    	return device.isIos7Plus() && !device.isScaleAccepted(8.0);
    }
    
    /**
     * Starts from the first web view node's bounds and only ever changes y; x, width and height
     * stay as found. Requires an IosDevice and throws IllegalStateException when no web view node
     * is found.
     */
    private static Rectangle detectIosBounds(UiNode searchRoot, Device device) {
    	int addY = 0;
    	final boolean needsHeightAdjust = needsHeightAdjust((IosDevice)device);
    	UiNode[] nodes = ChromeWebElement.findWebViewNodes(searchRoot, ((IosDevice)device).getVersion());
        if (nodes != null && nodes.length > 0) {
        	Rectangle rc = new Rectangle(nodes[0].getVisibleBounds().x, nodes[0].getVisibleBounds().y, nodes[0].getVisibleBounds().width, nodes[0].getVisibleBounds().height);
        	String labelAttr = ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel";
        	String urlLabelXpath = "//*[@" + labelAttr + "='URL']";
        	UiNode[] urlNodes = ElementFinder.getInstance().evaluateXPath(urlLabelXpath, searchRoot, true, false);
        	if (urlNodes != null && urlNodes.length > 0) {
        		Rectangle pRc = new Rectangle(urlNodes[0].getVisibleBounds().x, urlNodes[0].getVisibleBounds().y, urlNodes[0].getVisibleBounds().width, urlNodes[0].getVisibleBounds().height);
        		// The top is moved only when the URL field's bottom edge lies below the web view's
        		// top edge.
        		if (pRc.y + pRc.height > rc.y) { //the URL field reaches below the web view top
        			UiNode urlUiNode = null;
        			
        			// Use the parent of the URL node with the most nested URL nodes
        			if (((IosDevice)device).isScaleAccepted(11.0)) {
        				int maxCount = -1;
        				final String xpAdjust = "./*" + urlLabelXpath;
        				for (UiNode node : urlNodes) {
        					final UiNode[] urlWithButtons = ElementFinder.getInstance().evaluateXPath(xpAdjust, node, true, false);
        					// Because maxCount starts at -1 and the test is strictly greater, the
        					// first non-null result is taken even when empty, and later URL nodes
        					// replace it only with a higher count.
        					if (null != urlWithButtons && urlWithButtons.length > maxCount) {
        						maxCount = urlWithButtons.length;
        						urlUiNode = node.getParent();
        					}
        				}
        			}
        			
        			if (urlUiNode != null) {
        				Rectangle urlBounds = urlUiNode.getVisibleBounds(); 
        				// With a chosen parent, the web view top becomes that parent's bottom
        				// edge, and no status bar or addY offset is applied.
        				rc.y = urlBounds.y + urlBounds.height;
        			} else {
        				String xpath = "//*[@class='UIAWindow']/*[@class='UIAToolbar']/*[@" + labelAttr + "='Back' and @hidden='true']";

        				UiNode[] hiddenBackButtons = ElementFinder.getInstance().evaluateXPath(xpath, searchRoot, true, false); 
        				// Starts as 11 points times the device scale, for example 22 at scale 2.0,
        				// unless replaced by the fixed value below.
        				int statusBarHeight = getNavBarHeight((IosDevice) device);
        				boolean revert = false;
        				// A hidden Back button in the toolbar, or no ReloadButton at all, selects
        				// the fixed offset and leaves addY at 0.
        				if (hiddenBackButtons.length > 0) {
        					revert = true;
        				} else {
        					xpath = "//*[@" + labelAttr + "='ReloadButton']";
        					UiNode[] reloadButtons = ElementFinder.getInstance().evaluateXPath(xpath, searchRoot, true, false);
        					if (reloadButtons.length < 1) {
        						revert = true;
        					}
        				}
        				if (revert) {
        					statusBarHeight = 4; // hidden back button or no reload button: fixed offset
        				} else {
        					// The smallest web view top is used as the lower y bound in the
        					// 64-height query; if there are no web view nodes it stays
        					// Integer.MAX_VALUE.
        					int minY = Integer.MAX_VALUE;
        					UiNode[] webViewNodes = findWebViewNodes(searchRoot, ((IosDevice)device).getVersion());
        					for (UiNode webViewNode : webViewNodes) {
        						if (webViewNode.getVisibleBounds().y < minY) {
        							minY = webViewNode.getVisibleBounds().y; 
        						}
        					}
        					
        					String yAttr = ProductConfig.automationOnly ? "dev_y" : "y";
							String heightAttr = ProductConfig.automationOnly ? "dev_height" : "height";
        					if (needsHeightAdjust) {
								UiNode[] xPathAdjustCheckNodes = ElementFinder.getInstance().evaluateXPath("//*[@class='UIAWindow']/*[@class='UIAStaticText' and @" + yAttr + ">=" + minY + " and @" + heightAttr + "=64]", searchRoot, true, false);
    							// Adds 64 only when more than one such static text exists at or
    							// below that top.
    							if (xPathAdjustCheckNodes != null && xPathAdjustCheckNodes.length > 1) {
    								addY += 64;
    							}
        					} else {
        						// Without the adjust, an exactly-single replaced height takes
        						// precedence, then a status bar height from repeated static texts,
        						// which is 0 when neither matches.
        						Optional<Integer> replacedHeitOpt = findReplacedHeight(searchRoot);
        						if (replacedHeitOpt.isPresent()) {
        							addY += replacedHeitOpt.get();
            					} else {
            						addY += findStatusBarHeight(searchRoot);
            					}
        						
        						// Catch bookmark bar
        						if (!replacedHeitOpt.isPresent() && null != device && ((IosDevice)device).isScaleAccepted(10.0)) {
        							final UiNode[] appleBookmarkBar = ElementFinder.getInstance().evaluateXPath("//*[@text='Apple bookmark']", searchRoot, true, false);
        							if (appleBookmarkBar != null && appleBookmarkBar.length > 0) {
        								addY += appleBookmarkBar[0].getVisibleBounds().height;
        							}
        						}
        					}
        				}
        				// For example, URL y 20 and height 30 at scale 2.0 with addY 64 gives
        				// 20+30+22+64 = 136; with the fixed offset it gives 20+30+4 = 54.
        				rc.y = pRc.y + pRc.height + statusBarHeight + addY;
        			}
        		} else if (rc.height < rc.width && rc.y == 40) {
        			// landscape web view reported at y 40 starts at the top
        			rc.y = 0;
        		}
        	}
           
            return rc;
        }
        throw new IllegalStateException("Could not detect web view");
	}

	/**
	 * Tries each legacy height in order and returns the first one shared by more than one static
	 * text directly under a UIAWindow, or 0 when none is.
	 */
	protected static int findStatusBarHeight(final UiNode searchRoot) {
		final String xPre = ProductConfig.automationOnly  ? "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=%d]" : "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=%d]";
        for(final int i : legacyHeights) {
        	// require more than one static text of that height
	        String xp = String.format(xPre, i);
	        UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(xp, searchRoot, true, false);
	        if (nodes != null && nodes.length > 1) {
	        	return i;
	        }
        }
        return 0;
	}
		
	/**
	 * Looks among the children of each UIAWebView's great-grandparent and accepts a height only
	 * when exactly one node has it; returns empty when no height matches.
	 */
	protected static Optional<Integer> findReplacedHeight(final UiNode searchRoot) {
		final String xPre = ProductConfig.automationOnly  ? "//*[@class='UIAWebView']/../../../*[@dev_height='_REPLACE_HEIGHT_']" : "//*[@class='UIAWebView']/../../../*[@height='_REPLACE_HEIGHT_']";
		Optional<Integer> rc = Optional.empty();
        for(final int i : legacyHeights) {
	        String xp = xPre.replace("_REPLACE_HEIGHT_", i + "");
	        UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(xp, searchRoot, true, false);
	        if (nodes != null && nodes.length == 1) {
	        	rc = Optional.of(i);
	        	break;
	        }
        }
        return rc;
	}

	/**
	 * Navigation bar height: 11 points scaled to the device.
	 */
	private static int getNavBarHeight(IosDevice device) {
		// The cast truncates, so a scale of 2.5 gives 27 rather than 27.5.
		return (int)(11.0 * device.getScale());
	}

	/**
     * Finds android.webkit.WebView nodes, or null if there are none.
     */
    private static UiNode[] findWebViews(UiNode searchRoot) {
        UiNode[] nodes;
        // Matches on class, while detectAndroidBounds matches on knownSuperClass; only
        // dumpChromeWeb uses this lookup.
        nodes = ElementFinder.getInstance().evaluateXPath("//*[@class='android.webkit.WebView']", searchRoot, true, false);
        if (nodes != null && nodes.length > 0) {
            return nodes;
        }
        return null;

    }
    
    /**
     * Chooses the XPath by major version: 5 to 8 take the parents of UIAWebView nodes, 11 takes
     * nodes labelled WebView, and any other value, including 0 for an empty parse, matches three
     * web view class names. A parse or evaluation failure is logged at debug level and yields
     * null.
     */
    public static UiNode[] findWebViewNodes(UiNode root, String version) {
        UiNode[] nodes = null;
        try {
            int[] parts = VersionUtils.parseVersionParts(version);
            String xp;
            int majorVersion = parts.length > 0 ? parts[0] : 0;
            switch (majorVersion) {
            case 8:
            case 7:
            case 6:
            case 5:
                xp = "//*[@class='UIAWebView']/..";
                break;
            case 11:
            	xp = "//*[@accessibilityLabel='WebView']";
            	break;
            default:
                xp = "//*[@class='UIAWebView' or @class='WebView' or @class='UIWebView']";

            }
            nodes = ElementFinder.getInstance().evaluateXPath(xp, root, true, false);
        } catch (Exception e) {
            _log.debug(e.getMessage());
        }
        return nodes;
    }

    /**
     * Safe version of ChromeWebElement.detectBounds that returns null instead of
     * throwing an exception.
     */
    public static Rectangle tryDetectBounds(UiNode searchRoot, Device device) {
        // Unlike computeBounds, this neither dumps nor caches, so searchRoot must already be a
        // dump.
        try {
            return ChromeWebElement.detectBounds(searchRoot, device);
        } catch (Exception e) {
            _log.error("Failed to get chrome rectangle", e);
        }
        return null;
    }

    @Override
    public Point getLocation() {
        // Returns null when bounds could not be detected; detection failures inside computeBounds
        // propagate to the caller.
        computeBounds();
        if (bounds == null) {
        	return null;
        }
        return new Point(bounds.x, bounds.y);
    }

    @Override
    public Dimension getSize() {
        computeBounds();
        if (bounds == null) {
        	return null;
        }
        return new Dimension(bounds.width, bounds.height);
    }

    /**
     * Can return null, for example for an unsupported device type.
     */
    public Rectangle getBounds() {
        computeBounds();
        return bounds;
    }

    /**
     * Provide mechanism for caller to override the calculated bounds
     */
    public void setBounds(Rectangle b) {
        // A non-null value stops all later dumps and detection; passing null makes the next query
        // detect again.
        bounds = b;
    }

    /**
     * Reports a scale of 1.0 for "method:getScale".
     */
    @Override
    public String getAttribute(String name) {
        // This is the only attribute answered; every other name gives null.
        if ("method:getScale".equals(name)) {
            return "1.0";
        }
        return null;
    }

    /**
     * Like every interaction and query method below, it throws RuntimeException; only location,
     * size, bounds and the scale attribute are supported.
     */
    @Override
    public void click() {
        throw new RuntimeException("not supported");
    }

    @Override
    public void submit() {
        throw new RuntimeException("not supported");

    }

    @Override
    public void sendKeys(CharSequence... keysToSend) {
        throw new RuntimeException("not supported");
    }

    @Override
    public void clear() {
        throw new RuntimeException("not supported");

    }

    @Override
    public String getTagName() {
        throw new RuntimeException("not supported");
    }

    @Override
    public boolean isSelected() {
        throw new RuntimeException("not supported");
    }

    @Override
    public boolean isEnabled() {
        throw new RuntimeException("not supported");
    }

    @Override
    public String getText() {
        throw new RuntimeException("not supported");
    }

    @Override
    public List<WebElement> findElements(By by) {
        throw new RuntimeException("not supported");

    }

    @Override
    public WebElement findElement(By by) {
        throw new RuntimeException("not supported");
    }

    @Override
    public boolean isDisplayed() {
    	
        throw new RuntimeException("not supported");
    }

    @Override
    public String getCssValue(String propertyName) {
        throw new RuntimeException("not supported");
    }

}
