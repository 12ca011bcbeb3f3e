package com.torlelin.image.agent;

import com.torlelin.device.dump.CodeLoc;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ElementLocation;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * This class encapsulates each api command and performs key operation.
 * It contains error handling, preliminary checks, etc...
 */
public class Controller implements ControllerInterface, ElementWaiter {
    /**
     * Bit 1 (value 2) is set only when posting images in the report is enabled. It is read once,
     * when the class loads, so changing the project setting afterwards has no effect on it.
     * Callers OR it with 1 and 4 to get the response flags.
     */
    private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;
    private static final Logger log = Logger.getLogger(Controller.class.getName());

    private int keySendDelay = -1;
    private int keyToKeyDelay = -1;
    private int defaultClickDownTime = 100;

    private ImageSearchService zoneController;

    private int appX = -1;
    private int appY = -1;
    private int appWidth = -1;
    private int appHeight = -1;
    // If false, the operation will search for the active window. Otherwise it will presume the Studio HWND is active.
    private boolean focused = false;
    private int currentWindowId = -1;
    private Integer opsTimeout = 10000;

    private String textColor = null;
    String textColor2 = null;

    /**
     * @return [rect, line] rectangle elements. Rect is the entire area. Line is the area without the element zone.
     */
    final Rectangle[] calcPosition1(String side, int xOffset, int yOffset, int x2Offset, int y2Offset, boolean line) {
        int left = -1, top = -1, right = -1, bottom = -1;
        int lLeft = -1, lTop = -1, lWidth = -1, lHeight = -1;
        if (side.toLowerCase().equals("right")) {
            left = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() + x2Offset;
            // A non-positive xOffset means the area reaches to the app's right edge. Note that
            // x2Offset is added twice in the else branch: once to left and again here.
            if (xOffset <= 0) {
                right = appX + appWidth;
            } else {
                right = left + xOffset + x2Offset;
            }
            // Without a height, the band covers one element height above and one below the
            // element, so it is three heights tall. For example, y=100 and h=20 give top=80 and
            // bottom=140.
            if (yOffset <= 0) {
                top = getSt().getElementLocation().getLocation().y - getSt().getElementLocation().getHeight() + y2Offset;
                bottom = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() * 2 + y2Offset;
            } else {
                // With a height, the band is centred on the element's middle. For example, y=100,
                // h=20 and yOffset=40 give top=90 and bottom=130.
                top = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() / 2 - yOffset / 2 + y2Offset;
                bottom = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() / 2 + yOffset / 2 + y2Offset;
            }
            //Line to the right
            lLeft = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth();
            lTop = getSt().getElementLocation().getLocation().y;
            lWidth = appX + appWidth - lLeft;
            lHeight = getSt().getElementLocation().getHeight();
        } else if (side.toLowerCase().equals("left")) {
            right = getSt().getElementLocation().getLocation().x + x2Offset;
            if (xOffset <= 0) {
                // With no width, the area to the left starts at x=0, not at appX.
                left = 0;
            } else {
                left = right - xOffset + x2Offset;
            }
            if (yOffset <= 0) {
                top = getSt().getElementLocation().getLocation().y - getSt().getElementLocation().getHeight() + y2Offset;
                bottom = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() * 2 + y2Offset;
            } else {
                top = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() / 2 - yOffset / 2 + y2Offset;
                bottom = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() / 2 + yOffset / 2 + y2Offset;
            }
            //Line to the left
            lLeft = 0;
            lTop = getSt().getElementLocation().getLocation().y;
            lWidth = getSt().getElementLocation().getLocation().x;
            lHeight = getSt().getElementLocation().getHeight();
        } else if (side.toLowerCase().equals("up")) {
            bottom = getSt().getElementLocation().getLocation().y + y2Offset;
            if (yOffset <= 0) {
                top = 0;
            } else {
                top = bottom - yOffset + y2Offset;
            }
            if (xOffset <= 0) {
                left = getSt().getElementLocation().getLocation().x - getSt().getElementLocation().getWidth() + x2Offset;
                right = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() * 2 + x2Offset;
            } else {
                left = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() / 2 - xOffset / 2 + x2Offset;
                right = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() / 2 + xOffset / 2 + x2Offset;
            }
            //Line up
            lLeft = getSt().getElementLocation().getLocation().x;
            lTop = 0;
            lHeight = getSt().getElementLocation().getLocation().y;
            lWidth = getSt().getElementLocation().getWidth();
        } else if (side.toLowerCase().equals("down")) {
            top = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight() + y2Offset;
            if (yOffset <= 0) {
                bottom = appY + appHeight;
            } else {
                bottom = top + yOffset + y2Offset;
            }
            if (xOffset <= 0) {
                left = getSt().getElementLocation().getLocation().x - getSt().getElementLocation().getWidth() + x2Offset;
                right = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() * 2 + x2Offset;
            } else {
                left = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() / 2 - xOffset / 2 + x2Offset;
                right = getSt().getElementLocation().getLocation().x + getSt().getElementLocation().getWidth() / 2 + xOffset / 2 + x2Offset;
            }
            //Line down
            lLeft = getSt().getElementLocation().getLocation().x;
            lTop = getSt().getElementLocation().getLocation().y + getSt().getElementLocation().getHeight();
            lHeight = appY + appHeight - lTop;
            lWidth = getSt().getElementLocation().getWidth();
        } else if (side.toLowerCase().equals("inside")) {
            // The "inside" area is padded by 2 pixels on the top and left and by 4 on the right
            // and bottom. It uses xOffset/yOffset as its size only when both are non-zero;
            // otherwise it uses the element's own size.
            left = getSt().getElementLocation().getLocation().x + x2Offset - 2;
            top = getSt().getElementLocation().getLocation().y + y2Offset - 2;
            if ((xOffset != 0) && (yOffset != 0)) {
                right = getSt().getElementLocation().getLocation().x + x2Offset + xOffset + 4;
                bottom = getSt().getElementLocation().getLocation().y + y2Offset + yOffset + 4;
            } else {
                right = getSt().getElementLocation().getLocation().x + x2Offset + getSt().getElementLocation().getWidth() + 4;
                bottom = getSt().getElementLocation().getLocation().y + y2Offset + getSt().getElementLocation().getHeight() + 4;
            }
        }

        // Both rectangles are clamped to the app area: right and bottom to appX+appWidth and
        // appY+appHeight, left and top to 0. For example, an element at x=900, width 50, with
        // xOffset 0 on "right" gives right = appX + appWidth.
        if (right > (appX + appWidth)) {
            right = appX + appWidth;
        }
        if (bottom > (appY + appHeight)) {
            bottom = appY + appHeight;
        }
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        //Line corrections
        if (lWidth < 0) {
            lWidth = 0;
        }
        if (lHeight < 0) {
            lHeight = 0;
        }
        // This overwrites the anchor element's location and size with the computed search area.
        // After this call, getSt().getElementLocation() no longer holds the first element's match.
        getSt().getElementLocation().setLocation(new Point(left, top));
        getSt().getElementLocation().setWidth(right - left);
        getSt().getElementLocation().setHeight(bottom - top);

        Rectangle r = new Rectangle(left, top, getSt().getElementLocation().getWidth(), getSt().getElementLocation().getHeight());
        Rectangle l = new Rectangle(lLeft, lTop, lWidth, lHeight);
        log.info("D: " + side + ", w: " + xOffset + ", h: " + yOffset + ", x: " + x2Offset + ", y: " + y2Offset + ", R: " + r);
        log.info("Line: " + l);
        // Only one of the two rectangles becomes the status bounds, but both are always returned.
        if (line) {
            getSt().setBounds(l);
        } else {
            getSt().setBounds(r);
        }

        return new Rectangle[]{r, l};
    }

    public Map<String, ?> clickIn(String zoneName, String elementName, int index, String side, String elementName2,
                                  int width, int height) {
        // The second element is searched in the same zone as the first.
        return clickIn(zoneName, elementName, index, side, zoneName, elementName2, width, height);
    }

    public Map<String, ?> clickIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int width, int height) {
        return clickIn(zoneName, elementName, index, side, zoneName2, elementName2, width, height, 1);
    }

    public Map<String, ?> clickIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int width, int height, int clickCount) {
        // The second element's index defaults to 0 and the click count to 1.
        return clickIn(zoneName, elementName, index, side, zoneName2, elementName2, 0, width, height, clickCount);
    }

    public Map<String, ?> clickIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int index2, int width, int height, int clickCount) {

        elementName = modifyElementNameIfNeeded(elementName);

        try {
            setCommandLogLine(getSt(), "Click " + side.toLowerCase() + " to " + elementName + " on " + elementName2);

            LocatorType el = checkZoneAndElement(zoneName, elementName);
            LocatorType el2 = checkZoneAndElement(zoneName2, elementName2);

            if (winActiveWait(getSt())) {
                try {
                    // The first element is searched across the whole window. A null result means
                    // it was not found within opsTimeout.
                    getSt().setElementLocation(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), el, 0, null, textColor, null, CodeLoc.CL0067));
                    if (getSt().getElementLocation() != null) {
                        // A line search is used only when no size is given and the side is not
                        // "inside". The second search then receives the line rectangle and the
                        // value 4 instead of 0.
                        boolean isLine = (width == 0 && height == 0 && !side.equalsIgnoreCase("inside"));
                        Rectangle[] r = calcPosition1(side, width, height, 0, 0, isLine);
                        // Area searches widen both rectangles by 2 pixels after calcPosition1 has
                        // already clamped them. They can therefore extend slightly beyond the app
                        // area.
                        if (!isLine) {
                            r[0].width = r[0].width + 2;
                            r[0].height = r[0].height + 2;
                            r[1].width = r[1].width + 2;
                            r[1].height = r[1].height + 2;
                        }

                        getSt().setElementLocation(waitForElementInt(zoneName2, elementName2, index2, opsTimeout, r[0], el2, isLine ? 4 : 0, null, textColor, r[1], CodeLoc.CL0068));
                        if (getSt().getElementLocation() != null) {
                            internalClick(false, false, 0, 0, false, clickCount, defaultClickDownTime);
                            getSt().setStatus(true);
                        } else {
                            // The screenshot is taken of the first zone, even though the failure
                            // concerns elementName2 in zoneName2.
                            getSt().setScreenshotOnce(zoneController.captureZone(zoneName, getWindow()));
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(elementName2, zoneName2);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(CHANGE_SCREEN_OPERATION | 1 | 4);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", 5);
        }
    }

    public Map<String, ?> isFoundIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int width, int height) {
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            setCommandLogLine(getSt(), "Check if " + side.toLowerCase() + " to " + elementName + " can find " + elementName2);

            LocatorType el = checkZoneAndElement(zoneName, elementName);
            LocatorType el2 = checkZoneAndElement(zoneName2, elementName2);

            boolean win = winActiveWait(getSt());
            // "found" is reset before the window check, so an inactive window reports not found.
            getSt().setFound(false);

            if (win) {
                try {
                    getSt().setElementLocation(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), el, 0, null, this.textColor, null, CodeLoc.CL0069));
                    if (getSt().getElementLocation() != null) {
                        // A missing second element is a valid result here: status stays true and
                        // only "found" is false. The second search is limited to 2000 ms, not
                        // opsTimeout.
                        boolean isLine = (width == 0 && height == 0) ? !side.equalsIgnoreCase("inside") : false;
                        Rectangle[] r = calcPosition1(side, width, height, 0, 0, isLine);
                        getSt().setElementLocation(waitForElementInt(zoneName2, elementName2, 0, 2000, r[0], el2, isLine ? 4 : 0, null, this.textColor2, r[1], CodeLoc.CL0070));
                        getSt().setStatus(true);
                        if (getSt().getElementLocation() == null) {
                            getSt().setFound(false);
                        } else {
                            getSt().setFound(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            setStatusTextFound(getSt());
            return buildResponse(5);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", 5);
        }
    }

    public Map<String, ?> verifyIn(String zoneName, String elementName, int index, String side, String zoneName2, String elementName2, int width, int height) {

        try {
            // Here the name adjustment is applied to elementName2, while elementName is used as
            // given.
            elementName2 = modifyElementNameIfNeeded(elementName2);
            setCommandLogLine(getSt(), "Verify " + side.toLowerCase() + " to " + elementName + " can find " + elementName2);
            LocatorType el = checkZoneAndElement(zoneName, elementName);
            LocatorType el2 = checkZoneAndElement(zoneName2, elementName2);

            if (winActiveWait(getSt())) {
                try {
                    getSt().setElementLocation(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), el, 0, null, this.textColor, null, CodeLoc.CL0071));
                    if (getSt().getElementLocation() != null) {
                        boolean isLine = (width == 0 && height == 0) ? !side.equalsIgnoreCase("inside") : false;
                        Rectangle[] r = calcPosition1(side, width, height, 0, 0, isLine);
                        getSt().setElementLocation(waitForElementInt(zoneName2, elementName2, 0, opsTimeout, r[0], el2, isLine ? 4 : 0, null, this.textColor2, r[1], CodeLoc.CL0072));
                        // Unlike isFoundIn, a missing second element fails the command.
                        getSt().setStatus(getSt().getElementLocation() != null);
                        getSt().setFound(getSt().isStatus());
                        if (!getSt().isStatus()) {
                            getSt().setErrorMessage("Could not find element");
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(5);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", 5);
        }
    }

    public Map<String, ?> clickTableCell(String zoneName, String columnElement, int columnIndex, String rowElement, int rowIndex) {
        try {
            columnElement = modifyElementNameIfNeeded(columnElement);
            setCommandLogLine(getSt(), "Click on cell: " + columnElement + " / " + rowElement);
            LocatorType el = checkZoneAndElement(zoneName, columnElement);
            LocatorType el2 = checkZoneAndElement(zoneName, rowElement);

            if (winActiveWait(getSt())) {
                try {
                    ElementLocation columnLocation = waitForElementInt(zoneName, columnElement, columnIndex, opsTimeout, getWindow(), el, 0, null, textColor, null, CodeLoc.CL0073);
                    if (columnLocation != null) {
                        ElementLocation rowLocation = waitForElementInt(zoneName, rowElement, rowIndex, opsTimeout, getWindow(), el2, 0, null, textColor2, null, CodeLoc.CL0074);
                        if (rowLocation == null) {
                            getSt().setScreenshotOnce(zoneController.captureZone(zoneName, getWindow()));
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(rowElement, zoneName);
                        } else {
                            // The cell lies in the column's x range and the row's y range
                            Rectangle rectangle = new Rectangle(columnLocation.getLocation().x, rowLocation.getLocation().y, columnLocation.getWidth(), rowLocation.getHeight());
                            getSt().setElementLocation(ElementLocation.fromRectangle(rectangle).withScreen(getScreen(false)).build());
                            getUiHandler().click(getAppTitle(), currentWindowId, getSt().getElementLocation().getAnchor().x, getSt().getElementLocation().getAnchor().y, 1, false, defaultClickDownTime);
                            getSt().setStatus(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(columnElement);
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(CHANGE_SCREEN_OPERATION | 1 | 4);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", 5);
        }
    }

    public Map<String, ?> getTableCellText(String zoneName, String columnElement, int columnIndex, String rowElement, int rowIndex, int width, int height) {
        try {
            columnElement = modifyElementNameIfNeeded(columnElement);
            setCommandLogLine(getSt(), "Get cell content: " + columnElement + " / " + modifyElementNameIfNeeded(rowElement));
            LocatorType el = checkZoneAndElement(zoneName, columnElement);
            LocatorType el2 = checkZoneAndElement(zoneName, rowElement);

            if (winActiveWait(getSt())) {
                try {
                    ElementLocation columnLocation = waitForElementInt(zoneName, columnElement, columnIndex, opsTimeout, getWindow(), el, 0, null, textColor, null, CodeLoc.CL0075);
                    if (columnLocation != null) {
                        ElementLocation rowLocation = waitForElementInt(zoneName, rowElement, rowIndex, opsTimeout, getWindow(), el2, 0, null, textColor2, null, CodeLoc.CL0076);
                        if (rowLocation == null) {
                            getSt().setScreenshotOnce(zoneController.captureZone(zoneName, getWindow()));
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(rowElement, zoneName);
                        } else {
                            // Without an explicit size, the cell area is three times the column element's size
                            int cellWidth = width == 0 ? columnLocation.getWidth() * 3 : width;
                            int cellHeight = height == 0 ? columnLocation.getHeight() * 3 : height;
                            Rectangle rectangle = new Rectangle(columnLocation.getCenter().x - cellWidth / 2, rowLocation.getCenter().y - cellHeight / 2, cellWidth, cellHeight);
                            // The cell is clipped to the screenshot before its text is read. This
                            // relies on getSt() already holding a screenshot.
                            if (rectangle.x < 0) {
                                rectangle.x = 0;
                            }
                            if (rectangle.y < 0) {
                                rectangle.y = 0;
                            }
                            if (rectangle.x + rectangle.width > getSt().getScreenshot().getWidth()) {
                                rectangle.width = getSt().getScreenshot().getWidth() - rectangle.x;
                            }
                            if (rectangle.y + rectangle.height > getSt().getScreenshot().getHeight()) {
                                rectangle.height = getSt().getScreenshot().getHeight() - rectangle.y;
                            }
                            getSt().setElementLocation(ElementLocation.fromRectangle(rectangle).withScreen(getScreen(false)).build());
                            getSt().setText(zoneController.getZoneText(zoneName, rectangle));
                            getSt().setStatus(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(columnElement);
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(5);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get zone: " + zoneName + " text", 5);
        }
    }

    public Map<String, ?> getPosition(String zone, String elementName) {
        try {
            zone = checkEmptyZoneName(zone);
            elementName = modifyElementNameIfNeeded(elementName);
            setCommandLogLine(getSt(), "Get element " + elementName + " position" + ((zone != null) ? " in zone " + zone : ""));
            try {

                checkZoneAndElement(zone, elementName);
                if (winActiveWait(getSt())) {
                    // The element's anchor is reported as "x,y" text. isElementFoundInt is
                    // expected to set getSt()'s element location; a null location counts as not
                    // found.
                    getSt().setFound(isElementFoundInt(zone, elementName, 0, true, CodeLoc.CL0051));
                    if (getSt().getElementLocation() != null) {
                        getSt().setText(getSt().getElementLocation().getAnchor().x + "," + getSt().getElementLocation().getAnchor().y);
                        getSt().setStatus(true);
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementName);
                        getSt().setStatus(false);
                    }
                }
            } catch (Exception e) {
                getSt().setException(e);
                getSt().setErrorMessage("Unexpected error");
            }
            return buildResponse(5);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to get position of element " + elementName + " at zone " + zone, 5);
        }
    }

    @Override
    public Map<String, ?> deviceAction(String action) {
        checkStop();
        setCommandLogLine(getSt(), "Device Action: " + action);
        DeviceControl h = getUiHandler();
        try {
            // This only checks whether the action is supported and sets the status. An unsupported
            // action leaves status unset and records an error message.
            if (!h.isSupportedAction(action)) {
                getSt().setErrorMessage("Unsupported Operation: " + action);
            } else {
                getSt().setStatus(true);
            }
            return buildResponse(CHANGE_SCREEN_OPERATION | 1 | 4);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to preform device action: " + action);
        }
    }

    @Override
    public Map<String, ?> setNetworkConnection(String type, Boolean enable) {
        checkStop();
        setCommandLogLine(getSt(), "setConnection: " + type + " to " + enable);
        DeviceControl h = getUiHandler();
        try {
            h.setConnection(type, enable);
            getSt().setStatus(true);
            return buildResponse(CHANGE_SCREEN_OPERATION | 1 | 4);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to preform device setConnection: " + type + " to " + enable);
        }
    }

    @Override
    public Map<String, ?> getNetworkConnection(String type) {
        checkStop();
        setCommandLogLine(getSt(), "get connection: " + type);
        DeviceControl h = getUiHandler();
        try {
            boolean res = h.getConnection(type);
            getSt().setText(Boolean.toString(res));
            getSt().setStatus(true);
            return buildResponse(CHANGE_SCREEN_OPERATION | 1 | 4);
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to preform device getConnection: " + type);
        }
    }

    @Override
    public Map<String, ?> sendText(String text) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Send text '" + text + "'");
            text = encryptConvert(text);
            DeviceControl h = getUiHandler();
            // Text that starts with "{" skips the input-element check. Otherwise, when no text
            // input element is present, there is one 500 ms pause before sending; the code does
            // not wait or retry beyond that.
            if (!text.startsWith("{") && !h.hasTextInputElement()) {
                ThreadUtils.sleep(500L);
                log.debug("Could not find a text input element. Wait for half a second.");
            }
            String appTitle = getAppTitle();
            try {
                // The screenshot is taken before typing, so the report shows the screen as it was
                // before the text changed.
                getSt().setScreenshotOnce(getScreen(true));

                // When focused is true, the active window is assumed and not activated. Otherwise
                // the code waits for the window and asks sendKeys to activate it.
                if (focused) {
                    h.sendKeys(text, appTitle, currentWindowId, false, keySendDelay, keyToKeyDelay);
                } else {
                    winActiveWait(getSt());
                    h.sendKeys(text, appTitle, currentWindowId, true, keySendDelay, keyToKeyDelay);
                }

                getSt().setStatus(true);
                return buildResponse(CHANGE_SCREEN_OPERATION | 1 | 4);
            } catch (Exception e) {
                getSt().setException(e);
                // An offline device is reported in the error message, and InternalExceptions are
                // tagged as device-interaction failures before being rethrown.
                if (!verifyDeviceConnected(appTitle)) {
                    getSt().setErrorMessage(getSt().getErrorMessage() + ". The device is offline");
                    if(e instanceof InternalException) {
                        ((InternalException) e).setCauseId(InternalException.DEVICE_INTERACTION);
                    }
                }
                String exceptionText = textForNotSupportedOperationException(e);
                // The error message quotes the text after encryptConvert, not the text the caller
                // passed in.
                text = "'" + text + "'" + (exceptionText != null ? " - " + exceptionText : "");
                getSt().setErrorMessage("Failed to send " + text);
                // The exception is rethrown so that the outer handler builds the response, while
                // the error details set above are kept.
                throw e;
            }
        } catch (Throwable exception) {
            return buildExceptionResponse(exception, "Failed to send text " + text);
        }
    }

}
