/*
 * Finds and dumps the web views inside a device's UI hierarchy, for Android and iOS devices.
 * startDump takes a full hierarchy dump and makes it the overlay's root. On Android it starts a
 * WebViewDumpThread; on iOS it starts WebViewDumpWorker tasks for Chrome web view nodes or for
 * each matched web view class. Paths that start no work call completion directly. For several iOS
 * web views, a CompletionCounter forwards completion only after every view has reported.
 * getWebViewTags and countWebViews apply the same rules to count web views without dumping.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.appiphone.WebViewDumpWorker;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.utils.ProgressListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class WebViewUtils {
	static Logger _log = Logger.getLogger(WebViewUtils.class);


	public static void startDump(Device device, DumpTreeOverlay image, ProgressListener resources, CompletionCallback completion) {
		UiNode dump = device.dumpHierarchy(DumpAllCodeLoc.getInstance());
		// The overlay receives the native tree first; the web view dumps started below get this
		// same overlay and dump.
		image.setRoot(dump);

		// A device of neither type returns here without calling completion.
		if (device instanceof AbstractAndroidDevice) {
			 startDumpOrComplete(device,image, resources, completion, dump);

		} else if (device instanceof AbstractIosDevice) {
			 searchIosWebViews(image, dump, (AbstractIosDevice) device, completion, resources);
		}
	}

	public static List<String> getWebViewTags(Device device) {
		UiNode rootLoc = device.dumpHierarchy(CodeLoc.CL0134); // get root dump from the device
		List<String> tagList = new ArrayList<String>();
		// A root with children is tagged NON_INSTRUMENTED and an empty one INSTRUMENTED; the same
		// children test picks the Android branch in countWebViews and startDumpOrComplete.
		if (rootLoc.hasChildren()) {
			tagList.add("NON_INSTRUMENTED");
		} else {
			tagList.add("INSTRUMENTED");
		}

		// A counting failure is only logged, so the list still holds the first tag; e.g. two web
		// views give [INSTRUMENTED, WEBVIEW_0, WEBVIEW_1].
		try {
			int webviewCount = countWebViews(device, rootLoc);
			for (int i = 0; i < webviewCount; i++) {
				tagList.add("WEBVIEW_" + i);
			}
		} catch (Exception e) {
			_log.warn("Failed to calculate WebView count.", e);
		}

		return tagList;
	}

	public static int countWebViews(Device device, UiNode rootLoc) {
		if (device instanceof AbstractAndroidDevice) {
			boolean hasAdb = rootLoc != null && !rootLoc.hasChildren();
			boolean mightHaveChrome = rootLoc != null && device.isChromeMode() && rootLoc.hasChildren();

			// On Android, Chrome mode with a populated root counts as exactly one web view. An
			// empty root counts the elements of the device's web view class. A null root, or a
			// populated root outside Chrome mode, counts 0.
			if (mightHaveChrome) {
				return 1;
			} else if (hasAdb) {
				List<org.openqa.selenium.WebElement> rootLocs = device.findElements("class", ((AdbDevice) device).getWebViewClass());

				return rootLocs != null ? rootLocs.size() : 0;
			} else {
				return 0;
			}
		} else if (device instanceof AbstractIosDevice) {
			boolean hasChrome = device.isChromeMode();

			// iOS in Chrome mode counts the nodes ChromeWebElement finds; otherwise it counts the
			// same class matches that searchIosWebViewsAsync would dump.
			if (hasChrome) {
				UiNode[] webcontent = ChromeWebElement.findWebViewNodes(rootLoc, ((AbstractIosDevice) device).getVersion());
				return webcontent != null ? webcontent.length : 0;
			} else {
				return countIosWebViews(rootLoc, (AbstractIosDevice) device);
			}
		} else {
			return  0;
		}
	}

	protected static void startDumpOrComplete(Device device, DumpTreeOverlay image,
		ProgressListener resources, CompletionCallback completion, UiNode dump){
		boolean isChrome = false;
		boolean isInstrumented = false;
		DumpTreeOverlay rootImage = image;
		// A null dump leaves both flags false, so nothing is dumped and completion fires at once.
		if (dump != null ){
			if (device.isChromeMode() && dump.hasChildren()) {
				isChrome = true;
			}

			isInstrumented =  !dump.hasChildren();
		}
		if (isChrome || isInstrumented) {
			// execute the webdump thread
			new WebViewDumpThread(isChrome, device, rootImage, dump, resources, completion).start();
		}else {
			// With nothing to dump, completion fires before the listener is disposed.
			completion.complete();
			resources.dispose();
		}
	}

	private static void searchIosWebViews(DumpTreeOverlay tree, UiNode root, AbstractIosDevice device,
		CompletionCallback completion, ProgressListener resources) {
		// Stays true unless work that will call completion itself has started; the finally block
		// then calls completion, also after an exception.
		boolean applyCompletion = true;

		try {
			if (device.isChromeMode()) {
				UiNode[] webviews = ChromeWebElement.findWebViewNodes(root, device.getVersion());
				if (webviews != null && webviews.length > 0) {
					for (UiNode w : webviews) {
						// Every matched node is marked invisible before a single worker is started
						// for all of them.
						w.setVisible(false);
					}
					WebViewDumpWorker task = new WebViewDumpWorker(tree, device, completion, root, resources);
					task.execute();
					applyCompletion = false;
				}
			} else {
				applyCompletion = searchIosWebViewsAsync(tree, root, device, completion, resources);
			}
		} catch (Exception e) {
			_log.warn("Could search for ios web view", e);
		} finally {
			if (applyCompletion) {
				completion.complete();
			}
		}
	}

	private static int countIosWebViews(UiNode root, AbstractIosDevice device) {
		List<UiNode> webviewLocs = new ArrayList<UiNode>();
		List<UiNode> wkWebviewLocs = new ArrayList<UiNode>();

		collectIosWebViews(root, device, webviewLocs, wkWebviewLocs);

		int webViewCount = webviewLocs.size() + wkWebviewLocs.size();
		return  webViewCount;
	}

	/**
	 * Custom classes, when the device supplies them, replace the default class names and all go
	 * into webviewLocs, so wkWebviewLocs stays empty.
	 */
	private static void collectIosWebViews(UiNode root, AbstractIosDevice device, List<UiNode> webviewLocs, List<UiNode> wkWebviewLocs) {
		Collection<String> webViewClasses = device.getWebViewClasses();

		if (webViewClasses != null) {
			String xpath = "//*[";
			for (String webViewClass: webViewClasses) {
				xpath += ("@class='" + webViewClass + "' or");
			}
			_log.debug("using custom web view classes: "  + xpath);
			xpath = xpath.substring(0, xpath.lastIndexOf(" or"));
			xpath += "]";
            webviewLocs.addAll(ElementFinder.getInstance().evaluateXPathAsList(xpath, root, true, true));
		} else {
            webviewLocs.addAll(ElementFinder.getInstance().evaluateXPathAsList("//*[@class='UIWebBrowserView']", root, true, true));
            wkWebviewLocs.addAll(ElementFinder.getInstance().evaluateXPathAsList("//*[@class='WKWebView']",root, true, true));
            // WKContentView nodes are collected only when no WKWebView matched, so one kind or the
            // other is counted.
            if (wkWebviewLocs.size() == 0)
                wkWebviewLocs.addAll(ElementFinder.getInstance().evaluateXPathAsList("//*[@class='WKContentView']",root, true, true));
        }
	}

	private static boolean searchIosWebViewsAsync(DumpTreeOverlay tree, UiNode root, AbstractIosDevice device,
		CompletionCallback completion, ProgressListener resources) {
		boolean applyCompletion;
		List<UiNode> webviewLocs = new ArrayList<UiNode>();
		List<UiNode> wkWebviewLocs = new ArrayList<UiNode>();
		collectIosWebViews(root, device, webviewLocs, wkWebviewLocs);

		int webViewCount = webviewLocs.size() + wkWebviewLocs.size();

		// The latch is sized to every node found; e.g. two UIWebBrowserView nodes and one
		// WKWebView give 3. The counter forwards completion once all three have counted down.
		if (webViewCount > 0) {
			CountDownLatch await = new CountDownLatch(webViewCount);
			CompletionCounter wrapper = new CompletionCounter(await, completion);
			dumpEachWebView(tree, root, webviewLocs.toArray(new UiNode[webviewLocs.size()]), device, wrapper, resources);
			dumpEachWebView(tree, root, wkWebviewLocs.toArray(new UiNode[wkWebviewLocs.size()]), device, wrapper, resources);
			// Returns false so searchIosWebViews does not call completion again; it returns true
			// only when no web view was found.
			applyCompletion = false;
		} else {
			applyCompletion = true;
		}
		return applyCompletion;
	}

	private static void dumpEachWebView(DumpTreeOverlay tree, UiNode root, UiNode[] webcontent, AbstractIosDevice device,
		CompletionCallback completion, ProgressListener resources) {
		if (webcontent == null || webcontent.length == 0) {
			return;
		}

		int index = 0;
		for (UiNode w : webcontent) {
			// A node is dumped only if it is non-null and either the root has no children or
			// Chrome mode is on. Every node that is not dumped still calls complete, so the latch
			// count always matches the number of nodes.
			boolean injectScript = w != null && (!root.hasChildren() || device.isChromeMode());
			if (injectScript) {
				String vis;
				boolean visible = false;

				// The property name read for on-screen state depends on
				// ProductConfig.automationOnly.
				vis = w.getPropertyValue(ProductConfig.automationOnly ? "on_screen" : "onScreen");

				if (vis != null && vis.equals("true")) {
					visible = true;
				}
				// In automation-only mode the on-screen value is ignored and only isVisible
				// decides.
				if (visible || ProductConfig.automationOnly) {
					visible = w.isVisible();
					// A visible-property mismatch or invisible view starts no worker and counts
					// down the counter at once, so the latch can reach zero.
					if (visible) {
						// index equals w's position in the array, so webcontent[index] is w
						// itself.
						new WebViewDumpWorker(tree, device, completion, root, index, resources, webcontent[index]).execute();
					} else {
						completion.complete();
					}
				} else {
					completion.complete();
				}
			} else {
				completion.complete();
			}
			// The index counts skipped nodes too, and it restarts at 0 for each of the two arrays
			// searchIosWebViewsAsync passes in.
			index++;
		}
	}
}
