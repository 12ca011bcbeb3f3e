/*
 * Computes screen location and size for an element inside an iOS web view. Both computeLocation
 * and computeSize first look for a WKScrollView child in the element's UI dump and use its visible
 * bounds; otherwise location scales web coordinates onto the view's own position, and size is
 * computed on the shared task executor through WebViewSizeTask, which calls back into the
 * two-argument computeSize. That method finds the enclosing web view node or re-queries the device
 * with a rewritten selector.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.appiphone.uinative.IosNativeElement;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.awt.Rectangle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class WebViewElement extends WebViewCoordinates {

    private static Logger _log = Logger.getLogger(com.torlelin.device.WebViewElement.class);

    public WebViewElement(Device device, WebElement element) {
        super(device, element);

    }

    @Override
    public Point computeLocation(WebCoordinates abs) {
        //if there is a scrollview then it is the region of the webview and we should use it
        for (UiNode child : ((IosNativeElement) webViewElement).getDump().getChildren()) {
            if (child.getPropertyValue("class").equals("WKScrollView"))
                return new Point(child.getVisibleBounds().getLocation().x, child.getVisibleBounds().getLocation().y);
        }

        // Location of element in relation to rectangle of web view
        // if we have scrolled the location is wrong, so we will not even try to use it...
        // if not, get the location from previous page that we went and add the origin of point
        if (abs.isScrolled())
            ((IosNativeElement) webViewElement).clearLocation();

        // Offsets are scaled and added to the view's origin; a coordinate of zero or less keeps
        // the origin. Example: origin (10,100), x 20, y 50, scroll offset 30, scale 2 gives
        // (50,140).
        Point rect = webViewElement.getLocation();
        int x = rect.x;
        int y = rect.y;
        if (abs.getY() > 0) {
            y = (int) (rect.y + (abs.getY() - abs.getScrollOffset()) * scale);
        }
        if (abs.getX() > 0) {
            x = (int) (rect.x + abs.getX() * scale);
        }

        return new Point(x, y);
    }

    @Override
    public Dimension computeSize() {
        for (UiNode node : ((IosNativeElement) webViewElement).getDump().getChildren()) {
            if (node.getPropertyValue("class").equals("WKScrollView"))
                return new Dimension(node.getVisibleBounds().getSize().width, node.getVisibleBounds().getSize().height);
        }

        Dimension dim = null;
        WebViewSizeTask task = new WebViewSizeTask(this);
        // Blocks until the task finishes; an interrupt or a failure in the task leaves the result
        // null.
        Future future = TaskExecutor.getInstance().submit("WebViewWidthSubmit", task);
        try {
            dim = (Dimension) future.get();
        } catch (InterruptedException | ExecutionException ignored) {
        }

        return dim;
    }

    private static UiNode findWebViewNode(WebElement element) {
        // walk up from the element's node to the nearest web view
        UiNode iterator = ((IosNativeElement) element).getDump();
        if (iterator == null)
            return null;
        while (true) {
            String clazz = iterator.getPropertyValue("class");
            if ((clazz != null) && (clazz.equals("UIWebView") || clazz.equals("WKWebView")))
                return iterator;
            // Only UIWebView is accepted through this property, while WKWebView is matched only
            // through the class property.
            String kclazz = iterator.getPropertyValue(ProductConfig.automationOnly ? "known_class" : "knownSuperClass");
            if ((kclazz != null) && (kclazz.equals("UIWebView")))
                return iterator;
            if (iterator.getParent() == null)
                break;
            iterator = iterator.getParent();
            if (iterator == null)
                break;
        }
        // Null means no ancestor matched, or the element had no dump.
        return null;
    }

    final Dimension computeSize(IosDevice device, WebElement element) {
        Dimension result;
        String selector = ((IosNativeElement) element).getSelector();
        // A selector that names 'UIWebView' or 'webView' in quotes already points at the web view,
        // so the element's own size is used.
        boolean useOldSolutionWebView =
                !((selector.contains("'UIWebView'")) || (selector.contains("'webView'")));

        if (useOldSolutionWebView) {
            _log.debug("iOS Native coordinate system - will get width of web view");
            try {
                // get the size of the UIWebView
                UiNode node = findWebViewNode(element);
                if (node != null) {
                    if (((IosNativeElement) element).isLandscape()) {
                        result = element.getSize();
                    } else {
                        Rectangle r = node.getVisibleBounds();
                        result = new Dimension(r.width, r.height);
                    }
                } else {
                    // No web view node in the dump: the selector is redirected to its parent
                    // webView, inserted before every timeout: or appended at the end, e.g. X
                    // timeout:5 becomes X parent webView timeout:5, then resolved on the device.
                    if (selector.contains("timeout:"))
                        selector = selector.replaceAll("timeout:", "parent webView timeout:");
                    else
                        selector += " parent webView";
                    WebElement view = device.identifyWebView(selector, 0, null);
                    result = view.getSize();
                }
            } catch (Exception ex) {
                result = element.getSize();
            }
        } else {
            result = element.getSize();
        }
        return result;
    }
}
