/*
 * Exposes a device web view as a scriptable test object whose commands run JavaScript in the page.
 * The constructor obtains a JavaScript context from the device once and keeps it in
 * delegateContext. runJavaScript, getScriptContext and getLocationOnDevice forward to that
 * context, and every command goes through runJavaScript. Reload and Load start navigation by
 * script and return without waiting, while WaitForPage polls the current URL and
 * document.readyState until they match or the timeout runs out. computeDistance normalises the
 * requested ready state and maps near-misses onto one of the three states, and
 * QtpAddinControllerHelper builds the response maps.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class MWebView extends MObject implements JavaScriptUtils {

    /**
     * These are the document.readyState values a page reports; WaitForPage compares against them
     * and computeDistance maps user input onto them.
     */
    public static final String LOADING = "loading";
    public static final String INTERACTIVE = "interactive";
    public static final String COMPLETE = "complete";

    /**
     * Receives every script this view runs; it is set once in the constructor to either the
     * device's context or the headless fallback.
     */
    private final JavaScriptUtils delegateContext;

    private static Map<String, PropertyMeta> propertiesMeta;

    static {
        // The superclass entries are copied into a new HashMap, so replacing "text" with a
        // String-typed entry does not write into the map getPropsMeta returned.
        Class<?> castClass = MWebView.class.getSuperclass();
        propertiesMeta = new HashMap<String, PropertyMeta>(getPropsMeta(castClass));
        propertiesMeta.remove("text");
        propertiesMeta.put("text", new PropertyMeta("text", VariantType.String, false));
    }


    /**
     * Asks the device for a JavaScript context using this object's locator and a fresh dump; any
     * exception is logged and the headless instance is used instead, so a failed lookup does not
     * abort construction and later scripts run against the fallback.
     */
    public MWebView(Collection<Property> properties, Collection<Property> readOnlyProperties, String className, ObjectID objectID, InitSource initSource) {
        super(properties, readOnlyProperties, className, objectID, initSource);
        
        // read javascript context from device
        JavaScriptUtils ret;
        try {
            ret = getDevice().getImageMatch(getLocator(), getDevice().getDump(1000, 10000), 0);
        } catch (Exception xxxx) {
            Logger.getLogger(MWebView.class).error("failed to get javascript context from device: " + xxxx.getMessage());
            ret = HeadlessJavaScriptUtils.INSTANCE;
        }
        this.delegateContext = ret;
        
        PROPERTIES_EXPIRE_TIME = 0;
    }


    /**
     * Returns the delegate's raw reply string under "result" with status "true" whatever the reply
     * says; it is not parsed here, whereas WaitForPage parses the same reply as JSON with succeed,
     * errorMessage and result fields.
     */
    @FunctionMeta(description = "Run JavaScript on this WebView", returnType = VariantType.Variant)
    public Map<String, Object> runScript(ControllerInterface ci,
            @ArgMeta(name = "JavaScript", isMandatory = true) String javaScript,
            @ArgMeta(name = "Timeout", isMandatory = false, defaultValue = "10000") Integer timeout) {
        // run javascript
        String res = this.runJavaScript(javaScript, timeout);
        return QtpAddinControllerHelper.buildSimpleResponseMap("result", res);
    }
    
    @FunctionMeta(description = "Reload current page. If ClearCache if true, reloads the current page from the server.\n" +
            "This function will not block until the page is ready. Use WaitForPage for that.")
    public Map<String, Object> Reload(ControllerInterface ci,
            @ArgMeta(name = "ClearCache", isMandatory = false, defaultValue = "false") Boolean force) {
        // force is concatenated into the call, so ClearCache true yields location.reload(true);
        // the script gets 2000 ms.
        Map<String, Object> ret = runScript(ci, "location.reload(" + force + ");", 2000);
        // The one-second pause comes after the script returns and before the response goes back,
        // giving the reload time to start before a following WaitForPage looks at the page.
        ThreadUtils.sleep(1000);
        return ret;
    }
    
    @FunctionMeta(description = "Load the given URL in the current page.\n" +
            "This function will not block until the page is ready. Use WaitForPage for that.")
    public Map<String, Object> Load(ControllerInterface ci,
            @ArgMeta(name = "URL", isMandatory = true) String url) {
        // Sets window.location.href with a 2000 ms script timeout; the URL is placed as given
        // inside a double-quoted JavaScript string.
        return runScript(ci, "window.location.href = \"" + url + "\";", 2000);
    }
    
    @FunctionMeta(description = "Wait for the given URL to be loaded. This function does not actually load the URL.\n" +
            "ReadyState of the loaded page can be specified (" + LOADING + ", " + INTERACTIVE + " or " + COMPLETE + ").\n" +
            "If IsRegex = true, the URL will be treated as a javaScript regular expression string (=/ + URL + /g).\n" +
            "In case this is called right after reloading an existing URL, there's no guaranty that" +
            "the page has already been reloaded.")
    public Map<String, Object> WaitForPage(ControllerInterface ci,
            @ArgMeta(name = "URL", isMandatory = true) String url,
            @ArgMeta(name = "ReadyState", isMandatory = false, defaultValue = INTERACTIVE) String waitState,
            @ArgMeta(name = "IsRegex", isMandatory = false, defaultValue = "false") Boolean isRegex,
            @ArgMeta(name = "Timeout", isMandatory = false, defaultValue = "10000") Integer timeout) {
        
        // Deadline for the whole wait; the remaining time is also passed as each script's timeout.
        long endTime = System.currentTimeMillis() + timeout;
        // Last outcome, reported in the timeout error message.
        String res = "not checked yet.";
        long sleepTime = 800;
        // poll until the page is loaded or the timeout is reached
        while (true) {
            // The pause between polls grows by 200 ms per pass up to 2000: 1000, 1200, 1400, 1600,
            // 1800, 2000, 2000.
            sleepTime = sleepTime < 2000 ? sleepTime + 200: sleepTime;
            long timeLeft = endTime - System.currentTimeMillis();
            final String urlPattern = "url:";
            final String readyStatepattern = "readyState:";
            // Checked at the top of every pass, including passes re-entered through continue after
            // an error.
            if (timeLeft <= 0) {
                return QtpAddinControllerHelper.buildErrorMessageMap("Timeout waiting for page. Last message was: " + res);
            }
            
            // trying to get current page url or readyState
            String jsScript = "\n";
            jsScript += "var url = window.location.href;";
            // With IsRegex the URL text becomes a RegExp source with the g flag and match is the
            // array of hits or null; otherwise match is strict equality with the whole href.
            if (isRegex) {
                jsScript += "try {var match = url.match(new RegExp('" + url + "', 'g'));} catch (Exp) {throw 'Illegal Regex Syntax: /" + url + "/g';}";
            } else {
                jsScript += "var match = url === '" + url + "';";
            }
            // The script reports readyState:<state> when the URL matches and url:<current href>
            // when it does not; the code below branches on these prefixes.
            jsScript += "if (match) {result = '" + readyStatepattern + "' + (document.readyState ? document.readyState : '');}";
            jsScript += "else {result = '" + urlPattern + "' + url;}\n"; 
            
            try {
                res = runJavaScript(jsScript, timeLeft);
                // A reply whose succeed is not true becomes an exception, so it is handled like
                // any other failure in the catch below.
                JSONObject resObj = new JSONObject(res);
                if (!Boolean.TRUE.equals(resObj.get("succeed"))) {
                    throw new InternalException(null, (String)resObj.get("errorMessage"), InternalException.DEVICE_INTERACTION);
                }
                res = resObj.getString("result");

            } catch (Exception e) {
                // unable to get url / readyState
                // leaving time for a new page to load.
                res = "Failed to retrieve current readyState. This is probably due to the new page not being loaded yet. Exception: " + e.getClass() + ": " + e.getMessage();
                // Failures, common while a page is being replaced, wait only 200 ms before
                // retrying instead of sleepTime.
                ThreadUtils.sleep(200);
                continue;
            }
            
            // got result.
            // continue polling if this is not the correct URL.
            if (res.startsWith(urlPattern)) {
                ThreadUtils.sleep(sleepTime);
                continue;
            }
            
            // current page is the expected one, check the readyState
            if (res.startsWith(readyStatepattern)) {
                // Text after the prefix, e.g. readyState:complete gives complete.
                String readyState = res.split(readyStatepattern)[1];
                // computeDistance runs only after the URL matches, so an invalid ReadyState throws
                // here, outside the try, and leaves WaitForPage. LOADING succeeds on any state,
                // INTERACTIVE accepts interactive or falls through to accept complete, and
                // COMPLETE accepts only complete.
                switch (computeDistance(waitState)){
                case COMPLETE:
                    // checked below
                    break;
                case LOADING:
                    // expected readyState is reached
                    return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
                case INTERACTIVE:
                default:
                    if (INTERACTIVE.equals(readyState)) {
                        // expected readyState is reached
                        return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
                    }
                }
                if (COMPLETE.equals(readyState)) {
                    // expected readyState is reached
                    return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
                } else {
                    // different readyState is reached (or not reached yet)
                    ThreadUtils.sleep(sleepTime);
                    continue;
                }
            // Bad result, unexpected.
            } else {
                // Replies with neither prefix are kept in res for the timeout message and polling
                // continues.
                res = "Unexpected response for readyState: " + res;
                ThreadUtils.sleep(sleepTime);
                continue;
            }
        }
    }
    
    /**
     * Returns one of the three ready states or throws a USER_INPUT_ERROR. Input is lower-cased and
     * trimmed, so " Complete " returns complete. Otherwise Jaro-Winkler similarity is checked
     * against loading, interactive and complete in that order, and the first above 0.85 wins;
     * "interactiv" scores about 0.97 against interactive. Below that, the error suggests the
     * strictly highest-scoring state, and a tie gives a message with no suggestion.
     */
    private String computeDistance(String waitState){
        
        if (null == waitState) {
            throw new InternalException(null, "Illegal argument: readyState (null).", InternalException.USER_INPUT_ERROR);
        }
        
        String normalizedWaitState = waitState.toLowerCase().trim();
        
        switch (normalizedWaitState) {
            case LOADING:
            case INTERACTIVE:
            case COMPLETE:
                return normalizedWaitState;
            default:
                break;
        }
        
        double ld1 = StringUtils.getJaroWinklerDistance(LOADING, normalizedWaitState);
        if (ld1 > 0.85) {
           return LOADING; 
        }
        
        double ld2 = StringUtils.getJaroWinklerDistance(INTERACTIVE, normalizedWaitState);
        if (ld2 > 0.85) {
           return INTERACTIVE; 
        }
        
        double ld3 = StringUtils.getJaroWinklerDistance(COMPLETE, normalizedWaitState);
        if (ld3 > 0.85) {
           return COMPLETE; 
        }
        
        
        if (ld1 > ld2 && ld1 > ld3) {
            throw new InternalException(null, "Illegal argument: readyState. Did you mean loading?", InternalException.USER_INPUT_ERROR);
        }
        if (ld3 > ld1 && ld3 > ld2) {
            throw new InternalException(null, "Illegal argument: readyState. Did you mean complete?", InternalException.USER_INPUT_ERROR);
        }
        if (ld2 > ld1 && ld2 > ld3) {
            throw new InternalException(null, "Illegal argument: readyState. Did you mean interactive?", InternalException.USER_INPUT_ERROR);
        }
        throw new InternalException(null, "Illegal argument: readyState.", InternalException.USER_INPUT_ERROR);
        
    }

    /**
     * These overrides forward to delegateContext, so with the headless fallback all scripts,
     * script context and location come from that instance.
     */
    @Override
    public String runJavaScript(String script, long timeout) {
        return this.delegateContext.runJavaScript(script, timeout);
    }

    @Override
    public Map<String, String> getScriptContext() {
        return this.delegateContext.getScriptContext();
    }

	@Override
	public Rectangle getLocationOnDevice() {
		return delegateContext.getLocationOnDevice();
	}
}
