/*
 * Finds the web element under a recorded screen position inside a device's web view.
 * findWebElementAt picks a selector for the web view class and runs a document-parameters script
 * through it to get nine semicolon-separated scale values. It then converts the locator's position
 * into page coordinates with convertX and convertY and runs an element-from-position script at
 * that point. The script's string is the result, with an empty string turned into null.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.ChromeWebElement;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.IosDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.wp.WPElement;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.MessageBundle;

import java.awt.Rectangle;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class WebElementResolver {
	
	private static Logger log = Log4jConfig.getLogger(WebElementResolver.class);

	Device device;
	
	public WebElementResolver(Device device) {
		this.device = device;
	}

	/**
	 * Returns the web element description at the locator's position, or null when there is no web
	 * view selector and Chrome mode is off.
	 */
	public synchronized String findWebElementAt(ElementLocator elementLocator, UiNode dump) {
		// A missing selector ends the lookup, unless the device is in Chrome mode; then the
		// scripts run with that null or empty selector.
		String selectors = buildClassSelector(elementLocator);
		if ((selectors == null || selectors.isEmpty()) && !device.isChromeMode()) {
			return null;
		}
		// parseScaleParams throws when the output has fewer than nine fields or when wRatio,
		// hRatio, hClient or wClient is not a number, so no position is computed then.
		double[] scaleParams = parseScaleParams(selectors);
		double androidWebViewScale = scaleParams[0];;
		double wRatio = scaleParams[1];
		double hRatio = scaleParams[2];
		double safariTopMargin = scaleParams[3];
		double safariLeftMargin = scaleParams[4];
		double androidVerticalScale = scaleParams[5];
		double androidHorizontalScale = scaleParams[6];
		double hClient = scaleParams[7];
		double wClient = scaleParams[8];
		double webViewScale = getWebViewScale(elementLocator.getBounds());
		// Arguments go in as (wClient, hClient, wRatio), so the factor is wRatio / hClient, or
		// wRatio / wClient for an iOS device in landscape.
		double scaleFactor = computeScaleFactor(wClient, hClient, wRatio);
		
		
		UiNode root = elementLocator.getRoot();
		// The root falls back to the passed dump and then to a fresh device dump; it is read only
		// to detect bounds in Chrome mode.
		if (root == null) {
			root = dump != null?dump:device.getDump(CodeLoc.CL0124);
		}
		// In Chrome mode, bounds are detected from the dump tree instead of taken from the
		// locator.
		Rectangle bounds = device.isChromeMode() ? ChromeWebElement.tryDetectBounds(root, device)
				: elementLocator.getBounds();
		// The parameter names differ from these locals: androidWebViewScale (script field 0) lands
		// in ratio, and the getWebViewScale result lands in androidWebViewScale.
		double relativeY = convertY(elementLocator.getPosition().y, bounds,
				androidWebViewScale, hRatio, safariTopMargin, androidVerticalScale, scaleFactor, webViewScale);
		double relativeX = convertX(elementLocator.getPosition().x, bounds,
				androidWebViewScale, wRatio, safariLeftMargin, androidHorizontalScale, scaleFactor, webViewScale);
		// The width is known only when a dump with screen bounds was passed in; -1 tells
		// elementFromPosition to skip its pixel-ratio step.
		int screenWidth = -1;
		if (dump != null && dump.getScreenBounds() != null){
			screenWidth = dump.getScreenBounds().width;
		}
		return elementFromPosition(relativeX, relativeY, selectors, screenWidth);
	}
	
	private String buildDocumentParams() {
		StringBuffer script = HybridWebElement.initScript(device, "*", "dump", "getdocumentParameters",null, 0, null, 0, 0,
				device.isChromeMode());
		return script.toString();
	}
	
	/**
	 * The output is split on ';'. Fields 0, 3, 4, 5 and 6 fall back to 1, 0, 0, 0 and 0 when
	 * unparseable, while the other four must parse.
	 */
	public double[] parseScaleParams(String selectors) {
		double params[] = new double[9];
		String docParams = buildDocumentParams();
		String output = JSResult.extractResult(device.executeScript(selectors, 0, docParams, 0L));
		String[] split = output.split(";");
		String ratio = split[0];
		String wRatio = split[1];
		String hRatio = split[2];
		String safariTopMargin = split[3];
		String safariLeftMargin = split[4];
		String androidHeight = split[5];
		String androidWidth = split[6];
		String hClient = split[7];
		String wClient = split[8];
		
		params[0] = parseDoubleOr(ratio, 1d);
		params[1] = parseDoubleOr(wRatio, null);
		params[2] = parseDoubleOr(hRatio, null);
		params[3] = parseDoubleOr(safariTopMargin, 0d);
		params[4] = parseDoubleOr(safariLeftMargin, 0d);
		params[5] = parseDoubleOr(androidHeight, 0d);
		params[6] = parseDoubleOr(androidWidth, 0d);
		params[7] = parseDoubleOr(hClient, null);
		params[8] = parseDoubleOr(wClient, null); 
		return params;
	}

	/**
	 * Returns the parsed value, or the fallback when parsing fails. A null fallback makes the
	 * parse failure, including one from a null input, propagate.
	 */
	private double parseDoubleOr(String width,Double or) {
		double wRatio;
		try {
			wRatio = Double.parseDouble(width);
		} catch (Exception e) {
			log.debug("parseDouble Exception" + e.getMessage());
			if(or == null){
				throw e;
			}
			wRatio = or.doubleValue();
		}
		return wRatio;
	}
	
	public double convertY(int y, Rectangle bounds,
				double ratio, double hRatio, double safariTopMargin,
				double androidVerticalScale, double scaleFactor,
				double androidWebViewScale) {
			
				// On Android only one scaling applies. A known web view scale replaces the factor
				// and drops the ratio; otherwise the larger of factor and ratio is kept and the
				// other is set to 1. Example: y=500, bounds.y=100, ratio 2 and factor 0.5 give 400
				// / 2 = 200 on Android, but 400 * 0.5 / 2 = 100 elsewhere.
				double rY = (y - bounds.y);
				double diffY = -1;
				if (device.getDeviceType() == DeviceType.ANDROID) {
				if (androidWebViewScale != -1) {
				scaleFactor = 1/androidWebViewScale;
				ratio = 1;				
				} else {
				   	if (scaleFactor > ratio) {
				   	ratio = 1;
				} else {
					   	scaleFactor = 1;
				   	}
				}
			}

				diffY = (rY) * scaleFactor / ratio;
				String selectorSrtiptName = MessageBundle.getString("startRecording.Web.text");
				// The vertical offset is subtracted only while the recording status label equals
				// the web recording text. It is always subtracted when bounds.y is negative;
				// otherwise only off Android and WP8, and only if the result stays non-negative.
				if (selectorSrtiptName != null && selectorSrtiptName.equals(RecordingStatusHolder.getInstance().getStatusLabel())) {
				if (androidVerticalScale > 0) {
						if (bounds.y < 0) {
							diffY -= androidVerticalScale;
						}else if (device.getDeviceType() != DeviceType.ANDROID && device.getDeviceType() != DeviceType.WP8 && 
								diffY - androidVerticalScale >= 0) {
							diffY -= androidVerticalScale;
						}
					}
				}
				return diffY;
			}

	public double convertX(int x, Rectangle bounds,
			double ratio, double wRatio, double safariLeftMargin,
			double androidHorizontalScale, double scaleFactor,
			double androidWebViewScale) {
		double rX = (x - bounds.x);
		double diffX = -1;
		if (device.getDeviceType() == DeviceType.ANDROID) {
			if (androidWebViewScale != -1) {
				scaleFactor = 1/androidWebViewScale;
				ratio = 1;				
			} else {
				if (scaleFactor > ratio) {
					ratio = 1;
				} else {
					scaleFactor = 1;
				}
			}
			}
			diffX = (rX) * scaleFactor / ratio;
	
			// Unlike in convertY, this offset applies whatever the recording status, and the
			// non-negative branch excludes only Android. For example, an iOS diffX of 150 with
			// offset 20 becomes 130, but 10 stays 10.
			if (androidHorizontalScale > 0) {
				if (bounds.x < 0) {
					diffX -= androidHorizontalScale;
				}else if (device.getDeviceType() != DeviceType.ANDROID && 
						diffX - androidHorizontalScale >= 0) {
					diffX -= androidHorizontalScale;
				}
			}
		return diffX;
	}
	
	/**
	 * Android always gets its device's web view class. WP8 gets a selector only for a WebBrowser
	 * or WebView class, kept in its located spelling. Other devices map WEBVIEW to itself and the
	 * three UIWebView-family classes to UIWebBrowserView; anything else gives null.
	 */
	private String buildClassSelector(ElementLocator elementLocator) {
		String selectors = null;

		if (device.getDeviceType() == DeviceType.ANDROID) {
			selectors = "class=" + ((AbstractAndroidDevice)device).getWebViewClass();
		} 
		else if (device.getDeviceType() == DeviceType.WP8) {
			String locatedClass = elementLocator.getAttributes().get(WPElement.CLASS);
			if ("WebBrowser".equalsIgnoreCase(locatedClass)
			|| "WebView".equalsIgnoreCase(locatedClass)) { 
				selectors = WPElement.CLASS +"="+locatedClass;
			}
		}
		else {
			String locatedClass = elementLocator.getAttributes().get("class");
			if (locatedClass == null || locatedClass.isEmpty()) {
				return null;
			}
			if (locatedClass.equalsIgnoreCase("WEBVIEW")) {
				selectors = "class=WEBVIEW";
			} else if (locatedClass.equalsIgnoreCase("UIWebBrowserView")) {
				selectors = "class=UIWebBrowserView";
			} else if (locatedClass.equalsIgnoreCase("UIWebView")) {
				selectors = "class=UIWebBrowserView";
			} else if (locatedClass.equalsIgnoreCase("_UIWebViewScrollView")) {
				selectors = "class=UIWebBrowserView";
			}
		}
		return selectors;
	}
	
	public double getWebViewScale(Rectangle  bounds){
		WebElement webElement = null;
		double scale = -1;
		// Only Android at version 2.4 or lower looks up a WEBVIEW element within the bounds and
		// reads its method:getScale attribute; any failure is logged and -1 is kept.
		if(device.getDeviceType() ==  DeviceType.ANDROID && ((AdbDevice)device).getVersion() <= 2.4){
			try{
				webElement = ((AdbDevice)device).findWebElement("class", "WEBVIEW", 0, 0, bounds, false,null);
				if (webElement != null) {
					scale = Double.parseDouble(webElement.getAttribute("method:getScale"));
				}
			}catch(Exception e){
				log.error("Failed to get scale property; will use default scale value" + scale, e);
			}
		}
		return scale;
	}
	
	
	public double computeScaleFactor(double width, double height,double ratio) {
		double scaleFactor = 1;
		if(device.getDeviceType()== DeviceType.WP8) {
			return scaleFactor;
		}
		// With doubles, a zero divisor yields Infinity or NaN rather than an ArithmeticException.
		// WP8 devices return 1 before dividing.
		try {
			scaleFactor = ratio / height;
			if (device instanceof IosDevice && device.isLandscape()){
				scaleFactor = ratio / width;
			}
		} catch (ArithmeticException e) {
		}
		return scaleFactor;
	}

	
	/**
	 * True when the element's location-and-size rectangle fully encloses the given bounds.
	 */
	private boolean elementContains(WebElement element, Rectangle bounds) {
		return new Rectangle(element.getLocation().getX(), element.getLocation().getY(), element.getSize().getWidth(), element.getSize().getHeight()).contains(bounds);
	}

	
	private String elementFromPosition(double x, double y, String selectors, int screenWidth) {
		String preParam = "";
		// With a known screen width outside Chrome mode, the script divides the point by
		// screenWidth / window.screen.availWidth. For example, 1080 over 360 gives 3, turning
		// x=300 into 100.
		if (screenWidth != -1 && !device.isChromeMode() ) {
			preParam += "  var Px=" + x + ";";
			preParam += "    var Py=" + y + ";";
			preParam += " var _r = "+screenWidth+".0/(window.screen.availWidth);"; 
			preParam += " Px = Px / _r; Py = Py / _r;";
		} else {
			preParam += "  var Px=" + x + ";";
			preParam += "    var Py=" + y + ";";
		}
		HybridWebElement.initScripts();

		StringBuffer script = HybridWebElement.initScript(device, null, "dump", "elemenetFromPosition", "", 0, preParam, device.isChromeMode());
		String str = JSResult.extractResult(device.executeScript(selectors, 0, script.toString(), 0L));
		log.debug("elementFromWebview: param=" + preParam + " ret=" + str);
		// An empty script result means no element was found and is returned as null.
		if (str.isEmpty()) {
			str = null;
		}

		return str;
	}
}
