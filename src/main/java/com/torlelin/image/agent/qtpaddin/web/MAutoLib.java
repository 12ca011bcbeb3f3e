/*
 * Drives a MAutomationUtils JavaScript library inside a web page through JavaScriptUtils and turns
 * its replies into Java values. Each public call formats a small JS function and passes it to
 * runMAutomationScript. That method wraps the function in a try/catch script that checks the
 * library's presence and version, puts the proxy's web_id in place of the placeholder, and hands
 * it to runScript to run and parse. When the page reports the library missing, the same script is
 * resent with the library source prepended. When a cached element is gone, its ID is found again
 * from its description before one more run. Location helpers map page coordinates to device and
 * screen coordinates, and the point lookups map the other way.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.device.AdbDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosDevice;
import com.torlelin.device.RecorderWindow;
import com.torlelin.device.ScreenOverlay;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.MContainer;
import com.torlelin.image.agent.qtpaddin.MDriver;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.TestableFactory.TestableFinder;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.XMLUtils;
import com.google.gson.Gson;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Lombok;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class MAutoLib {
    /**
     * Must equal MAutomationUtils.version in the page script, or the page check throws and the
     * library is injected again.
     */
    private static final String version = "9.2.0";

    private static final Logger log = Logger.getLogger(MAutoLib.class);
    /**
     * Holds the result of the first getWebEnvironment call for all later calls.
     */
    private static List WEB_ENVIRONMENT = null;

    /**
     * Loaded when the class is initialised; loadLib also assigns the field itself.
     */
    private static String MAUTO_LIB = loadLib();
    /**
     * runMAutomationScript replaces every occurrence with the proxy's web_id, or with -1 when
     * there is no proxy.
     */
    private static final String PROXY_PLACEHOLDER_ID = "*PrOxYiD*";
    /**
     * The first %s is a JS object literal of description properties and the second is a true/false
     * flag.
     */
    private static final String GET_ID_FUNC = "function() {var id = MAutomationUtils.findObjectID(%s, %s); if (!id) {throw 'Element with given description was not found';} return id;}";
    private static final String ID_FROM_POINT_FUNC = "function() {var id = MAutomationUtils.getElementFromPoint(%s,%s,%s); if (!id) {throw 'No element found in point';} return id;}";
    /**
     * Unlike ID_FROM_POINT_FUNC, this passes true as a fourth argument and returns the whole
     * result rather than an ID.
     */
    private static final String ELEM_FROM_POINT_FUNC = "function() {var res = MAutomationUtils.getElementFromPoint(%s,%s,%s, true); if (!res) {throw 'No element found in point';} return res;}";
    /**
     * Takes four values in this order: function name, JSON arguments, method type and auto-scroll
     * flag. Each is inserted inside single quotes with no escaping.
     */
    private static final String RUN_FUNC_TYPE = "function() {return MAutomationUtils.run(*PrOxYiD*,'%s','%s', '%s', '%s');}";
    private static final String GET_ENV_FUNC = "function() {return MAutomationUtils.getEnvironment();}";
    /**
     * The first %s names a variable bound to the proxy's cached element, and the second is the
     * body that uses it.
     */
    private static final String RUN_ON_ELEMENT_FUNC = "function() {var %s = MAutomationUtils.getCache().getItem(*PrOxYiD*).element; %s}";

    /**
     * Must stay identical to the text the generated script throws, because runMAutomationScript
     * compares the exception message against it to decide whether to inject the library.
     */
    private static final String MAUTO_UNDEFT = "MAutomationUtils is undefined or is out of date";

    /**
     * Reads mauto.js from beside this class using the platform default charset. On failure it logs
     * the error and returns null.
     */
    private static String loadLib() {
        try {
            try (InputStream resourceAsStream = com.torlelin.image.agent.qtpaddin.web.MAutoLib.class.getResourceAsStream("mauto.js");
                 Reader reader = new InputStreamReader(resourceAsStream);) {
                MAUTO_LIB = IOUtils.toString(resourceAsStream, Charset.defaultCharset());
                return MAUTO_LIB;
            }
        } catch (Exception e) {
            log.error("Could not load MAutomation library", e);
            assert false;
        }
        return null;
    }

    /**
     * func is a statement body and must itself return the value wanted. Passing null for the
     * context variable makes funcContext an empty object.
     */
    public static Object runOnElement(MWebProxy proxy, String func, String varName, JavaScriptUtils javaScriptUtils) {
        String script = String.format(RUN_ON_ELEMENT_FUNC, varName, func);
        return runMAutomationScript(javaScriptUtils, proxy, script, null, true);
    }

    /**
     * Device-filtered properties are keyed by name, so a later property with the same name
     * replaces an earlier one. The JS object literal is then built from them. The page script
     * throws when nothing matches, which surfaces as an exception here.
     */
    public static long findObjectID(TestableFinder description, JavaScriptUtils jsu) {
        Device device = jsu.getDevice();
        DeviceType deviceType = device.getDeviceType();
        // Plain IOS devices are compared as IOS_APP, so properties recorded for IOS_APP are kept.
        if (deviceType == DeviceType.IOS) {
            deviceType = DeviceType.IOS_APP;
        }

        Map<String, AbstractTestableObject.Property> descriptionProps = new HashMap<>();
        for (AbstractTestableObject.Property prop : description.descriptionProps) {
            /**
             * leave loaded property if current device does not have type defined
             * leave loaded property if device of loaded property does not have type defined
             * leave loaded property if device types of loaded property and current device match
             * leave loaded property if device of loaded property is UNKNOWN
             */
            if (deviceType != null && prop.getDeviceType() != null
                    && deviceType != prop.getDeviceType() && prop.getDeviceType() != DeviceType.UNKNOWN) {
                continue;
            }
            descriptionProps.put(prop.getName(), prop);
        }

        String obj = "{";
        boolean first = true;
        for (AbstractTestableObject.Property prop : descriptionProps.values()) {
            if (prop.getName().equals("micclass")) {
                continue;
            }
            // Null values and values equal to the empty string are left out of the literal, as is
            // micclass above.
            if (prop.getValue() == null || prop.getValue().equals("")) {
                continue;
            }
            if (!first) {
                obj += ",";
            } else {
                first = false;
            }
            String val = prop.getValue().toString();
            if (prop.getType() == Type.VariantType.String) {
                if (prop.isRegex()) {
                    val = "/" + val + "/";
                } else {
                    String newVal = val.replaceAll("\\s+", " ");//Fix description to remove multiple spaces with single one.
                    // Maybe we shouldn't save correctly the label with multiple white spaces?
                    val = "\"" + newVal + "\"";
                }
            }
            obj += prop.getName() + ":" + val;
        }
        obj += "}";
        // The project's WEBDUMP_INCLUDE_ZERO_ELEMENTS setting is inserted as true or false for the
        // second argument.
        Object res = runMAutomationScript(jsu, null, String.format(GET_ID_FUNC, obj, StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.WEBDUMP_INCLUDE_ZERO_ELEMENTS)), null, true);

        return ((Number) res).longValue();
    }

    /**
     * Runs on the headless JavaScriptUtils with handleLibMissing false. It expects a JSON string,
     * parses it into a LinkedList, and caches it.
     */
    public static List getWebEnvironment() {
        if (WEB_ENVIRONMENT != null) {
            return WEB_ENVIRONMENT;
        }
        Object res = runMAutomationScript(HeadlessJavaScriptUtils.INSTANCE, null, GET_ENV_FUNC, null, false);
        List desktopEnvironment = new Gson().fromJson((String) res, LinkedList.class);
        WEB_ENVIRONMENT = desktopEnvironment;
        return desktopEnvironment;
    }

    /**
     * Adds the following to the map: <br>
     * doc_x, dev_x, doc_y, dev_y <br>
     * doc_right, dev_right, doc_bottom, dev_bottom <br>
     * doc_width, dev_width, doc_height, dev_height <br>
     * left, width, top, height, bottom and right are removed
     */
    public static void addDevLocation(Map<String, Object> locationData, JavaScriptUtils jsu) {
        // innerWidth must be a Double, because of the cast. The scale is the view width divided by
        // innerWidth. Example: view at (30,200), width 1080, innerWidth 360 gives a scale of 3.
        // Then left 10, top 20, width 50, height 40 give doc_x 10, dev_x 60, doc_y 20, dev_y 260,
        // doc_right 60, dev_right 210, doc_bottom 60, dev_bottom 380, dev_width 150 and dev_height
        // 120.
        Rectangle deviceLocation = jsu.getLocationOnDevice();
        int locationX = deviceLocation.x;
        int locationY = deviceLocation.y;
        int deviceViewWidth = deviceLocation.width;
        int offsetX = 0;
        int offsetY = 0;
        //Assuming f/x are equal, if we have a bug we should determine which calculation 'errred'
        double scaleFactorFixX = deviceViewWidth / (Double) locationData.get("innerWidth");
        double scaleFactorFixY = scaleFactorFixX;

        int docX = (((Number) locationData.get("left")).intValue()) - offsetY;
        int docW = ((Number) locationData.get("width")).intValue();
        int docY = (((Number) locationData.get("top")).intValue()) - offsetX;
        int docH = ((Number) locationData.get("height")).intValue();

        int docR = docX + docW;
        int docB = docY + docH;

        // The raw keys are removed so that only doc_ and dev_ values remain until addAbsLocation
        // puts absolute values back under these names.
        locationData.remove("left");
        locationData.remove("width");
        locationData.remove("top");
        locationData.remove("height");
        locationData.remove("bottom");
        locationData.remove("right");

        locationData.put("doc_x", docX);
        // The int casts truncate toward zero after scaling and offsetting.
        locationData.put("dev_x", (int) (docX * scaleFactorFixX + locationX));

        locationData.put("doc_y", docY);
        locationData.put("dev_y", (int) (docY * scaleFactorFixY + locationY));

        locationData.put("doc_right", docR);
        locationData.put("dev_right", (int) (docR * scaleFactorFixX + locationX));

        locationData.put("doc_bottom", docB);
        locationData.put("dev_bottom", (int) (docB * scaleFactorFixY + locationY));

        locationData.put("doc_width", docW);
        locationData.put("dev_width", (int) (docW * scaleFactorFixX));

        locationData.put("doc_height", docH);
        locationData.put("dev_height", (int) (docH * scaleFactorFixY));
    }

    /**
     * Needs the dev_ keys written by addDevLocation as Integers. Each one is passed through the
     * overlay panel's getScreenPoint on its own axis. The absolute results replace left, top,
     * right, bottom, width and height. When there is no device or no recorder window, the map is
     * left unchanged.
     */
    public static void addAbsLocation(Map<String, Object> locationData, JavaScriptUtils jsu) {
        Device device = jsu.getDevice();
        if (device == null) {
            log.warn("Element's absolute location on screen cannot be calculated. Device is null.");
            return;
        }
        RecorderWindow frame = device.getProxySettings();
        if (frame == null) {
            log.warn("Element's absolute location on screen cannot be calculated. Frame is closed.");
            return;
        }
        ScreenOverlay panel = frame.getPanel();
        locationData.put("abs_x", panel.getScreenPoint(new Point((int) locationData.get("dev_x"), 0)).x);
        locationData.put("left", locationData.get("abs_x"));
        locationData.put("abs_y", panel.getScreenPoint(new Point(0, (int) locationData.get("dev_y"))).y);
        locationData.put("top", locationData.get("abs_y"));
        locationData.put("abs_right", panel.getScreenPoint(new Point((int) locationData.get("dev_right"), 0)).x);
        locationData.put("right", locationData.get("abs_right"));
        locationData.put("abs_bottom", panel.getScreenPoint(new Point(0, (int) locationData.get("dev_bottom"))).y);
        locationData.put("bottom", locationData.get("abs_bottom"));
        locationData.put("abs_width", panel.getScreenPoint(new Point((int) locationData.get("dev_width"), 0)).x);
        locationData.put("width", locationData.get("abs_width"));
        locationData.put("abs_height", panel.getScreenPoint(new Point(0, (int) locationData.get("dev_height"))).y);
        locationData.put("height", locationData.get("abs_height"));
    }

    public static Map<String, Object> getLocation(MWebProxy elem, JavaScriptUtils jsu) {
        // A null proxy is sent as -1. For null, only the raw page data comes back, such as
        // innerWidth and the page offsets that the point lookups read.
        Map<String, Object> res = (Map<String, Object>) (runMAutomationScript(jsu, elem, "function() {return MAutomationUtils.getLocationData(*PrOxYiD*);}", null, true));
        if (elem != null) {
            addDevLocation(res, jsu);
            addAbsLocation(res, jsu);
        }
        return res;
    }

    /**
     * Returns the first entry of the array fetched for the single name micclass.
     */
    public static String getElementType(MWebProxy elem, JavaScriptUtils jsu) {
        Object[] props = MAutoLib.getProperties(elem, new String[]{"micclass"}, jsu);
        return (String) props[0];
    }

    /**
     * Expects the reply map to hold properties, logicalName and micclass. It builds an Element XML
     * node with one Property child per non-null entry, each marked RegExp false.
     */
    public static String buildDescription(MWebProxy elem, JavaScriptUtils jsu) {
        String script = "function() {return MAutomationUtils.getDescProperties(*PrOxYiD*);}";
        Object res = runMAutomationScript(jsu, elem, script, null, true);
        Map map = (Map) res;
        Map<String, Object> desc = (Map<String, Object>) map.get("properties");
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();

            Element descriptionElem = document.createElement("Element");
            descriptionElem.setAttribute("name", (String) map.get("logicalName"));
            descriptionElem.setAttribute("type", (String) map.get("micclass"));
            document.appendChild(descriptionElem);

            for (Map.Entry<String, Object> prop : desc.entrySet()) {
                if (prop.getKey() == null || prop.getValue() == null) {
                    continue; // this probably shouldn't happen
                }
                Element propEl = document.createElement("Property");
                String key = prop.getKey();
                // Every underscore in html_ keys becomes a space, so html_tag is written as html
                // tag. micclass is skipped because it is already the type attribute.
                if (key.startsWith("html_")) {
                    key = key.replace("_", " ");
                } else if (key.equals("micclass")) {
                    continue;
                }
                propEl.setAttribute("name", key);
                propEl.setAttribute("value", prop.getValue().toString());
                propEl.setAttribute("RegExp", "false");
                descriptionElem.appendChild(propEl);
            }

            String xml = XMLUtils.serializeDocument(document);
            // The XML declaration is cut off, keeping the text after the first ?>.
            if (xml.startsWith("<?xml ")) {
                xml = xml.substring(xml.indexOf("?>") + 2);
            }
            return xml;
        } catch (Throwable t) {
            // Checked exceptions are rethrown without being wrapped or declared.
            throw Lombok.sneakyThrow(t);
        }
    }

    /**
     * Builds a JS array literal of quoted names. For example, {"micclass","name"} gives
     * ['micclass','name'] and an empty array gives []. The reply must be an ArrayList.
     */
    public static Object[] getProperties(MWebProxy elem, Object[] props, JavaScriptUtils jsu) {
        String params = "[";
        boolean first = true;
        for (Object prop : props) {
            if (first) {
                first = false;
            } else {
                params += ",";
            }
            params += "'" + prop + "'";
        }
        params += "]";
        String script = String.format("function() {var props = MAutomationUtils.getProperties(*PrOxYiD*, %s); return props;}", params);
        ArrayList<Object> res = (ArrayList<Object>) (runMAutomationScript(jsu, elem, script, null, true));
        return res.toArray();
    }

    public static Map<String, Object> getDocumentProperties(Map<String, Object> res) {
        return null;
    }

    public static long getParent(Object id, Map<String, Object> res) {
        return 0;
    }

    public static long[] getChildren(Object id, Map<String, Object> res) {
        return null;
    }

    public static Object run(MWebProxy mweb, JavaScriptUtils javaScriptUtils, String func, Object... args) {
        // The method type slot is filled with the text undefined, which arrives in the page as the
        // string 'undefined'. args are serialised by Gson, and the auto-scroll flag comes from the
        // MDriver singleton.
        String script = String.format(RUN_FUNC_TYPE, func, new Gson().toJson(args), "undefined", MDriver.getInstance().webAutoScroll);
        return runMAutomationScript(javaScriptUtils, mweb, script, null, true);
    }

    public static Object run(MWebProxy mweb, JavaScriptUtils javaScriptUtils, String func, MWebProxy.MethodType type, Object... args) {
        // type is inserted through its string form.
        String script = String.format(RUN_FUNC_TYPE, func, new Gson().toJson(args), type, MDriver.getInstance().webAutoScroll);
        return runMAutomationScript(javaScriptUtils, mweb, script, null, true);
    }

    private static Object runMAutomationScript(JavaScriptUtils jsu, MWebProxy proxy, String func, String varName, boolean handleLibMissing) {
        // Returns the parsed result object, not the raw JSResult.
        return runMAutomationScript(jsu, proxy, func, varName, handleLibMissing, false);
    }

    /**
     * The wrapper sets the page globals result, resultSuccess, resultMessage and resultType. If
     * varName is given, it must evaluate to an object, because func is assigned as a property on
     * it. handleLibMissing only adds a console.log of the current time; the library retry below
     * happens either way.
     */
    private static Object runMAutomationScript(JavaScriptUtils jsu, MWebProxy proxy, String func, String varName, boolean handleLibMissing, boolean rawResult) {
        String script = "";
        // With system property experi.debug set to true, the library is reread from its resource
        // before every call.
        boolean debug = "true".equals(System.getProperty("experi.debug"));
        if (debug) {
            loadLib();
        }
        script += "result = undefined; resultSuccess = true; resultMessage = '';";
        script += "try {";
        script += "if (!('MAutomationUtils' in this)) throw 'MAutomationUtils is undefined or is out of date';";
        script += "if (MAutomationUtils.version !== '" + version + "') throw 'MAutomationUtils is undefined or is out of date';";
        script += "var funcContext = " + (varName != null ? varName : "{}") + ";";
        script += "funcContext.func = " + func + ";";
        if (handleLibMissing) {
            script += "console.log('" + System.currentTimeMillis() + "');";
        }
        script += "resultSuccess = true; result = funcContext.func();";
        script += "resultType = typeof(result);";
        script += "} catch (err) {";
        script += "resultSuccess = false; resultMessage = err.toString();";
        script += "}";

        try {
            try {
                // The first attempt sends only the wrapper, without the library source.
                return runScript(script.replace(PROXY_PLACEHOLDER_ID, proxy == null ? "-1" : (proxy.web_id + "")), jsu, rawResult);
            } catch (MAutoLibException e) {
                // the library is missing or outdated in the page: run again with the library prepended
                if (e.getMessage() != null && e.getMessage().equals(MAUTO_UNDEFT)) {
                    // The retry resends the identical wrapper with the full library prepended, so
                    // the page defines MAutomationUtils before the version check runs.
                    return runScript(MAUTO_LIB + script.replace(PROXY_PLACEHOLDER_ID, proxy == null ? "-1" : (proxy.web_id + "")), jsu, rawResult);
                } else {
                    throw e;
                }
            }
        } catch (MAutoLibException e) {
            // Handles a stale element: its ID is found again from the proxy's own description and
            // stored with updateID, then there is one more run with the library prepended. If that
            // run fails too, the exception propagates.
            if (proxy != null && e.getMessage() != null &&
                            e.getMessage().equals("Cache item missing")) {
                TestableFinder proxyFinder = TestableFinder.fromTestable(proxy);
                proxy.updateID(MAutoLib.findObjectID(proxyFinder, jsu));
                return runScript(MAUTO_LIB + script.replace(PROXY_PLACEHOLDER_ID, proxy == null ? "-1" : (proxy.web_id + "")), jsu, rawResult);
            }
            throw e;
        } catch (Exception e) {
            // Any other failure, including ones from the retries, is wrapped as an
            // MAutoLibException with code UNKNOWN.
            throw new MAutoLibException(e, "Unexpected exception while running MAuto function.", InternalException.UNKNOWN);
        }
    }

    /**
     * A null jsu is refused with MAutoLibContextException. A failure to run the script or parse
     * its reply becomes MAutoLibResponseException carrying the script or reply text. A script that
     * reports failure throws with its own message. rawResult returns the whole JSResult instead of
     * just the result object.
     */
    private static Object runScript(String script, JavaScriptUtils jsu, boolean rawResult) {
        if (jsu == null) throw new MAutoLibContextException("Context cannot be null");
        String res;
        try {
            res = jsu.runJavaScript(script, 10000);
        } catch (Exception err) {
            throw new MAutoLibResponseException("Failed to get response for script:\n" + script + "\n" + err);
        }
        JSResult jres;
        try {
            jres = JSResult.createJSResult(res);
        } catch (Exception err) {
            throw new MAutoLibResponseException("Response could not be parsed:\n" + res + "\n" + err);
        }
        if (jres.isSucceed()) {
            return rawResult ? jres : jres.getResultObject();
        } else {
            throw new MAutoLibResponseException(jres.getMessage());
        }
    }

    /**
     * Maps a device point to page coordinates: subtract the view origin, divide by the scale, and
     * add the scroll offset only when isChromeMode. Example: point (330,500), view at (30,200),
     * width 1080, innerWidth 360 gives (100.0,100.0). The third argument is the quoted string
     * 'undefined'.
     */
    public static long elementIDFromPoint(JavaScriptUtils jsu, Point point) {
        int pointX = point.x;
        int pointY = point.y;
        Rectangle deviceLocation = jsu.getLocationOnDevice();
        Device device = jsu.getDevice();
        int deviceX = deviceLocation.x;
        int deviceY = deviceLocation.y;
        int deviceViewWidth = deviceLocation.width;
        // Fetched with no proxy, so the map keeps the raw page keys, including innerWidth and the
        // page offsets.
        Map<String, Object> locationData = getLocation(null, jsu);
        double scaleFactor = deviceViewWidth / (Double) (locationData.get("innerWidth"));

        //hack no scroll on safari
        Double scrollTop = device.isChromeMode() ? (Double) locationData.get("pageYOffset") : 0;
        Double scrollLeft = device.isChromeMode() ? (Double) locationData.get("pageXOffset") : 0;
        double webPointX = ((pointX - deviceX) / scaleFactor) + scrollLeft;
        double webPointY = ((pointY - deviceY) / scaleFactor) + scrollTop;

        Object res = runMAutomationScript(jsu, null, String.format(ID_FROM_POINT_FUNC, webPointX, webPointY, "'undefined'"), null, true);

        // The page script throws when no element is at the point, so reaching here means a numeric
        // ID came back.
        return ((Number) res).longValue();
    }

    /**
     * Logs how long each step takes at trace level. The scroll offsets are fixed at zero here, so
     * the page point ignores scrolling in every mode. Example: point (130,260), view at (30,200),
     * width 1080, innerWidth 360 gives a scale of 3 and a page point of (33.33…,20.0).
     */
    public static MWebProxy elementFromPoint(JavaScriptUtils jsu, Point point, MObject ctxElement) {
        long t = System.currentTimeMillis();
        int pointX = point.x;
        int pointY = point.y;
        Rectangle deviceLocation = jsu.getLocationOnDevice();
        long t1 = System.currentTimeMillis();
        log.trace("getDeviceLocation took " + (t1 - t));
        t = t1;

        Device device = jsu.getDevice();
        int deviceX = deviceLocation.x;
        int deviceY = deviceLocation.y;
        int deviceViewWidth = deviceLocation.width;
        Map<String, Object> locationData = getLocation(null, jsu);
        t1 = System.currentTimeMillis();
        log.trace("getLocation took " + (t1 - t));
        t = t1;

        double scaleFactor = deviceViewWidth / (Double) (locationData.get("innerWidth"));

        //hack no scroll on safari
        Double scrollTop = 0.0;
        Double scrollLeft = 0.0;

        double webPointX = ((pointX - deviceX) / scaleFactor) + scrollLeft;
        double webPointY = ((pointY - deviceY) / scaleFactor) + scrollTop;

        // The third argument here is bare undefined, so JS receives undefined rather than a
        // string. rawResult true returns the JSResult itself, so its result can be parsed into the
        // ElementFromPoint chain.
        JSResult jsr = (JSResult) runMAutomationScript(jsu, null, String.format(ELEM_FROM_POINT_FUNC, webPointX, webPointY, "undefined"), null, true, true);


        t1 = System.currentTimeMillis();
        log.trace("ELEM_FROM_POINT_FUNC took " + (t1 - t));
        t = t1;

        // Gson fills the element's fields and its nested parent chain from the JSON by field name.
        MAutoLib$ElementFromPoint elementFromPoint = new Gson().fromJson(jsr.getResult(), MAutoLib$ElementFromPoint.class);
        t1 = System.currentTimeMillis();
        log.trace("parsing json took " + (t1 - t));
        t = t1;
        AbstractTestableObject parent = null;
        // With isChromeMode the parent is a named container chosen by the device class. That
        // leaves null for other device classes.
        if (device.isChromeMode()) {
            if (device instanceof IosDevice) {
                parent = MContainer.forName("browser: safari");
            } else if (device.isChromeMode() && device instanceof AdbDevice) {
                parent = MContainer.forName("browser: chorme");
            }
        } else {
            parent = ctxElement;
        }
        // parent becomes the ctxElement of the topmost proxy built by toMWebProxy. The innermost
        // element's proxy is returned.
        MWebProxy res = elementFromPoint.toMWebProxy(jsu, parent);
        t1 = System.currentTimeMillis();
        log.trace("toMWebProxy took " + (t1 - t));
        t = t1;

        return res;
    }


    public static Map<String, Object> getAllProperties(MWebProxy elem, JavaScriptUtils javaScriptUtils) {
        String script = "function() {var props = MAutomationUtils.getAllProperties(*PrOxYiD*); return props;}";
        // The reply must be a mutable Map, because entries are put into it below.
        Map prop = (Map) runMAutomationScript(javaScriptUtils, elem, script, null, true);
        prop.put("logicalName", prop.get("logicalName"));
        // Location data is merged last, so its keys replace any same-named properties, and the
        // dev_ and abs_ values are included because elem is passed.
        prop.putAll(getLocation(elem, javaScriptUtils));
        return prop;
    }
}
