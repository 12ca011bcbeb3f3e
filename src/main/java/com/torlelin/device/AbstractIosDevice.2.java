package com.torlelin.device;

import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.CannotEvaluateJSException;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.ios.safaricache.SafariCacheClearer;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.appiphone.uinative.AccessibilityFrame;
import com.torlelin.image.agent.appiphone.uinative.IosNativeElement;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.UiScriptLocator;
import com.torlelin.image.agent.iphone.IosCommandClient;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.config.ProductConfig;
import com.torlelin.dumpsupport.RectangleTransform;
import com.torlelin.layout.tree.LayoutNode;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.recorder.RecordingStatusHolder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public abstract class AbstractIosDevice extends AbstractDevice implements IosDevice, DeviceTransform {

    protected static Logger _log = Logger.getLogger(AbstractIosDevice.class);
    protected String version = null;
    protected Boolean hybridEnabled = null;
    protected Boolean dumpEnabled = null;
    protected final WebkitClientHolder deviceTypeResolver = new WebkitClientHolder(this);
    private Integer currentTabId = null;

    /**
     * The frame is portrait when it is narrower than it is tall. If the root is not portrait, only
     * its first subview is tried; if it is portrait and deep is set, the first window child
     * decides and overrides the root.
     */
    private boolean isPortrait(UIElement element, boolean deep) {
        boolean res = false;
        if (element != null && element.accessibilityFrame != null && element.accessibilityFrame.getSize() != null) {
            res = element.accessibilityFrame.getSize().width < element.accessibilityFrame.getSize().height;
            if (!res) {
                if (element.subviews != null && element.subviews.length > 0
                        && element.subviews[0] != null
                        && element.subviews[0].accessibilityFrame != null
                        && element.subviews[0].accessibilityFrame.getSize() != null) {

                    res = element.subviews[0].accessibilityFrame.getSize().width < element.subviews[0].accessibilityFrame.getSize().height;
                }
            } else if (deep) {
                if (element.subviews != null && element.subviews.length > 0) {
                    for (UIElement e : element.subviews) {
                        AccessibilityFrame frame = e.accessibilityFrame;
                        // A child counts as a window when its class is UIAWindow or its known
                        // superclass is UIWindow; children without a frame size are skipped.
                        if ((e.clazz != null && e.clazz.length() > 0 && e.clazz.equals("UIAWindow") ||
                                (e.knownSuperClass != null && e.knownSuperClass.length() > 0 && e.knownSuperClass.equals("UIWindow")))
                                && frame != null && frame.getSize() != null) {

                            return frame.getSize().width < frame.getSize().height;
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * The activity comes from the focused app when given; a leaf node falls back to the bundle
     * identifier and a node with children to the frontmost bundle. Lookup failures leave the
     * activity unset.
     */
    private void applyActivity(final String focusedApp, LayoutNode node, UIElement element) {
        node.setIgnored(element.isAutomator);

        if (StringUtils.isNotEmpty(focusedApp)) {
            node.setActivity(focusedApp);
        } else if (!node.hasChildren()) {
            try {
                String bundle = this.getDeviceInfoText(AppInfoKey.BUNDLE_IDENTIFIER);
                node.setActivity(bundle);
            } catch (Exception e) {
            }
        } else {
            try {
                String frontMost = getFrontmostBundleId();
                if (frontMost != null) {
                    node.setActivity(frontMost);
                }

            } catch (Exception e) {
            }
        }
    }

    @Override
    public Map<AppInfoKey, String> getAppInfo() {
        Map<AppInfoKey, String> app_map = new HashMap<AppInfoKey, String>();
        try {
            // A failure on any key stops the loop, so the map may hold only the keys read before
            // it.
            for (AppInfoKey k : AppInfoKey.values()) {
                getDeviceInfoText(k);
                app_map.put(k, getDeviceInfoText(k));
            }

        } catch (Exception er) {
            // When the lock check holds, the foreground bundle from the system info replaces
            // whatever the failed loop left for the bundle key.
            if (isLocked2()) {
                final String frontmostBundleId = ((IosInjector) getImageAgent()).getSystemInfo().getForegroundBundleId();
                app_map.put(AppInfoKey.BUNDLE_IDENTIFIER, frontmostBundleId);

            }
        }
        return app_map;
    }

    /**
     * Returns null when the bundle cannot be read; the failure is only logged.
     */
    public String getFrontmostBundleId() {
        String bundle = null;
        try {
            if (isLocked2()) {
                final String frontmostBundleId = ((IosInjector) getImageAgent()).getSystemInfo().getForegroundBundleId();
                bundle = frontmostBundleId;
            } else {
                Map<AppInfoKey, String> states = getAppInfo();
                bundle = states.get(AppInfoKey.BUNDLE_IDENTIFIER);
            }
        } catch (Exception er) {
            _log.warn("Could not retrieve frontmost application bundle." + er);
        }

        return bundle;
    }

    public UIElement[] dumpElements(int x, int y, boolean atPoint, boolean flatten, DumpOptions options, String[] out_res){
    	long start = System.currentTimeMillis();
    	Map<String, String >params = new HashMap<String, String>();
    	if(atPoint){
    		params.put("x", String.valueOf(x));
    		params.put("y", String.valueOf(y));
    	}
    	ByteArrayOutputStream buffer = sendCommand("dump", params);
    	String utf16String = null;
    	JsonObject result = null;
    	JsonParser parser = new JsonParser();
    	JsonReader reader = null;
    	// The dump reply is first decoded as UTF-16; if decoding, rewriting or parsing throws, the
    	// same bytes are decoded again as UTF-8 and parsed once more.
    	try {
        	utf16String = new String(buffer.toByteArray(),"UTF-16");
        	_log.debug(utf16String);
        	// Gson maps the boolean literals of this key onto a numeric field, so true and false
        	// are rewritten to 1 and 0 before parsing; the contains check skips the regex passes
        	// when the key is absent.
        	if(utf16String.contains("\"isEnabled\":true") || utf16String.contains("\"isEnabled\":false")) {
        		utf16String = utf16String.replaceAll("\"isEnabled\":true", "\"isEnabled\":1");
        		utf16String = utf16String.replaceAll("\"isEnabled\":false", "\"isEnabled\":0");
        	}
        	// Both literals of this key are rewritten, under the key name shown in the
        	// replacement, before the reader sees the text.
        	if(utf16String.contains("\"isFirstResponder\":true") || utf16String.contains("\"isFirstResponder\":false")) {
        		utf16String = utf16String.replaceAll("\"isFirstResponder\":true", "\"isEnabled\":1");
        		utf16String = utf16String.replaceAll("\"isFirstResponder\":false", "\"isEnabled\":0");
        	}
        	reader = new JsonReader(new StringReader(utf16String));
        	result = parser.parse(reader).getAsJsonObject();
		} catch (Exception e) {
			// fall back to UTF-8
			try {
				utf16String = new String(buffer.toByteArray(),"UTF-8");
				_log.debug(utf16String);
	        	if(utf16String.contains("\"isEnabled\":true") || utf16String.contains("\"isEnabled\":false")) {
	        		utf16String = utf16String.replaceAll("\"isEnabled\":true", "\"isEnabled\":1");
	        		utf16String = utf16String.replaceAll("\"isEnabled\":false", "\"isEnabled\":0");
	        	}
	        	if(utf16String.contains("\"isFirstResponder\":true") || utf16String.contains("\"isFirstResponder\":false")) {
	        		utf16String = utf16String.replaceAll("\"isFirstResponder\":true", "\"isEnabled\":1");
	        		utf16String = utf16String.replaceAll("\"isFirstResponder\":false", "\"isEnabled\":0");
	        	}
				reader = new JsonReader(new StringReader(utf16String));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

        	// A parse failure here is not caught, so a reply that is valid JSON in neither
        	// encoding propagates out of dumpElements.
        	result = parser.parse(reader).getAsJsonObject();
		}

    	// The caller may pass a one-slot array to receive the decoded text after the literal
    	// rewrites, not the raw bytes.
    	if(out_res != null) {
    		out_res[0] = utf16String;
    	}

    	JsonElement jsonElement = null;
    	UIElement element = null;
    	// A full dump nests the views under "subviews"; a point dump returns the single hit
    	// element as the root object, wrapped here into a one-element array.
    	if(!atPoint){
    		jsonElement = result.get("subviews");
	    	UIElement[] elementArray = new Gson().fromJson(jsonElement, UIElement[].class);
	    	if(!flatten){
	    		return elementArray;
	    	}

	    	_log.debug("gson object size: " + elementArray.length);
	    	final ArrayList<UIElement> result_array = new ArrayList<UIElement>();
	    	for(UIElement iUIElement : elementArray){
	    		// Each top-level view and its descendants are appended in tree order; the -1
	    		// arguments mean no point filter.
	    		UIElement.collectElementIn(-1, -1,  iUIElement, result_array);
	    	}

	    	_log.debug("UI grap " + (System.currentTimeMillis() - start)
            + " element count = " + result_array.size());
	    	return result_array.toArray(new UIElement[0]);


    	}else{
    		element = new Gson().fromJson(result, UIElement.class);
    		return new UIElement []{element};
    	}


	}

    protected ByteArrayOutputStream sendCommand(final String command,
            final Map<String, String> params) {
        BridgePort port = resolvePort(BridgePort.OLD_UI);
        String host = deviceInfo.getHost();
        String resolvedHost = resolveHost(host);
        return IosCommandClient.send(getIosBridge(), resolvedHost,
                command, params, port);
    }

    protected String resolveHost(final String host) {
        return host;
    }

    protected void requireNativeFind(){
         if(nativeFindResult == null){
             throw new RuntimeException("Before you can operate on an object you should use nativeFind.");
         }
     }


    /**
     * Returns the method name and the value to match. The long prefixes match in any case, the
     * short ones only in lower case, and text without a known prefix is matched as whole text.
     */
    private String[] parseLocator(String locator){
        String methodName = null;
        String finderStr = locator;
        if(finderStr.toLowerCase().startsWith("class=")){
            methodName = "class";
            finderStr = finderStr.substring("class=".length());
        }else if(finderStr.toLowerCase().startsWith("accessibilitylabel=")){
            methodName = "accessibilityLabel";
            finderStr = finderStr.substring("accessibilitylabel=".length());
        }else if(finderStr.toLowerCase().startsWith("accessibilityidentifier=")){
            methodName = "accessibilityIdentifier";
            finderStr = finderStr.substring("accessibilityidentifier=".length());
        }else if(finderStr.startsWith("al=")){
            methodName = "accessibilitylabel";
            finderStr = finderStr.substring("al=".length());
        }else if(finderStr.startsWith("ai=")){
            methodName = "accessibilityIdentifier";
            finderStr = finderStr.substring("ai=".length());
        }else if(finderStr.startsWith("text=")){
            methodName = "text";
            finderStr = finderStr.substring("text=".length());
        }else if(finderStr.startsWith("partial_text")){
            methodName = "text";
            finderStr = "/" + finderStr.substring("partial_text=".length()) + "/";
        }else if (finderStr.startsWith("placeholder=")) {
            methodName = "placeholder";
            finderStr = finderStr.substring("placeholder=".length());
        }else{
            methodName = "text";
        }

        return new String[]{methodName, finderStr};

    }

    @Override
    public List<WebElement> findElements(String methodName, String finderStr) {
        final UIElement[] root = dumpElements(-1, -1, false, true, DumpOptions.getDefaultInstance(), null);
        ArrayList<WebElement> result = new ArrayList<WebElement>();
        // A null method with a locator means the locator carries its own prefix.
        if(methodName == null && finderStr != null){
            String methodAndLocator[] = parseLocator(finderStr);
            methodName = methodAndLocator[0];
            finderStr = methodAndLocator[1];
        }

        String operation = null;
        if(methodName != null){
            operation = methodName.toLowerCase();
        }

        // The scale coefficient is computed once from the whole dump and reused for each window
        // transform below.
        double scale_coeff = scaleCoefficient(root, getDisplayInfo());
        RectangleTransform transform = new OrientedRectangleTransform(getScale(), getDimensions(), getImageAgent2(), isIpad(), version);
    

        // Elements arrive in tree order, so each window found replaces the transform for the
        // elements that follow it until the next window.
        for(UIElement i : root){
            IosNativeElement stub = this.newElementWrapper(i);
            transform = adjustFinder(scale_coeff, transform, i);
            stub.bounds = transform.transform(stub.bounds);
            // With neither method nor locator every element is returned, without a selector.
            if(methodName == null && finderStr == null){
                result.add(stub);
            }
            else if(operation.equals("text")){
                if(finderStr.equals(i.text)){
                    stub.setSelector("view text:'" + UiScriptLocator.escape(finderStr) + "'");
                    result.add(stub);
                }
            }
            else if (operation.equals("partial_text")) {
                if (i.text != null && (i.text.indexOf(finderStr) != -1)) {
                    stub.setSelector("view text:'/" + UiScriptLocator.escape(finderStr) + "/'");
                    result.add(stub);
                }
            }else if(operation.equals("placeholder")){
                if(finderStr.equals(i.placeholder)){
                    stub.setSelector("view placeholder:'" + UiScriptLocator.escape(finderStr) + "'");
                    result.add(stub);
                }
            }else if(operation.equals("accessibilitylabel") || operation.equals("al")){
                if(finderStr.equals(i.accessibilityLabel)){
                    stub.setSelector("view accessibilityLabel:'" + UiScriptLocator.escape(finderStr) + "'");
                    result.add(stub);
                }
            }else if(operation.equals("accessibilityidentifier") || operation.equals("ai")){
                if(finderStr.equals(i.accessibilityIdentifier)){
                    stub.setSelector("view accessibilityIdentifier:'" + UiScriptLocator.escape(finderStr) + "'");
                    result.add(stub);
                }
            }else if(operation.equals("tag")){
                // The tag is compared in its string form, so "7" matches a tag of 7.
                if (finderStr.equals("" + i.tag)) {
                    stub.setSelector("view tag:'" + finderStr + "'");
                    result.add(stub);

                }
            }else if(operation.equals("class")){
                if(finderStr.equals(i.clazz)){
                    stub.setSelector("view:'" + UiScriptLocator.escape(finderStr) + "'");
                    result.add(stub);
                }
            }else{
                // Any other method name fails the whole search, even after earlier matches.
                throw new RuntimeException("unsupported method: " + methodName);
            }
        }
        return result;
    }

    /**
     * Returns the given transform unless the element is a window, by class or known superclass in
     * any case.
     */
    private RectangleTransform adjustFinder(double scale_coeff, RectangleTransform transform, UIElement i) {
        String clazz = (i.clazz != null ? i.clazz : "");
        String knownSuper = (i.knownSuperClass != null ? i.knownSuperClass : "");
        if(clazz.equalsIgnoreCase("UIWindow") || knownSuper.equalsIgnoreCase("UIWindow")){
            transform = windowTransform(i, scale_coeff);
        }
        return transform;
    }

    public IosNativeElement newElementWrapper(UIElement i) {
        IosNativeElement e = new IosNativeElement(this, this.deviceInfo, null, 0, getScale(), getDimensions(), getDisplayInfo(), getIosBridge(), getImageAgent().getAgentContext(), version);
        // Frame coordinates are cut to int, so 10.7 becomes 10; the frame and its origin and size
        // must be present.
        e.bounds = new Rectangle((int)i.accessibilityFrame.origin.x, (int)i.accessibilityFrame.origin.y, (int)i.accessibilityFrame.size.width, (int)i.accessibilityFrame.size.height);
        e.setElement(i);
        return e;
    }

    @Override
    public boolean clearHybridCache(boolean androidHybdrid, boolean iOSHybdrid)
    {


        if (!isConnected2())
        {

            _log.debug("hybridClearCache is not supported on iOS versions lower than 7");
            return false;
        }

        // With neither platform selected there is nothing to clear and the call succeeds.
        if (!androidHybdrid && !iOSHybdrid)
        {
            return true;
        }

        // On this branch the clearer is built without the platform flags.
        if (isAvailable3())
        {


            SafariCacheClearer cleaner = SafariCacheClearer.create(
                this,this.isIpad(), getImageAgent().isLandscape());

          boolean b=  cleaner.clearCache();
            return b;
        }

        SafariCacheClearer cacheClearer = SafariCacheClearer.create(this,this.isIpad(), this.getImageAgent().isLandscape(), androidHybdrid, iOSHybdrid);
        return cacheClearer.clearCache();
    }

    public boolean clickElement(String xpathQuery, CodeLoc cl)
    {
        // The flag is a Boolean, so it must be set before this call.
        if (!hybridEnabled)
        {
            return false;
        }

        if (isAvailable3())
        {

            // A full dump with both web and native content is taken and only the first match is
            // tapped at its centre.
            UiNode root = dumpView(DumpOptions.builder().fullDump(true).includeWeb(true).includeNative(true).codeLoc(cl).query(xpathQuery).build());
            UiNode[] results = ElementFinder.getInstance().evaluateXPath(xpathQuery, root, false, false);

            if ((results != null) && (results.length > 0))
            {
                click(null, -1, (int)results[0].getBounds().getCenterX(), (int)results[0].getBounds().getCenterY(), 1, false, 100);
                root = null;

                return true;
            }
        }
        else
        {

            UiNode result = dumpForQuery(cl, new String[] { xpathQuery });

            // The query is expected to start with "xpath=", which is removed before evaluation.
            UiNode[] results = ElementFinder.getInstance().evaluateXPath(xpathQuery.substring("xpath=".length()), result, false, true);
            if ((results != null) && (results.length > 0)) {
                // Matches are tried in order until one tap does not throw; the call returns true
                // even if every tap failed.
                for (int i = 0; i < results.length; i++) {
                    try {
                        click(null, -1, (int)results[i].getBounds().getCenterX(), (int)results[i].getBounds().getCenterY(), 1, false, 100);
                        break;
                    }
                    catch (Throwable e) {}
                }




                return true;
            }
        }


        return false;
    }

    @Override
    public String executeScript2(final String windowName, final int viewIndex, final String script, final long timeout) {

        WebElement element =null;
        // The web view is looked up only when the resolver is off; otherwise a null element is
        // passed and the script runs through the inspector.
        if(!deviceTypeResolver.isEnabled()){
            element = identifyWebView(windowName, viewIndex, null);

        }
        return executeOnElement(element, viewIndex, script, timeout);
    }

    @Override
    public String getElementValue(UiNode node, WebElement element, int viewIndex, String script, long timeout)
    {
        String result = "";
        script = prepareScript(script);
        // With the resolver off the element must be a native element that evaluates the script
        // itself.
        if(!deviceTypeResolver.isEnabled()){
            result = ((IosNativeElement)element).evaluateJs(script);
        }else{
            UiNode uiNode = null;

            if(node!=null)
                uiNode=node;
            else if(((element instanceof ChromeWebElement))) {
                uiNode = ((ChromeWebElement) element).dumpNode;
            }
            // A remembered tab is used when present; otherwise the tab is found from the node.
            Integer tabId = currentTabId;
            if(tabId == null)
                tabId = resolveTabId(uiNode,null);

                    try {
                        result = evaluateScript(tabId, uiNode, script, timeout);
                    } catch (Exception e) {
                        // A failure on a remembered tab clears it and rethrows, so the next call
                        // resolves the tab again.
                        if(currentTabId !=null)
                        {
                            _log.error("Failed to run javascript on tab: " + currentTabId + " will reset safari tab id");

                            clearSafariTabId();
                            throw e;
                        }
                            // Without a remembered tab the tab is resolved a second time,
                            // excluding the one that failed; if that run also fails the inspector
                            // is reconnected and a third, unguarded attempt is made.
                            Integer resolveTabId = resolveTabId(uiNode, tabId);
                            try {
                                result = evaluateScript(resolveTabId, uiNode, script, timeout);

                            } catch (Exception e2) {
                                deviceTypeResolver.reconnect();
                                result = evaluateScript(resolveTabId(uiNode, null),uiNode, script, timeout);
                            }

                    }
        }

        _log.debug("Javascript result:" + result);

        return result;
    }

    /**
     * The script is checked for syntax before anything is added, so the error reported refers to
     * the caller's script.
     */
    private String prepareScript(String script){
        script = HybridWebElement.addTimeStamp(script);
        Exception EXCEPTION_IN_PARSE;

        if ((EXCEPTION_IN_PARSE = HeadlessJavaScriptUtils.INSTANCE.getSyntexException(script)) != null)
        {
            throw new InternalException(EXCEPTION_IN_PARSE, EXCEPTION_IN_PARSE.getMessage(), InternalException.USER_INPUT_ERROR);
        }
        _log.trace("script:\n" + script);
        try
        {

            // The declarations are prepended so the added helper code can assign result and
            // element.
            script = "var result = null; var element = \"\";" + script;
            // The helper and post scripts are added only when their marker text is absent, so a
            // script that already carries them is not extended twice.
            if (!script.contains("function seelogger(value) {"))
            {
                StringBuilder sb = new StringBuilder();

                sb.append("var result = null; var element = \"\";");
                sb.append(HybridWebElement.initAndCompress("/com/torlelin/device/js/postIdentIOS.js"));
                sb.append(script).toString();
                script = sb.toString();
            }
            if (!script.contains("var postScriptLoaded = true;"))
            {
                script = script.concat(HybridWebElement.initAndCompress("/com/torlelin/device/js/postIOS.js"));
            }
        }
        catch (IOException e)
        {
            // If a script resource cannot be loaded, the script goes on with whatever was added so
            // far.
            _log.debug("Cannot load or compress post script");
        }
        return script;
    }

    private String evaluateScript(Integer tabId, UiNode node,String script,  long timeout)
    {

        nudgeViewport(tabId, node);


        // The shorter of the given timeout and the device script timeout is used, so 30000 against
        // 10000 gives 10000.
        return getWebInspector().evaluate(script, tabId,
                timeout < getScriptTimeout() ? (int)timeout : getScriptTimeout());

    }

    /**
     * Scrolling by one pixel and back leaves the page where it was; the tab is marked so the nudge
     * happens only once.
     */
    private void nudgeViewport(Integer tabId, UiNode node)
    {
        if (this.needsScrollNudge(tabId, node)) {
            getWebInspector().evaluate("window.scrollBy(0,"+1+");", tabId, getScriptTimeout());
            getWebInspector().evaluate("window.scrollBy(0,"+-1+");", tabId, getScriptTimeout());
            deviceTypeResolver.getTabState().markNudged(tabId);
        }

    }

    /**
     * Only a pad needs the nudge, and only for a tab not yet marked: when more than one page is
     * open, or when the node shows a replaced height or more than two elements matching the height
     * queries.
     */
    private boolean needsScrollNudge(Integer tabId, UiNode node)
    {
        boolean result=false;
        if (getDeviceInfo().getDeviceModel().isPad()) {
                if(!deviceTypeResolver.getTabState().isKnown(tabId)){
                    deviceTypeResolver.getTabState().register(tabId);
                }
                if (deviceTypeResolver.getTabState().needsNudge(tabId))
                {
                    if(getWebInspector().listPages().size()>1){
                        result=true;
                    }
                    else if (node != null)
                    {
                        UiNode[] results = null;
                        result=ChromeWebElement.findReplacedHeight(node).isPresent();

                        if (!result)
                        {
                            results = ElementFinder.getInstance().evaluateXPath(ChromeWebElement.HEIGHT_33_XPATH, node, true, false);
                            // The second height query is tried only when the first returned an
                            // empty array, not when it returned null.
                            if ((results != null) && (results.length == 0)) {
                                results = ElementFinder.getInstance().evaluateXPath(ChromeWebElement.HEIGHT_64_XPATH, node, true, false);
                            }
                            if (results != null) {
                                result = results.length > 2;
                            }
                        }
                    }

                }

        }

        return result;
    }




    @Override
    public String executeOnElement(WebElement element, int viewIndex, String script, long timeout){
       return getElementValue(null, element, viewIndex, script, timeout);
    }

    /**
     * At most two passes. With several pages the tab is chosen by the URL in the address bar; with
     * one page that page is taken, and on the first pass a retry check may confirm or replace it.
     */
    private Integer resolveTabId(UiNode uiNode, Integer tabId)
    {
        Integer result=null;
        for (int i = 0; i < 2; i++)
        {


            Map<Integer, Pair<String,String>> sockets=getWebInspector().listPages();
            if(sockets.size() > 1){
                result = findTabByUrl(uiNode,tabId,sockets);
                if(result !=null){
                    break;
                }

                if (i == 0)
                {


                    // No tab was found here, so the refresh evaluates against a null id; its
                    // failure is ignored.
                    refreshTab(result);


                }
                else {
                    // The second pass reconnects and lists the pages afresh before matching by
                    // URL.
                    result = findTabByUrl(uiNode, null, getTabs());
                }

            }
            else if(sockets.keySet().size() == 1){
                result = (Integer) sockets.keySet().toArray()[0];

                if (i == 0)
                {


                    RetryAttempt retryAttempt = new RetryAttempt(this, uiNode, Integer.valueOf(result.intValue()), i, sockets, false).attempt();

                    if (retryAttempt.isAdvanced()) {
                        break;
                    }
                    boolean success = retryAttempt.isSuccess();
                    result = retryAttempt.getIndex();
                    if (success) {
                        break;
                    }
                }
            }


        }


        return result;
    }

    /**
     * Outside recording the passed visibility is returned unchanged; while recording it is
     * replaced by the visibility of the next tab, unless that cannot be evaluated.
     */
    private boolean isRecordingStep(Integer currentTab, boolean isVisible)
    {
        Integer nextTabIndex = currentTab +1;

        if ((RecordingStatusHolder.getInstance() != null) && (RecordingStatusHolder.getInstance().isRecording()))
        {
            try
            {
                isVisible = isDocumentVisible(nextTabIndex);

            }
            catch (CannotEvaluateJSException e) {}
        }

        return isVisible;
    }

    final Map<Integer, Pair<String,String>> getTabs() {
       return deviceTypeResolver.reconnect().listPages();
    }

    private void refreshTab(Integer safariTabId)
    {
        try
        {
         getWebInspector().evaluate("", safariTabId, getScriptTimeout());

        }
        catch (Exception e) {}
    }


    /**
     * The address bar is found by its accessibility label "URL"; the attribute name is written in
     * lower case when automation only is set. Without a node, a dump limited to that query is
     * taken.
     */
    private Integer findTabByUrl(UiNode node, Integer safariTabId, Map<Integer, Pair<String,String>> sockets)
    {
        String tabLocatorField = ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel";
        String tabXPath = "//*[@" + tabLocatorField + "='URL']";

        UiNode[] tabResults = null;
        UiNode tabRoot = node;

        if (tabRoot == null)
        {


            tabRoot = dumpView(DumpOptions.builder().fullDump(true).codeLoc(CodeLoc.CL0003).query(tabXPath).build());


        }
        tabResults = ElementFinder.getInstance().evaluateXPath(tabXPath, tabRoot, false, true);

        Integer tabId = findIdsByHost(extractTabUrl(tabResults), safariTabId, sockets);

        return tabId;
    }

    /**
     * At the right scale the address element's value is used, cut at the first comma, so
     * "example.org, secure" gives "example.org". Otherwise the first other element with non-blank
     * text is used, with a warning when there are several.
     */
    private String extractTabUrl(UiNode[] addressBarParent)
    {
        String address = null;
        List<UiNode> candidateSiblings;

        if (addressBarParent != null)
        {
            candidateSiblings = new ArrayList<>();
            for (UiNode iNode : addressBarParent)
            {
                if (iNode != null)
                {
                    String text = iNode.getPropertyValue("text");

                    if (text != null)
                    {
                        if ((isScaleAccepted(9.0D)) && (text.equalsIgnoreCase("address")))
                        {

                            address = iNode.getPropertyValue("value");

                            // An empty value does not return; the loop goes on to the next node.
                            if (!address.isEmpty())
                            {
                                int comma = address.indexOf(',');

                                if (comma > -1)
                                {
                                    address = address.substring(0, comma);
                                }


                                return address;
                            }
                        }
                        else if ((!text.equalsIgnoreCase("address")) && (!text.trim().isEmpty()))
                        {
                            candidateSiblings.add(iNode);
                        }
                    }
                }
            }
            if (candidateSiblings.size() > 0)
            {
                address = candidateSiblings.get(0).getPropertyValue("text");

                if (candidateSiblings.size() > 1)
                {
                    _log.warn("iOS safari: more than one candidate url for tab. ");
                }
            }
            else {
                _log.warn("iOS safari: Failed to find url for tab - no candidate url for tab. ");
            }
        }


        return address;
    }

    /**
     * Ids are narrowed by host and then by path, and a single match wins. With no match at all the
     * first visible page wins; with several, the first visible one of the narrowest list. A null
     * URL gives null.
     */
    private Integer findIdsByHost(String url, Integer currentTab, Map<Integer, Pair<String,String>> sockets){
        Integer result = null;
        List<Integer> matchingIds = new ArrayList();
        List<Integer> tabIds  = null;

        if (sockets == null) {
            sockets = getWebInspector().listPages();
        }
        if ((sockets != null) && (url != null)) {
            tabIds = filterIdsByHost(url, sockets, currentTab);

            if (tabIds.size() == 1){
                result = tabIds.get(0);
            } else if((tabIds.size() > 1) || (tabIds.size() == 0)){
                matchingIds.addAll(filterIdsByPath(url, tabIds, sockets));

                if (matchingIds.size() == 1) {
                    result = matchingIds.get(0);
                } else if ((matchingIds.size() == 0) && (tabIds.size() == 0)) {
                    // no match at all: take the first visible tab
                    for (Integer id : new HashSet<Integer>(sockets.keySet())){
                        if (isDocumentVisible(id)) {
                            result = id;
                            break;
                        }
                    }
                } else if ((matchingIds.size() > 1) || (tabIds.size() > 1)) {
                    for(Integer id : (matchingIds.size() > 1 ? matchingIds : tabIds)){
                        if (isDocumentVisible(id)) {
                            result = id;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
