/*
 * Runs in the background to find a web view on an iOS device and refresh a DumpTreeOverlay from a
 * WebDumpFetcher built for that web view. In Chrome mode with a Chrome root, the overlay root
 * itself becomes the web element. Otherwise a class selector, derived from elementDump, is tried
 * first, and then each web view class the device reports. The refresh runs under a lock shared per
 * device serial. Whatever happens, the progress listener is disposed and the completion callback
 * is called.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.ChromeWebElement;
import com.torlelin.device.CompletionCallback;
import com.torlelin.device.NoWebViewExcption;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.utils.ProgressListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class WebDumpWorker extends SwingWorker<Void, Void> {
    private static final Logger _log = Logger.getLogger(WebDumpWorker.class);

    private final DumpTreeOverlay overlay;
    private final AbstractIosDevice device;
    private final CompletionCallback completion;
    /**
     * Zero-based position among the matching web views, passed to the lookups.
     */
    private int index = 0;
    private UiNode dump = null;

    /**
     * Static, so every worker for the same serial number shares one lock object, and refreshes on
     * one device never overlap.
     */
    private static final ConcurrentMap<String, Object> dumpLocks = new ConcurrentHashMap<>();
    ProgressListener progress;

    /**
     * Element whose class can choose the web view selector; it may be null.
     */
    UiNode elementDump;
    public static final String WK_WEB_VIEW_CLASS = "WKWebView";
    public static final String WK_CONTENT_VIEW_CLASS = "WKContentView";
    public static final String WK_SCROLL_VIEW_CLASS = "WKScrollView";

    /**
     * Only these two classes override the default selector; WK_SCROLL_VIEW_CLASS is not added.
     */
    static final Set<String> webViewClasses = new HashSet<String>();
    static {
        webViewClasses.add(WK_WEB_VIEW_CLASS);
        webViewClasses.add(WK_CONTENT_VIEW_CLASS);
    }


    public WebDumpWorker(DumpTreeOverlay overlay, AbstractIosDevice device,
                         CompletionCallback completion, UiNode dump, ProgressListener as1) {
        this.overlay = overlay;
        this.device = device;
        this.completion = completion;
        this.dump = dump;
        this.progress = as1;

    }

    public WebDumpWorker(DumpTreeOverlay overlay, AbstractIosDevice device,
                         CompletionCallback completion, UiNode dump, int index, ProgressListener as1, UiNode elementDump) {
        this(overlay, device, completion, dump, as1);
        this.index = index;
        this.elementDump = elementDump;
    }

    @Override
    protected Void doInBackground() {
        WebElement webElement = null;
        try {
            if (device.isChromeMode() && overlay.getRoot().isChromeView()) {
                webElement = new ChromeWebElement(device, overlay.getRoot());
            } else {
                String selector = webViewSelector();
                try {
                    // If the selector finds nothing, each reported class is tried with
                    // identifyWebView, stopping at the first success. If all fail, webElement
                    // stays null.
                    webElement = device.findWebView(selector, index, null, dump);
                } catch (NoWebViewExcption e) {
                    Collection<String> webviewClasses = device.getWebViewClasses();
                    if (webviewClasses != null) {
                        for (String s : webviewClasses) {
                            try {
                                webElement = device.identifyWebView("class=" + s, index, null);
                                break;
                            } catch (NoWebViewExcption n) {
                                // Continue looking for web views
                            }
                        }
                    }
                }
            }

            synchronized (deviceLock()) {
                WebDumpFetcher webDumpFetcher;
                if ((webDumpFetcher = new WebDumpFetcher(device, webElement, dump, progress)) != null) {
                    overlay.refresh(webDumpFetcher, device.getDeviceRectangle());
                }
            }

        } catch (Exception e) {
            // Any failure is logged and not rethrown, so the finally block still runs its cleanup.
            _log.warn("Could not retrieve web dump", e);
        } finally {
            if (progress != null) {
                progress.dispose();
            }
            completion.complete();
        }
        return null;
    }

    /**
     * Defaults to "class=UIWebBrowserView". An elementDump of class WKContentView gives
     * "class=WKContentView", while a null elementDump yields a null class name, which the set does
     * not contain.
     */
    private String webViewSelector() {
        String webView = "class=UIWebBrowserView";
        String webViewClsName = elementDump != null ? elementDump.getPropertyValue("class") : null;
        if (webViewClasses.contains(webViewClsName)) {
            webView = "class=" + webViewClsName;
        }
        return webView;
    }

    @Override
    protected void done() {
    }


    private Object deviceLock() {
        String sn = device.getDeviceInfo().getSerialNumber();
        // putIfAbsent followed by get returns the same object to every caller for a given serial,
        // even when two workers race.
        dumpLocks.putIfAbsent(sn, new Object());
        Object lastDumpLocker = dumpLocks.get(sn);
        _log.trace("Get iOS web dump, for device " + sn + " synchronizing dump on object " + lastDumpLocker);
        return lastDumpLocker;
    }
}
