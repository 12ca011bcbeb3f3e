package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.Property2;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ElementBounds;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.SuccessResult;
import com.torlelin.image.agent.appiphone.uinative.UiDumpTextExtractor;
import com.torlelin.image.agent.commands.ElementContext;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {

    /**
     * Evaluates to 2 when posting images in reports is enabled and 0 otherwise, so it can be OR-ed
     * straight into the flag mask passed to buildResponse.
     */
    private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 : 0)<<1;
    
    /**
     * The Constant log.
     */
    private final static Logger log = Logger.getLogger(Controller.class.getName());

    private ImageSearchService zoneController;
    private Integer opsTimeout = 10 * 1000;
    private String textColor = null;

    @Override
    public Map<String, ?> elementGetText(String zoneName, String elementName, int matchIndex) {
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            setCommandLogLine(getSt(), "Get text from element " + zoneName + ":" + elementName + "[" + matchIndex + "]");
            LocatorType type = checkZoneAndElement(zoneName, elementName);
            if (winActiveWait(getSt())) {
                String pureNativeZoneName = checkEmptyZoneName(zoneName);
                DeviceControl uiHandler = getUiHandler();
                // A complex element is resolved to its native locator when the device type
                // supports one, otherwise to its web locator; an element with neither is rejected
                // as user input.
                if (type == LocatorType.COMPLEX) {
                    ImageElement imageElement = zoneController.findElement(pureNativeZoneName, elementName);
                    DeviceType deviceType = uiHandler.getDeviceType();
                    if (imageElement.isNativeSupported(deviceType)) {
                        getSt().setElementLocation(waitForElementInt("NATIVE", imageElement.getNativeKey(deviceType) + "=" +imageElement.getNativeValue(deviceType), matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0028));

                    } else if (imageElement.hasNativeValues()) {
                        getSt().setElementLocation(waitForElementInt("WEB", imageElement.getWebKey() + "=" + imageElement.getWebValue(), matchIndex, opsTimeout, getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0029));
                    } else {
                        throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
                    }
                    // When the search yielded a dump node its "text" property is used; otherwise
                    // the text falls back from textContent to value to the visible text, taking
                    // the first non-empty one.
                    if (getSt().getElementLocation() != null) {
                        if( getSt().getSearchElement() != null){
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                        } else {
                            getSt().setText(getSt().getElementLocation().getElement().getAttribute("textContent"));
                            // getAttribute must not return null here, because isEmpty would throw
                            // and the whole command would fail as an exception.
                            if( getSt().getText().isEmpty())
                                getSt().setText(getSt().getElementLocation().getElement().getAttribute("value"));
                            
                            if( getSt().getText().isEmpty())
                                getSt().setText(getSt().getElementLocation().getElement().getText());
                        }
                        // Only this complex branch turns a null text into an empty string; the
                        // native and web branches can return null.
                        if( getSt().getText() == null)
                            getSt().setText("");
                        getSt().setStatus(true);
                    }
                } else if (type == LocatorType.NATIVE) {

                    getSt().setElementLocation(waitForElementInt("NATIVE", elementName, matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0030));
                    if (getSt().getElementLocation() != null ) {
                        if( getSt().getSearchElement() != null){
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            getSt().setStatus(true);
                        }
                        else{
                            // With no dump node the text is read from the device after a fresh
                            // capture, so the screenshot and the text describe the same screen.
                            getSt().setScreenshotOnce(uiHandler.captureScreen(true));
                            getSt().setText(uiHandler.getText());
                            getSt().setStatus(true);
                        }
                        
                    }
                } else if (type == LocatorType.WEB) {
                    getSt().setElementLocation(waitForElementInt("WEB", elementName, matchIndex, opsTimeout, getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0031));
                    if (getSt().getElementLocation() != null) {
                        if( getSt().getSearchElement() != null){
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            // A null "text" property falls back to asking the device for
                            // textContent and then value; the status follows the last operation's
                            // error flag.
                            if( getSt().getText() != null ){
                                getSt().setStatus(true);
                            } else{
                                OperationResult or = ((WebElementNode)getSt().getSearchElement()).performOperation((Device)uiHandler, OperationType.GET_PROPERTY, "textContent");
                                if( !or.isError() ){
                                    getSt().setText(or.getResult());
                                    if( getSt().getText().isEmpty()){
                                        or = ((WebElementNode)getSt().getSearchElement()).performOperation((Device)uiHandler, OperationType.GET_PROPERTY, "value");
                                        if( !or.isError() )
                                            getSt().setText(or.getResult());
                                    }
                                } else {
                                	getSt().setErrorMessage(or.getResult());
                                }
                                getSt().setStatus(!or.isError());
                            }
                        } else {
                            getSt().setText(getSt().getElementLocation().getElement().getAttribute("textContent"));
                            if( getSt().getText().isEmpty())
                                getSt().setText(getSt().getElementLocation().getElement().getAttribute("value"));
                            
                            if( getSt().getText().isEmpty())
                                getSt().setText(getSt().getElementLocation().getElement().getText());
                            getSt().setStatus(true);
                        }
                    }
                } else throw new InternalException(null, "ElementGetText is supported only for native/web elements", InternalException.USER_INPUT_ERROR);

                // When no element was located, the zone's bounds are recorded as the location so
                // the report still shows where the search took place, and the status is forced to
                // false.
                if (getSt().getElementLocation() == null) {
                    
                    getSt().setElementLocation(zoneController.findElement(pureNativeZoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get text from '" + elementName + "'", 5);
        }
        return buildResponse(5);
    }

    public Map<String, ?> hybridGetHtml(String webViewId, int index) {
        try {

            setCommandLogLine(getSt(), "Get HTML content of: " + webViewId);
            // The wait runs before the screenshot so the captured image shows the screen the
            // command acted on; the command is skipped when the window never becomes active.
            boolean winActiveWait = winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));

            if (winActiveWait) {

                DeviceControl uiHandler = getUiHandler();
                // The script assigns to result, which the device side returns inside a JSON
                // envelope that JSResult parses.
                String json = uiHandler.runJavascript(webViewId, index, "result = document.body.parentNode.innerHTML;", opsTimeout);
                JSResult jsResult = JSResult.createJSResult(json);

                getSt().setText(jsResult.getResult());
                getSt().setScreenshotOnce(uiHandler.captureScreen(true));
                getSt().setStatus(jsResult.isSucceed());

            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get HTML content '" + webViewId + "'");
        }
        return buildResponse(5);
    }

    private Map<String, ?> hybridGet(String url, boolean returnToMainWindow, boolean waitForPage) {
        try {
            checkStop();
            // Surrounding spaces are trimmed before navigating and logging; a null url throws here
            // and is reported as a failed launch.
            url = url.trim();
            setCommandLogLine(getSt(), "Launch URL: " + url);
            DeviceControl uih = getUiHandler();
            // Only a Device can launch a URL; any other handler, including none, yields a "No
            // device is set" response.
            if (uih instanceof Device) {

                boolean result = uih.launchUrl(url , returnToMainWindow, waitForPage);
                getSt().setStatus(result);
                if (!result) {
                    getSt().setErrorMessage("Failed to navigate to " + url);
                }
                return buildResponse(5);
            } else
                return buildExceptionResponse(null, "No device is set.");
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to launch URL: " + url);
        }
    }

    /**
     * @param context  -  The context holding the element identifier.
     * @param selectValue  -  The value to select.
     * @return The command result.
     */
    private Map<String, ?> hybridSelect(ElementContext context, String selectValue) {

        String webViewId = context.getElementName();
        String identifierType;
        if (webViewId.startsWith("//*") || webViewId.startsWith("xpath=")) {
            identifierType = "xpath";
        } else if (webViewId.startsWith("name=")) {
            identifierType = "name";
            webViewId = webViewId.replace("name=", "");
        } else if (webViewId.startsWith("id=")) {
            identifierType = "id";
            webViewId = webViewId.replace("id=", "");
        } else if (webViewId.startsWith("css")) {
            throw new RuntimeException("css identifier not supported for Set Picker values");
        } else {
            webViewId = valueToXPath(webViewId, null);
            identifierType = "xpath";
        }
        // A null WebView id and index 0 are passed, so the public overload's xpath path finds the
        // element itself instead of targeting a specific WebView.
        return hybridSelect(null, 0, identifierType, webViewId, selectValue);
    }

    /**
     * @param webViewId  -  The WebView identifier 
     * @param index  -  The index, in case that the WebView identifier found multiple  match.
     * @param identifierType  -  The identifier value can be one of the following:
                             <ol>
                                 <li>id</li>
                                 <li>name</li>
                                 <li>xpath</li>
                                 <li>css</li>
                             </ol> 
     * @param elementName  -  The element identifier value.
     * @param selectValue  -  The value to select.
     * @return The command result.
     */
    @Override
    public Map<String, ?> hybridSelect(String webViewId, int index, String identifierType, String elementName, String selectValue) {
        try {
            setCommandLogLine(getSt(), "Select " + selectValue + " in WebView " + identifierType + ":" + elementName);
            boolean winActiveWait = winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));
            // The status starts false so that an xpath search that finds no element, or finds one
            // without a dump node, reports failure.
            getSt().setStatus(false);
            if (winActiveWait) {
                DeviceControl uiHandler = getUiHandler();
                if(identifierType.toLowerCase().equals("xpath"))
                {   
                    // The prefix is stripped and then added back, so a locator given with or
                    // without xpath= reaches the search in one form.
                    if (elementName.startsWith("xpath=")) {
                        elementName = elementName.substring("xpath=".length());
                    }
                    getSt().setElementLocation(waitForElementInt("WEB", "xpath="+elementName, 0, opsTimeout,  getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0032));
                    if (getSt().getElementLocation() != null && getSt().getSearchElement() != null) {
                        OperationResult or = null;
                        or = ((WebElementNode) getSt().getSearchElement()).performOperation((Device) uiHandler, OperationType.WEB_SELECT, selectValue);
                        getSt().setStatus(!or.isError());
                    }
                    
                } else {  
                    uiHandler.selectOption(webViewId, index, identifierType, elementName, selectValue, opsTimeout);
                    getSt().setScreenshotOnce(uiHandler.captureScreen(true));
                    getSt().setStatus(true);
                }
                
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to HTML select '" + webViewId + "'", 5);
        }
        // With reporting images enabled the mask is 1 | 2 | 4 = 7, otherwise 1 | 0 | 4 = 5, the
        // same value the other commands pass.
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    @Override
    public Map<String, ?> hybridRunJavascript(String webViewId, int index, String javascript) {
        try {
            setCommandLogLine(getSt(), "Run javascript on WebView");
            boolean winActiveWait = winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));

            if (winActiveWait) {
                // A trailing semicolon is added so the script ends as a complete statement.
                if (!javascript.endsWith(";")) {
                    javascript = javascript + ";";
                }
                DeviceControl uiHandler = getUiHandler();
                String json = uiHandler.runJavascript(webViewId, index, javascript, opsTimeout);
                JSResult jsResult = JSResult.createJSResult(json);

                getSt().setStatus(jsResult.isSucceed());
                // On success the text holds the script result; on failure it holds the message,
                // which is also set as the error.
                getSt().setText(getSt().isStatus() ? jsResult.getResult() : jsResult.getMessage());
                getSt().setErrorMessage(getSt().isStatus() ? null : jsResult.getMessage());
                getSt().setScreenshotOnce(uiHandler.captureScreen(true));

                Map<String, Object> resp = buildResponse(5);
                resp.put("type", jsResult.getResultType());
                resp.put("jslog", jsResult.getConsoleLog());

                // The raw JSON can be long, so it is logged only in automation-only mode.
                if (ProductConfig.automationOnly) {
                    log.debug("json=" + json);
                }
                return resp;
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to run javascript '" + webViewId + "'");
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> elementGetProperty(String zoneName, String elementName, int matchIndex, String propertyName) {
        // Text reads are routed to elementGetText, which tries textContent, value and visible text
        // in turn; an xpath= locator skips this and reads the property directly.
        if ("text".equalsIgnoreCase(propertyName) && !elementName.startsWith("xpath=")) { // text is handled by elementGetText()
            return elementGetText(zoneName, elementName, matchIndex);
        }

        elementName = modifyElementNameIfNeeded(elementName);
        try {
            setCommandLogLine(getSt(), "Get " + propertyName + " from element " + zoneName + ":" + elementName + "[" + matchIndex + "]");
            LocatorType type = checkZoneAndElement(zoneName, elementName);

            boolean winActiveWait = winActiveWait(getSt());
            DeviceControl uiHandler = getUiHandler();
            if (winActiveWait) {
                String pureNativeZoneName = checkEmptyZoneName(zoneName);
                if (type == LocatorType.COMPLEX) {
                    ImageElement imageElement = zoneController.findElement(pureNativeZoneName, elementName);
                    DeviceType deviceType = uiHandler.getDeviceType();
                    if (imageElement.isNativeSupported(deviceType)) {
                        int maxGetPropertyTimeout = 5;
                        boolean nclick = false;
                        // deviceType is compared against a LocatorType constant, so this condition
                        // holds only if equals treats the two as equal; otherwise nclick stays
                        // false and the name keeps its prefix.
                        if( elementName != null && elementName.toLowerCase().startsWith("nclick:") && deviceType.equals(LocatorType.WEB) ){
                            nclick = true;
                            elementName = elementName.substring("nclick:".length());
                            log.debug("Will use nclick");
                        }
                            
                        // Each pass waits for the element again and retries only when the property
                        // read reports an error, pausing 500 ms; a missing element or a successful
                        // read ends the loop.
                        for (int i = 0; i < maxGetPropertyTimeout; ++i) {
                            getSt().setElementLocation(waitForElementInt("NATIVE", imageElement.getNativeKey(deviceType) + "=" + imageElement.getNativeValue(deviceType), matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, nclick?2:0, null, textColor, null, CodeLoc.CL0033));
                            if (getSt().getElementLocation() == null) {
                                break;
                            } else {
                                if (getSt().getSearchElement() != null) {
                                	OperationResult or = uiHandler.performOperation(getSt().getSearchElement(), OperationType.GET_PROPERTY, propertyName);
                                    // A null result is replaced by a success result carrying a
                                    // "Wrong property" message, so an unknown property name reads
                                    // as text rather than as an error.
                                    if( or.getResult() == null )
                                        or = new SuccessResult("Wrong property '"+propertyName+"'");
                                    getSt().setText(or.getResult());
                                	getSt().setStatus(!or.isError());
                                    if( or.isError() ){
                                        ThreadUtils.sleep(500L);
                                    }
                                    else{
                                        break;
                                    }
                                } else {
                                    getSt().setScreenshotOnce(uiHandler.captureScreen(true));
                                    getSt().setText(uiHandler.getProperty(propertyName, null));
                                    getSt().setStatus(true);
                                    break;
                                }
                            }
                        }
                    } else {
                        throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
                    }
                } else if( type == LocatorType.NATIVE){
                    int getPropertyTimeout  = 3;
                    
                    for( int i=0;i<getPropertyTimeout;++i){
                        getSt().setElementLocation(waitForElementInt("NATIVE", elementName, matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0034));
                        if( getSt().getElementLocation() == null ){
                            break;
                        } else {
                            if (getSt().getSearchElement() != null) {
                                OperationResult or = null;
                                // The element's own dump properties are checked first, matched by
                                // name without regard to case; the device is asked only when none
                                // matches.
                                NameFilter nameFilter = NameFilter.of(propertyName);
                                for (Property2 property : getSt().getSearchElement().getProperties(nameFilter)) { 
                                    String name = property.getType();
                                    if( name.equalsIgnoreCase(propertyName )){
                                        or = new OperationResult(getSt().getSearchElement().getPropertyValue(name), false);
                                        break;
                                    }
                                }
                                if( or == null ){
                                    or = uiHandler.performOperation(getSt().getSearchElement(), OperationType.GET_PROPERTY, propertyName);
                                    if( or.getResult() == null )
                                        or = new SuccessResult("Wrong property '"+propertyName+"'");
                                }
                                getSt().setText(or.getResult());
                                getSt().setStatus(!or.isError());
                                if( or.isError() ){
                                    ThreadUtils.sleep(500L);
                                }
                                else{
                                    break;
                                }
                            } else {
                                getSt().setScreenshotOnce(uiHandler.captureScreen(true));
                                getSt().setText(uiHandler.getProperty(propertyName, null));
                                getSt().setStatus(true);
                                break;
                            }
                        }
                    }
                } 
                else if (type == LocatorType.WEB) {
                    
                    int getPropertyTimeout  = 3;
                    
                    for( int i=0;i<getPropertyTimeout;++i){
                        getSt().setElementLocation(waitForElementInt("WEB", elementName, matchIndex, opsTimeout, getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0035));
                        // In the web branch a missing element does not break the loop, so the
                        // search is repeated up to getPropertyTimeout times, unlike the native
                        // branches which stop at the first miss.
                        if( getSt().getElementLocation() == null ){

                        } else {
                            if (getSt().getSearchElement() != null) {
                                getSt().setFound(true);
                                
                                // The filter also admits text, value and textContent so that a
                                // request for "text" can be answered by either of the latter two,
                                // whichever comes first in the property list.
                                NameFilter nameFilter = NameFilter.of(propertyName,"text","value", "textContent" );
                                OperationResult or = null;
                                for (Property2 property : getSt().getSearchElement().getProperties(nameFilter)){  
                                    String name = property.getType();
                                    if( name.equalsIgnoreCase(propertyName) || ( propertyName.equalsIgnoreCase("text") && (name.equalsIgnoreCase("value") || name.equalsIgnoreCase("textContent"))) ){
                                        or = new OperationResult(getSt().getSearchElement().getPropertyValue(name), false);
                                        break;
                                    }
                                }
                                
                                if( or == null ){
                                    // locationSize is built from the four dump properties as
                                    // "x,y,width,height", for example "10,20,300,40".
                                    if ("locationSize".equals(propertyName)) {
                                        or = new OperationResult(getSt().getSearchElement().getPropertyValue("x") + 
                                                "," + getSt().getSearchElement().getPropertyValue("y") +
                                                "," + getSt().getSearchElement().getPropertyValue("width") + 
                                                "," + getSt().getSearchElement().getPropertyValue("height"), false);
                                        
                                    } else {
                                        or = ((WebElementNode) getSt().getSearchElement()).performOperation((Device) uiHandler, OperationType.GET_PROPERTY, propertyName);
                                    }
                                }    
                                getSt().setStatus(!or.isError());
                                getSt().setText(or.getResult());
                                if( or.isError() ){
                                    ThreadUtils.sleep(500L);
                                }
                                else{
                                    break;
                                }
                            } else {
                                
                                // For hybrid elements the geometry properties come from the
                                // element's location and size, and any other property is read
                                // through JavaScript; a failed script ends the loop with status
                                // false and its message as text.
                                if (getSt().getElementLocation().getElement() instanceof HybridWebElement) {
                                    
                                    if ("x".equalsIgnoreCase(propertyName)) {
                                        getSt().setText(getSt().getElementLocation().getElement().getLocation().x + "");
                                        getSt().setStatus(true);
                                        break;
                                    } else if ("y".equalsIgnoreCase(propertyName)) {
                                        getSt().setText(getSt().getElementLocation().getElement().getLocation().y + "");
                                        getSt().setStatus(true);
                                        break;
                                    } else if ("width".equalsIgnoreCase(propertyName)) {
                                        getSt().setText(getSt().getElementLocation().getElement().getSize().width + "");
                                        getSt().setStatus(true);
                                        break;
                                    } else if ("height".equalsIgnoreCase(propertyName)) {
                                        getSt().setText(getSt().getElementLocation().getElement().getSize().height + "");
                                        getSt().setStatus(true);
                                        break;
                                    } 
                                    JSResult jsRes = ((HybridWebElement) getSt().getElementLocation().getElement()).getProperty(propertyName);
                                    if (jsRes.isSucceed()) {
                                        getSt().setText(jsRes.getResult());
                                        getSt().setStatus(true);
                                        break;
                                    } else{
                                        getSt().setText(jsRes.getMessage());
                                        getSt().setStatus(false);
                                        break;
                                    } 
                                } else {
                                    // Elements of other kinds are read as a plain attribute and
                                    // always report success, even when the attribute is absent.
                                    getSt().setText(getSt().getElementLocation().getElement().getAttribute(propertyName));
                                    getSt().setStatus(true);
                                    break;
                                }
                            }
                        }
                    }
                }   
                else {
                    throw new InternalException(null, "The ElementGetProperty command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
                }
                // When no element was located, the zone's bounds are recorded as the location so
                // the report still shows where the search took place, and the status is forced to
                // false.
                if (getSt().getElementLocation() == null) {
                    getSt().setElementLocation(zoneController.findElement(pureNativeZoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get property from '" + elementName + "'", 5);
        }
        // A failed property read leaves its message in the text field; it is moved into an
        // exception response and the text cleared, so callers get an error rather than a value
        // that looks like a result.
        if( getSt().isStatus() == false && getSt().getText() != null ){
            String msg = getSt().getText();
            getSt().setText(null);
            return buildExceptionResponse(null,  msg, 5);
        }
        else{
            return buildResponse(5);
        }
    }

    public Map<String, ?> elementGetTableValue(String rowMarker, int matchIndex, String columnNameToFind) {
        try {
            setCommandLogLine(getSt(), "Get table value for '" + rowMarker + "' / '" + columnNameToFind + "'");

            if (winActiveWait(getSt())) {
                ElementBounds rowRectangle = waitForElementInt("NATIVE", rowMarker, matchIndex, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor,  null, CodeLoc.CL0036);
                if (rowRectangle != null) {
                    ElementBounds colRectangle = waitForElementInt("NATIVE", columnNameToFind, 0, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0037);
                    if (colRectangle != null) {
                        // The cell is the column header's x and width combined with the row's y
                        // and height, e.g. column at x=200, width 80 and row at y=400, height 30
                        // give a cell at (200,400) sized 80x30.
                        getSt().setElementLocation(ElementBounds.builder().location(new Point(colRectangle.getLocation().x, rowRectangle.getLocation().y)).width(colRectangle.getWidth()).height(rowRectangle.getHeight()).build());
                        List list = getUiHandler().getNodes(null, null);
                        if (list != null) {
                            // The cell is widened by 5 pixels on each side, e.g. 80x30 at
                            // (200,400) becomes 90x40 at (195,395), so text touching the edges is
                            // still caught.
                            getSt().setText(UiDumpTextExtractor.getTextInRegion(list, new Rectangle(getSt().getElementLocation().getLocation().x - 5, getSt().getElementLocation().getLocation().y - 5, getSt().getElementLocation().getWidth() + 10, getSt().getElementLocation().getHeight() + 10), false, null));
                            getSt().setStatus(true);
                        }
                        // The status is true whenever both row and column were found, even when
                        // the dump list is null and no text was read.
                        getSt().setStatus(true);
                    } else {
                        getSt().setErrorMessage("Column location wasn't found: " + columnNameToFind);
                        getSt().setStatus(false);
                    }
                } else {
                    getSt().setErrorMessage("Row location wasn't found: " + rowMarker + "[" + matchIndex + "]");
                    getSt().setStatus(false);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get table value from '" + rowMarker + "' / '" + columnNameToFind + "'", 5);
        }
        return buildResponse(5);
    }

    public Map<String, ?> elementGetTableRowsCount(String elementName, int index, boolean allRowsIncludeDeselected) {
        // This overload always uses the native locator type.
        return elementGetTableRowsCount("NATIVE", elementName, index, allRowsIncludeDeselected);
    }
}
