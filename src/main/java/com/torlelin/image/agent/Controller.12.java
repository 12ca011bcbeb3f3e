package com.torlelin.image.agent;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.IosDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.LocatorType;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.image.finder.ElementFinder;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.ui.element.FiniteLine;
import com.torlelin.utils.ThreadUtils;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Optional;
import org.apache.log4j.Logger;

/**
 * Drives device operations (swipe, drag, list select, found and blank checks) and reports each
 * through the shared command status and a response whose int argument is built from bit flags.
 */
public class Controller implements ControllerInterface, ElementWaiter {
    /**
     * Bit 1 is added to a response flag set only when posting images in the report is enabled, and
     * is 0 otherwise; it is read once when the class loads.
     */
    private static final int CHANGE_SCREEN_OPERATION = ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 << 1 : 0;
    /**
     * Bit 5 is added to a found web element's response only when posting images in the report is
     * enabled, and is 0 otherwise; it is read once when the class loads.
     */
    private static final int SCROLL_TO_FIND_OPERATION = ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 << 5 : 0;
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    /**
     * delay between send keys operation.<br>
     * <code>-1</code> indicates default value.
     */
    private int keySendDelay = -1;
    /**
     * -1 means the default delay, just as for keySendDelay.
     */
    private int keyToKeyDelay = -1;
    private int defaultClickDownTime = 100;
    private Dimension deviceScreenDimension = null;
    private ImageSearchService zoneController;
    private int currentWindowId = -1;
    /**
     * Milliseconds; used as the wait limit for element searches and for winActiveWait.
     */
    private Integer opsTimeout = 10000;
    private String textColor = null;
    /**
     * Perform swipe operation.<br>
     * The direction should be one of the following: Right, Left, Up, Down.
     *
     * @param direction the direction of the swipe
     * @param duration  number of milliseconds
     */
    @Override
    public Map<String, ?> swipe(String direction, int distance, int duration) {
        // Returns early if a stop was requested, before anything is logged.
        checkStop();
        final String title = "Swipe '" + direction + "'";
        setCommandLogLine(getSt(), title);
        try {
            // The swipe is computed inside the window bounds, which swipeOperation may clip.
            Rectangle window = getWindow();
            swipeOperation(window, direction, distance, duration);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to swipe '" + direction + "'");
        }

        // Flags 1 and 4 are always set; the screen change bit depends on CHANGE_SCREEN_OPERATION.
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    /**
     * Perform drag operation.
     *
     * @param zone          If provided search should be done only on that zone.
     * @param elementLocator The ImageLocator for the operation
     * @param index         The index of the found element
     * @param xOffset       offset in the x axis to the drop location
     * @param yOffset       offset in the y axis to the drop location
     * @param delay         number of milliseconds passed to the drag operation.
     */
    @Override
    public Map<String, ?> drag(String zone, String elementLocator, int index, int xOffset, int yOffset, int delay) {
        String locatorLogStr = modifyElementNameIfNeeded(elementLocator);
        final String title = "Drag '" + locatorLogStr + "'"
                + (zone != null ? " in zone " + zone : "") + ", X offset: " + xOffset + ", Y offset: " + yOffset;
        setCommandLogLine(getSt(), title);
        try {
            LocatorType type = checkZoneAndElement(zone, locatorLogStr);
            // If the window never activates within opsTimeout, nothing is dragged and the method
            // still returns the success response below.
            if (winActiveWait(getSt())) {
                zone = checkEmptyZoneName(zone);
                getSt().setStatus(true);
                getSt().setElementLocation(waitForElementInt(zone, locatorLogStr, index, opsTimeout,
                        getWindow(), type, 0, null, textColor, null, CodeLoc.CL0055));
                // When the element is not found, the zone's location is stored so the report still
                // shows where the search ran.
                if (getSt().getElementLocation() == null) {
                    getSt().setElementLocation(zoneController.getZoneLocation(zone, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(locatorLogStr, zone);
                } else {
                    // The drag starts at the top left corner of the visible bounds, not the
                    // center; the drop point is that corner shifted by the offsets.
                    getSt().setClickPoint(new Point(getSt().getElementLocation().getVisibleBounds().x,
                                                    getSt().getElementLocation().getVisibleBounds().y));
                    getSt().setSecondPoint(new Point(getSt().getElementLocation().getVisibleBounds().x + xOffset,
                                                     getSt().getElementLocation().getVisibleBounds().y + yOffset));
                    DeviceControl ui = getUiHandler();
                    ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);
                    ui.drag(getDragStartDelay(),
                            getSt().getElementLocation().getVisibleBounds().x, getSt().getElementLocation().getVisibleBounds().y,
                            getSt().getElementLocation().getVisibleBounds().x + xOffset,
                            getSt().getElementLocation().getVisibleBounds().y + yOffset, delay);
                }
            }
        } catch (Throwable e) {
            // Unlike swipe, the error response carries flag value 5.
            return buildExceptionResponse(e, "Failed to drag: '" + locatorLogStr + "'", 5);
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    /**
     * Perform drag operation.
     *
     * @param zone          If provided search should be done only on that zone.
     * @param elementLocator The ImageLocator for the operation
     * @param index         The index of the found element
     */
    @Override
    public Map<String, ?> drag(String zone, String elementLocator, int index, int xOffset, int yOffset) {
        // Uses 2000 ms as the drag delay.
        return drag(zone, elementLocator, index, xOffset, yOffset, 2000);
    }

    /**
     * Check if the element is blank
     *
     * @param zone          If provided search should be checked only on that zone.
     * @param elementLocator The ImageLocator of the element
     * @param index         The index of the searched element.
     * @param threshold     1 - 100
     */
    public Map<String, ?> isElementBlank(String zone, String elementLocator, int index, int threshold) {
        String locatorLogStr = modifyElementNameIfNeeded(elementLocator);
        setCommandLogLine(getSt(), "Check if '" + locatorLogStr + "' in zone '" + zone + "' index " + index + " is blank");

        try {
            checkStop();
            LocatorType type = checkZoneAndElement(zone, locatorLogStr);
            // Waits up to 2000 ms here, not opsTimeout.
            getSt().setElementLocation(waitForElementInt(zone, locatorLogStr, index, 2000, getWindow(),
                    type, 0, null, textColor, null, CodeLoc.CL0054));
            // Gives the screen 2 s to settle before the screenshot and the color check.
            ThreadUtils.sleep(2000);
            getSt().setScreenshotOnce(getScreen(false));
            if (getSt().getElementLocation() == null) {
                getSt().setStatus(false);
                buildElementNotIdentifiedErrorMessage(locatorLogStr, zone);
            } else {
                getSt().setStatus(true);
                // if threshold is illegal , we adjust it to closest legit value
                if (threshold > 100) threshold = 100;
                if (threshold < 1) threshold = 1;
                // The crop uses the parent's x,y with the element's own width and height. The
                // element is blank when the crop has at most threshold colors; 50 is passed as a
                // further parameter.
                getSt().setFound(ImageUtils.hasAtMostColors(ImageUtils.cropToRectangle(getScreen(false).getImage(),
                        new Rectangle(getSt().getElementLocation().getParent().x,
                                      getSt().getElementLocation().getParent().y,
                                      getSt().getElementLocation().getWidth(),
                                      getSt().getElementLocation().getHeight())), threshold, 50));
                getSt().setText("Is Blank: " + getSt().isFound());

            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: " + locatorLogStr, 5);
        }
        return buildResponse(5);
    }

    /**
     * Check if the element is found
     */
    public Map<String, ?> isElementFound(String zone, String elementLocator) {
        return isElementFound(zone, elementLocator, 0);
    }

    /**
     * Check if the element is found
     *
     * @param zone If provided search should be checked only on that zone.
     */
    public Map<String, ?> isElementFound(String zone, String elementLocator, int index) {
        String locatorLogStr = modifyElementNameIfNeeded(elementLocator);

        setCommandLogLine(getSt(), "Check if '" + locatorLogStr + "' is found in zone '" + zone + "' index " + index);
        try {
            getSt().setStatus(false);
            // Passes isClick=true, so the search runs with locate option bit 1.
            getSt().setFound(isElementFoundInt(zone, locatorLogStr, index, true, CodeLoc.CL0050));
            setStatusTextFound(getSt());
            if (getSt().isFound()) {
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: " + locatorLogStr, 5);
        }

        int returnVal = 5;

        // zone must not be null here or this throws NullPointerException; a null zone is only safe
        // if checkZoneAndElement already threw above.
        if (zone.equals("WEB")) {
            if (getSt().isFound()) {
                // Only a found web element gets the scroll to find flag; any other result returns
                // 5.
                return buildResponse(1 | SCROLL_TO_FIND_OPERATION | 4);
            }
        }
        return buildResponse(returnVal);
    }

    /**
     * Check if the element is found.
     *
     * @param zone If provided search should be checked only on that zone.
     */
    final boolean isElementFoundInt(String zone, String elementLocator, int index, boolean isClick, CodeLocatable codeLocatable) {
        LocatorType type = checkZoneAndElement(zone, elementLocator);
        boolean active = winActiveWait(getSt());
        // The screenshot is taken even when the window did not activate, so the report still has
        // an image.
        getSt().setScreenshotOnce(getScreen(true));
        if (active) {
            // Bit 1 marks a click search; bit 2 marks nclick on a web locator.
            int locateOption = 0;
            if (isClick)
                locateOption |= 1;
            // An "nclick:" prefix on a web element is stripped and adds its own search flag
            if (elementLocator != null && elementLocator.toLowerCase().startsWith("nclick:")) {
                if (type.equals(LocatorType.WEB)) {
                    locateOption |= 2;
                    // 7 is the length of "nclick:"; the stripped locator is what gets searched.
                    elementLocator = elementLocator.substring(7);
                    log.debug("Will use nclick");
                }
            }
            zone = checkEmptyZoneName(zone);
            // Waits a fixed 3000 ms, not opsTimeout.
            getSt().setElementLocation(waitForElementInt(zone, elementLocator, index, 3000, getWindow(),
                    type, locateOption, null, textColor, null, codeLocatable));
            getSt().setStatus(true);
            return getSt().getElementLocation() != null;
        } else {
            return false;
        }
    }

    /**
     * Mutates relativeRect while clipping it; callers that reuse the rectangle see the clipped
     * values.
     */
    private void swipeOperation(Rectangle relativeRect, String direction, int distance, long duration) {
        boolean active = winActiveWait(getSt());
        getSt().setScreenshotOnce(getScreen(true));
        if (active) {
            getSt().setStatus(true);
            DeviceControl ui = getUiHandler();
            Optional<FiniteLine> swipeLine = getLineAcrossScreenByDirection(direction, relativeRect, distance);
            // An unknown direction has no line, so the direction string is sent as keys instead.
            if (swipeLine.isPresent()) {
                FiniteLine finiteLine = swipeLine.get();
                getSt().setClickPoint(finiteLine.getStart());
                getSt().setSecondPoint(finiteLine.getEnd());
                ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);
                ui.drag(
                        getDragStartDelay(),
                        finiteLine.getStart().x,
                        finiteLine.getStart().y,
                        finiteLine.getEnd().x,
                        finiteLine.getEnd().y,
                        duration);
            } else {
                winActiveWait(getSt());
                ui.sendKeys(direction, getAppTitle(), currentWindowId, true, keySendDelay, keyToKeyDelay);
            }
        }
    }

    /**
     * Builds a swipe line inside relativeRect. distance moves the start point inward from the side
     * the swipe begins at. The line ends 10 px from the opposite edge; for up and down that margin
     * also skips the status bar. Returns empty for any direction other than right, left, up or
     * down.
     */
    private Optional<FiniteLine> getLineAcrossScreenByDirection(String direction, Rectangle relativeRect, int distance) {
        DeviceControl ui = getUiHandler();

        int startX = 0, startY = 0, endX = 0, endY = 0;
        // Only Windows Phone handlers report a status bar height; others use 0.
        int statusBarHeight = (ui instanceof WpUiHandler ? ((WpUiHandler) ui).getStatusBarHeight() :  0);
        Rectangle window = getWindow();

        // If we set relativeRect then when we reach to max coordinates then the rectangular is out of bounds, so we need to decrease the width and height to be
        // inside the bounding box.
        if (relativeRect.x < 0) {
            int x = relativeRect.x;
            relativeRect.x = 0;
            relativeRect.width -= x;
        }
        if (relativeRect.y < 0) {
            int y = relativeRect.y;
            relativeRect.y = 0;
            relativeRect.height -= y;
        }
        if (relativeRect.x + relativeRect.width > window.width) {
            relativeRect.width = window.width - relativeRect.x;
        }
        // The bottom limit is the window height minus the status bar.
        if (relativeRect.y + relativeRect.height > (window.height - statusBarHeight)) {
            relativeRect.height = (window.height - statusBarHeight) - relativeRect.y;
        }

        if ("right".equalsIgnoreCase(direction)) {
            // "Right" moves from right to left, e.g. width 400, distance 0 gives startX 399 and
            // endX 10.
            startX = relativeRect.width - (1 + distance);
            startY = relativeRect.height / 2;
            endX = 10;
            endY = startY;
        } else if ("left".equalsIgnoreCase(direction)) {
            // "Left" moves from left to right, the reverse of "Right".
            startX = distance;
            startY = relativeRect.height / 2;
            endX = relativeRect.width - 10;
            endY = startY;
        } else if ("up".equalsIgnoreCase(direction)) {
            startX = relativeRect.width / 2;
            // "Up" moves downward on screen, from y=distance toward the bottom.
            startY = distance;
            endX = startX;
            endY = (relativeRect.height - statusBarHeight) - 10;
        } else if ("down".equalsIgnoreCase(direction)) {
            startX = relativeRect.width / 2;
            // "Down" moves upward on screen, e.g. height 800, distance 0, no status bar gives
            // startY 799 and endY 10.
            startY = (relativeRect.height - 1) - distance;
            endX = startX;
            endY = 10 + statusBarHeight;
        } else {
            return Optional.empty();
        }
        // The offsets are relative to the rectangle and are turned into absolute coordinates here.
        FiniteLine swipeLine = FiniteLine.builder()
                .setStartX(relativeRect.x + startX)
                .setStartY(relativeRect.y + startY)
                .setEndX(relativeRect.x + endX)
                .setEndY(relativeRect.y + endY)
                .build();
        return Optional.of(swipeLine);
    }

    public Map<String, ?> swipe(String direction, int distance) {
        // Uses a default duration of 1000 ms.
        return swipe(direction, distance, 1000);
    }

    @Override
    public Map<String, ?> elementListSelect(String listLocator, String optionLocator, int index, boolean click) {
        try {
            optionLocator = modifyElementNameIfNeeded(optionLocator);
            setCommandLogLine(getSt(), "Select element in a list " + optionLocator + "[" + index + "] click: " + click);
            winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));
            DeviceControl ui = getUiHandler();
            // Without a list locator on Android, fall back to the common scrollable containers
            if (ui.getDeviceType() == DeviceType.ANDROID && (listLocator == null || listLocator.isEmpty()) &&
                    ui.isInstrumented() && !ui.isWebViewActive(1L)) {
                // Searched as a NATIVE xpath over ListView, ScrollView or support RecyclerView
                // classes.
                listLocator = "xpath=//*[@class='android.widget.ListView' or @class='android.widget.ScrollView' or @class='android.support.v7.widget.RecyclerView']";
            }

            if (listLocator != null && !listLocator.isEmpty()) {
                getSt().setElementLocation(waitForElementInt("NATIVE", listLocator, 0,
                        opsTimeout, getWindow(), LocatorType.NATIVE, 0, null,
                        textColor, null, CodeLoc.CL0045));

                if (getSt().getElementLocation() == null) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("List '" + listLocator + "' could not be identified");
                    // The error message is set before throwing, so the catch below builds its
                    // response on it.
                    throw new InternalException(null, "List could not be identified: " + listLocator, InternalException.ELEMENT_IDENTIFICATION);
                }

                // When the list element is known, scroll inside it to the option and then select it
                if (getSt().hasSearchElementAttribute()) {
                    // A "text=" prefix is dropped (5 characters) before the option is turned into
                    // an xpath.
                    if (optionLocator.toLowerCase().startsWith("text="))
                        optionLocator = optionLocator.substring(5);

                    Rectangle boundingBoundRect;
                    if (DeviceUtils.isIosDevice(ui)) {
                        boundingBoundRect = getSt().getSearchElement().getVisibleBounds();
                        // Swipe only inside the middle 70% of the list, away from its edges
                        Rectangle swipeRect = new Rectangle(
                                boundingBoundRect.x,
                                (int) (boundingBoundRect.y + boundingBoundRect.height * 0.15),
                                boundingBoundRect.width,
                                (int) (boundingBoundRect.height * 0.7)
                        );

                        UiNode listNode = getSt().getElementLocation().getNode();
                        // The option xpath is appended to the list xpath, so the option is
                        // searched only under the list node.
                        String listXpathQuery = valueToXPath(listLocator, null).substring("xpath=".length())
                                + valueToXPath(optionLocator, null).substring("xpath=".length());
                        UiNode[] targets = ElementFinder.getInstance().evaluateXPath(listXpathQuery, listNode, false, true);
                        // index is zero based; fewer matches than index+1 is an identification
                        // failure.
                        if (targets.length <= index) {
                            throw new InternalException(null, "Unable to identify element: " + listXpathQuery, InternalException.ELEMENT_IDENTIFICATION);
                        }
                        UiNode target = targets[index];
                        // The first bound is the swipe area's center, not its top. So no swipe is
                        // needed only when the target lies between that center and one area height
                        // below it.
                        if (target.getVisibleBounds().getCenterY() > swipeRect.getCenterY()
                                && target.getVisibleBounds().getCenterY() < swipeRect.getCenterY() + swipeRect.height) {
                            log.info("No need to swipe");
                        } else {
                            DumpOptions dumpOptions = DumpOptions.builder().withAttributes(true).withBounds(true).compressed(false).build();
                            // Check if the element position is unknown
                            if (target.getVisibleBounds().x == 0 && target.getVisibleBounds().y == 0) {
                                int tries = 0;
                                String xpath = valueToXPath(listLocator, null).substring("xpath=".length());
                                UiNode firstChild = ElementFinder.getInstance().evaluateXPath(xpath + "/*", listNode, false, false)[0];
                                // Compares by x when the first child has a nonzero x, as in
                                // horizontally laid out lists, and by y otherwise.
                                boolean compareByX = firstChild.getVisibleBounds().x != 0;
                                // Scroll up until the first child of the list is the first one on screen
                                while (tries < 10 &&
                                        !firstChild.matches(ElementFinder.getInstance().evaluateXPath(xpath + "/*[@onScreen='true' and @" + (compareByX ? "x" : "y") + " > 0]", listNode, false, false)[0], true)) {
                                    // Four swipes with distance 0 and duration 0 per try, for at
                                    // most 10 tries, each followed by a 1 s wait and a fresh dump.
                                    swipeOperation(swipeRect, "Up", 0, 0);
                                    swipeOperation(swipeRect, "Up", 0, 0);
                                    swipeOperation(swipeRect, "Up", 0, 0);
                                    swipeOperation(swipeRect, "Up", 0, 0);
                                    Thread.sleep(1000);
                                    listNode = ui.dumpHierarchy(dumpOptions);
                                    tries++;
                                    checkStop();
                                }

                                // The "@y > 0" condition keeps only matches that have a real on
                                // screen position.
                                String elementXpathWithoutPrefix = valueToXPath(optionLocator, "and @y > 0").substring("xpath=".length());
                                xpath = valueToXPath(listLocator, null).substring("xpath=".length()) + elementXpathWithoutPrefix;
                                // At most 10 downward swipes, stopping at the first match.
                                for (int i = 0; i < 10; ++i) {
                                    swipeOperation(swipeRect, "Down", 0, 1000);
                                    listNode = ui.dumpHierarchy(dumpOptions);
                                    checkStop();
                                    targets = ElementFinder.getInstance().evaluateXPath(xpath, listNode, false, true);
                                    if (targets.length > 0) {
                                        if (!targets[0].getVisibleBounds().intersects(swipeRect)) {
                                            // Swipe once more when the match is still outside the swipe area
                                            swipeOperation(swipeRect, "Down", 0, 1000);
                                        }
                                        break;
                                    }
                                }
                            } else { // The element position is known
                                // Positive deltaY means the target is below the swipe area's
                                // center.
                                int deltaY = (int) (target.getVisibleBounds().getCenterY() - swipeRect.getCenterY());
                                // We use the delta to determine whether we need to swipe up or down
                                boolean swipeUp = deltaY < 0;
                                deltaY = Math.abs(deltaY);
                                // Full swipe area heights, e.g. deltaY 950 with height 400 gives 2
                                // steps and a remainder of 150.
                                int swipeSteps = deltaY / swipeRect.height;
                                for (int i = 0; i < swipeSteps; ++i) {
                                    swipeOperation(swipeRect, swipeUp ? "Up" : "Down", 0, 1000);
                                }
                                int remaining = deltaY - swipeSteps * swipeRect.height;
                                if (remaining > 0) {
                                    // Passing height minus remainder as distance shortens the last
                                    // swipe to about the remainder (250 for the example above).
                                    swipeOperation(swipeRect, swipeUp ? "Up" : "Down", swipeRect.height - remaining, 1000);
                                }
                            }
                        }

                        if (click) {
                            getSt().setElementLocation(waitForElementInt("NATIVE", listXpathQuery, index, opsTimeout, getWindow(),
                                    LocatorType.NATIVE, 0, null,
                                    textColor, null, CodeLoc.CL0046));
                            if (getSt().getElementLocation() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(optionLocator, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
                                getSt().setStatus(true);
                            }
                        }
                    } else {
                        // Non iOS devices scroll to the text through the list element itself.
                        OperationResult r = ui.performOperation(getSt().getSearchElement(), OperationType.SWIPE_TEXT, optionLocator);
                        getSt().setStatus(!r.isError());
                        if (click) {
                            optionLocator = valueToXPath(optionLocator, null).substring("xpath=".length());
                            getSt().setElementLocation(waitForElementInt("NATIVE", optionLocator, 0, opsTimeout, getWindow(),
                                    LocatorType.NATIVE, 0, null,
                                    textColor, null, CodeLoc.CL0047));
                            if (getSt().getElementLocation() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(optionLocator, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
                                getSt().setStatus(true);
                            }

                        }
                    }

                    return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
                }
            }

            if (ui.getDeviceType() == DeviceType.BB) {
                if (getSt().getElementLocation() != null) {
                    // Only reached when no list search ran, so the location here is whatever an
                    // earlier command left in the status; it must be a BBUIElement.
                    BBUIElement elt = (BBUIElement) getSt().getElementLocation().getElement();
                    elt.select(optionLocator);
                    getSt().setStatus(true);
                } else {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("ChoiceField wasn't identified");
                }
            } else {
                int attempt = 0;
                // Up to 3 attempts with 1 s between them; the loop stops at the first success.
                while (attempt < 3) {
                    boolean found = ui.selectListItem(listLocator, optionLocator, index);
                    getSt().setFound(found);
                    if (!getSt().isFound()) {
                        ThreadUtils.sleep(1000);
                        attempt++;
                        continue;
                    }

                    if (!click) {
                        try {
                            // Timeout 0 means only a single lookup, used to record the position; a
                            // failure is only logged.
                            getSt().setElementLocation(waitForElementInt("NATIVE", optionLocator, index, 0, getWindow(), // no timeout
                                    LocatorType.NATIVE, 0, null,
                                    textColor, null, CodeLoc.CL0048));
                        } catch (Exception e) {
                            log.debug("pos is null maybe because elementLocator is: " + optionLocator);

                        }
                    }
                    break;
                }

                // On iOS, a miss may be an item shown in the notification center over the
                // springboard.
                if (!getSt().isFound() && ui instanceof IosDevice) {
                    IosDevice iosDevice = (IosDevice) ui;
                    String foregroundApp = null;
                    if (iosDevice.isLocked2()) {
                        foregroundApp = ((IosInjector) iosDevice.getImageAgent()).getUiAutomation().getForegroundApp();
                    }
                    if (foregroundApp != null && foregroundApp.equals("com.apple.springboard") &&
                            iosDevice.getPort4() >= 8 &&
                            iosDevice.sendCommand(CodeLoc.CL0131) != null) { // Check if we're on iOS8+

                        String textToFindInNotification = "";
                        if (optionLocator != null && optionLocator.startsWith("xpath=//*[@text='")) {
                            textToFindInNotification = optionLocator.substring(17, optionLocator.indexOf("']"));
                        }
                        if (!textToFindInNotification.isEmpty()) {
                            boolean isFound = iosDevice.findInNotification(textToFindInNotification, click);
                            getSt().setFound(isFound);
                        }
                    }
                }

                if (!getSt().isFound()) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("can't find element: " + optionLocator + " in the list");
                } else {
                    // Lets the list settle before clicking.
                    ThreadUtils.sleep(1000);
                    if (click) {
                        if (ui.getDeviceType() == DeviceType.WP8) {
                            // Windows Phone 8 selects the item directly; if that fails it falls
                            // through to a coordinate click.
                            getSt().setStatus(((WpUiHandler) ui).selectListItem(listLocator, optionLocator, index));
                            if (getSt().isStatus()) {
                                return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
                            }
                        }

                        // An "nclick:" prefix requests the element's own click
                        boolean publicInvokeIfFoxImageOverrideNClick = false;
                        if (optionLocator != null && optionLocator.toLowerCase().startsWith("nclick:")) {
                            publicInvokeIfFoxImageOverrideNClick = true;
                            // 7 is the length of "nclick:"; the stripped locator is searched and
                            // the element's own click is forced.
                            optionLocator = optionLocator.substring(7);
                        }

                        getSt().setElementLocation(waitForElementInt("NATIVE", optionLocator, index,
                                opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor,
                                                                     null, CodeLoc.CL0049));
                        if (getSt().getElementLocation() == null) {
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(optionLocator, "NATIVE");
                        } else {
                            internalClick(publicInvokeIfFoxImageOverrideNClick, false, 0, 0, false, 1, defaultClickDownTime);
                            getSt().setStatus(true);
                        }
                    } else {
                        getSt().setStatus(true);
                    }
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to list select '" + optionLocator + "' in list " + listLocator, 5);
        }

        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    /**
     * Needs a non null element location in the status. The coordinate path clamps the visible
     * bounds inside the screen, and it does so by changing the stored bounds in place.
     */
    private void internalClick(boolean isFoxImage, boolean doubleClick, int xOffset, int yOffset, boolean isUseHold, int numOfClicks, int clickDownTime) {
        DeviceControl ui = getUiHandler();
        // Use the element's own click when it is supported or requested
        if ((ui.supportsElementClick() || isFoxImage) && !doubleClick && getSt().getElementLocation().getElement() != null) {
            getSt().getElementLocation().getElement().click();
        } else {
            // Otherwise click on the element's coordinates, kept inside the screen
            if (getSt().getElementLocation().getVisibleBounds().x < 0) {
                log.debug("Change x=0");
                getSt().getElementLocation().getVisibleBounds().x = 0;
            }
            // Clamping to the right and bottom happens only when the screen size is known.
            if (deviceScreenDimension != null && getSt().getElementLocation().getVisibleBounds().x >= deviceScreenDimension.width) {
                getSt().getElementLocation().getVisibleBounds().x = deviceScreenDimension.width - 1;
                log.debug("Change x=" + getSt().getElementLocation().getVisibleBounds().x);
            }
            if (getSt().getElementLocation().getVisibleBounds().y < 0) {
                log.debug("Change y=0");
                getSt().getElementLocation().getVisibleBounds().y = 0;
            }
            if (deviceScreenDimension != null && getSt().getElementLocation().getVisibleBounds().y >= deviceScreenDimension.height) {
                getSt().getElementLocation().getVisibleBounds().y = deviceScreenDimension.height - 1;
                log.debug("Change y=" + getSt().getElementLocation().getVisibleBounds().y);
            }

            getSt().showSight(getSt().getElementLocation().getVisibleBounds().x + xOffset, getSt().getElementLocation().getVisibleBounds().y + yOffset, ui);
            ui.click(getAppTitle(), currentWindowId, getSt().getElementLocation().getVisibleBounds().x + xOffset, getSt().getElementLocation().getVisibleBounds().y + yOffset,
                               numOfClicks, isUseHold, clickDownTime);
        }
    }

    /**
     * Waits if window is deactivated and then {@code winActivate} is being called.
     *
     * @param st the status of the current execution
     * @return {@code true} if window is activated, {@code false} if timeout was passed and still deactivated.
     */
    private boolean winActiveWait(CommandStatus st) {
        checkStop();
        long now = System.currentTimeMillis();
        // Retries with no sleep between attempts until opsTimeout has passed.
        while (!winActivate(st)) {
            if (System.currentTimeMillis() - now > opsTimeout) {
                return false;
            }
        }
        return true;
    }
}
