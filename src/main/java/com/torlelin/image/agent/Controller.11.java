package com.torlelin.image.agent;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ElementContext;
import com.torlelin.image.agent.commands.picker.PickerCommandFactory;
import com.torlelin.image.agent.commands.picker.PickerWheelCommand;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.ThreadUtils;
import java.awt.Rectangle;
import java.util.Map;

public class Controller implements ControllerInterface, ControllerListener {

	/**
	 * Computed once when the class loads: 2 if posting images in the report is enabled, otherwise
	 * 0, so "CHANGE_SCREEN_OPERATION | 4 | 1" is either 7 or 5. Changing that setting later has no
	 * effect until the class is reloaded.
	 */
	private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled()?1:0) << 1;
	private ImageSearchService zoneController;
    private Integer opsTimeout = 10000;
    private String textColor = null;

    public Map<String, ?> elementGetTableRowsCount(String zone, String elementName, int index, boolean allVisible) {
		try {
			setCommandLogLine(getSt(), "Get table rows count for '" + elementName + "'");
			if (winActiveWait(getSt())) {
				LocatorType l = checkZoneAndElement(zone, elementName);
				String z = checkEmptyZoneName(zone);

				String name = elementName;
				getSt().setElementLocation(waitForElementInt(z, name, index, opsTimeout, getWindow(), l, 0, null, textColor, null, CodeLoc.CL0038));

				if (getSt().getElementLocation() != null) {
					int count = 0;
					DeviceControl uiHandler = getUiHandler();

					// A located UI node takes precedence over the handler's name-and-index lookup.
					if (getSt().getSearchElement() != null) {
						OperationResult res = uiHandler.executeOperation(getSt().getSearchElement(),
								OperationType.TABLE_GET_ROWS, Boolean.toString(allVisible));

						if (res.isError()) {
							getSt().setStatus(false);
							getSt().setErrorMessage(res.getResult());
							return buildResponse(5);
						}

						// A non-numeric result throws NumberFormatException, which the catch turns
						// into an exception response.
						count = Integer.parseInt(res.getResult());

					} else {
						count = uiHandler.getTableRowsCount(elementName, index, allVisible);
					}

					getSt().setStatus(true);
					getSt().setText("Count: " + count);
					Map<String, Object> response = buildResponse(5);
					response.put("count", count);
					return response;
				}
				getSt().setErrorMessage("Table wasn't found: " + elementName + '[' + index + ']');
				getSt().setStatus(false);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get table rows count from '" + elementName + "' [" + index + "]", 5);
		}
		return buildResponse(5);
	}

    public Map<String, ?> elementScrollToTableRow(String zone, String elementName, int index, int row) {
		try {
			setCommandLogLine(getSt(), "Scroll table '" + elementName + "[" + index + "]' to row " + row);
			if (winActiveWait(getSt())) {
				LocatorType l = checkZoneAndElement(zone, elementName);
				String z = checkEmptyZoneName(zone);
				String name = elementName;
				getSt().setElementLocation(waitForElementInt(z, name, index, opsTimeout, getWindow(), l, 0, null, textColor, null, CodeLoc.CL0039));

				if (getSt().getElementLocation() != null) {
					OperationResult res = null;
					DeviceControl uiHandler = getUiHandler();

					// As with the row count, the UI node is used when present; otherwise the
					// handler scrolls using the located element. Either path must return a
					// non-null result.
					if (getSt().getSearchElement() != null) {
						res = uiHandler.executeOperation(getSt().getSearchElement(),
								OperationType.TABLE_SCROLL_TO_ROW, Integer.toString(row));

					} else {
						res =  uiHandler.scrollToTableRow(elementName, index, row,
								getSt().getElementLocation().getElement());

					}

					if (res.isError()) {
						getSt().setStatus(false);
						getSt().setErrorMessage(res.getResult());
						return buildResponse(CHANGE_SCREEN_OPERATION | 4 | 1);
					}

					getSt().setStatus(true);
					return buildResponse(CHANGE_SCREEN_OPERATION | 4 | 1);
				}
				getSt().setErrorMessage("Table wasn't found: " + elementName + '[' + index + ']');
				getSt().setStatus(false);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get table rows count from '" + elementName + "' [" + index + "]", 5);
		}
		return buildResponse(CHANGE_SCREEN_OPERATION | 4 | 1);
	}

    /**
     * Convenience overload that always targets the "NATIVE" zone.
     */
    public Map<String, ?> elementScrollToTableRow(String elementName, int index, int row) {
        return elementScrollToTableRow("NATIVE", elementName, index, row);
    }

    @Override
    public Map<String, ?> runNativeAPICall(String zone, String elementName, int i, String script) {
		try {
            String newElementName = modifyElementNameIfNeeded(elementName);

			setCommandLogLine(getSt(),
                    "Run native API call, element '" + newElementName + '\'' + ((zone != null) ? " in zone " + zone : "")
							+ ", index: " + i
							+ " script: " + script.split("[\\r\\n]+")[0]
			);
			if (winActiveWait(getSt())) {
				DeviceControl uiHandler = getUiHandler();
				UiNode pageSourceNode = uiHandler.getPageSourceNode(CodeLoc.CL0130, new String[0]);
				// This rejects the call when the handler asks for the check and the page source is
				// a non-web tree with children. A null page source skips the check.
				if(uiHandler.isInstrumentationCheckNeeded() && pageSourceNode != null && (!pageSourceNode.isWeb() && pageSourceNode.hasChildren())) {
					throw new InternalException(null, "The RunNativeAPICall command is supported only on instrumented applications.", InternalException.USER_INPUT_ERROR);
				}

				// retry the script up to 5 times while the device reports an error
				for (int j = 0; j < 5; j++) {
                    getSt().setElementLocation(waitForElementInt(zone, newElementName, i, opsTimeout, getWindow(),
                            LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0040));

					if (getSt().hasSearchElement()) {
						OperationResult result = uiHandler.executeOperation(getSt().getSearchElement(),
								OperationType.GET_PROPERTY, "jsExe:" + script);
						// The status is set true and the text is filled before the error check, so
						// a failed attempt still leaves the device's error output as the text.
						getSt().setStatus(true);
						getSt().setText(result.getResult());
						if (result.isError()) {
							getSt().setStatus(false);
							ThreadUtils.sleep(500L);
							continue;
						}

						break;
					}
					getSt().setElementLocation(zoneController.findZone(zone, getWindow()));
					getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(newElementName);
					throw new ElementNotFoundException(getSt().getErrorMessage());
				}
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to perform native API call", 5);
		}

		return buildResponse(5);
	}

    @Override
    public Map<String, ?> setPickerValues(String zone, String elementName, int index, int columnIndex, String value) {

        final int disallowRefreshDevices = CHANGE_SCREEN_OPERATION | 4 | 1;
        try {
            if (!winActiveWait(getSt())) {
                getSt().setText("");
                return buildResponse(disallowRefreshDevices);
            }

            ElementContext elementContext = generateCommandProperties(zone, elementName, index, disallowRefreshDevices);
            return this.setPickerValues(elementContext, columnIndex, value);

        } catch (Throwable t) {
            return buildExceptionResponse(t, t.getMessage(), 5);
        }
    }

    private Map<String, ?> setPickerValues(ElementContext elementContext, int columnIndex, String value) {
        // Web pickers go to hybridSelect without the native element wait below.
        if (elementContext.getElement() == LocatorType.WEB) {
            return hybridSelect(elementContext, value);
        }

        // The picker command reads the element location from the shared state, so it must be set
        // before the factory is created.
        getSt().setElementLocation(waitForElementInt("NATIVE", elementContext.getValue(), elementContext.getIndex(), opsTimeout, getWindow(),
                LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0041));
        PickerCommandFactory pickerCommandFactory = new PickerCommandFactory(getSt(), elementContext, value, columnIndex);
        BaseCommand command = pickerCommandFactory.create();
        return executeCommand(command);
    }

	@Override
	public Map<String, ?> elementSetProperty(String zone, String elementName, int index, String field, String value) {

	    final int disallowRefreshDevices = CHANGE_SCREEN_OPERATION | 4 | 1;

        try {
            // This runs before the property is validated, so a bad locator type or a complex
            // element without native values throws here, and the exception response is returned.
            ElementContext elementContext = generateCommandProperties(zone, elementName, index, disallowRefreshDevices);
            setCommandLogLine(zone, elementName, index, field, value);

            DeviceControl uiHandler = elementContext.getUiHandler();

            // An invalid field or value returns the normal flag response without touching the
            // device.
            if (!validateProperty(field, value)) {
                return buildResponse(disallowRefreshDevices);
            }

			// The "uiautomation" field is applied straight through the handler, before the
			// window-active wait and without any element lookup.
			if (field.equals("uiautomation")) {
				String response = uiHandler.setPropertyValue(field, value);
				getSt().setText(response);
				getSt().setStatus(true);
				return buildResponse(disallowRefreshDevices);
			}

            if (!winActiveWait(getSt())) {
                getSt().setText("");
				return buildResponse(disallowRefreshDevices);
            }

            if (elementContext.getElement() == LocatorType.WEB) {
				executeWebCommand(elementContext, field, value);
				return buildResponse(disallowRefreshDevices);
            }


            // retry setting the property up to 5 times while the device reports an error
            for (int j = 0; j < 5; j++) {
                getSt().setElementLocation(waitForElementInt("NATIVE", elementContext.getValue(),
                        elementContext.getIndex(), opsTimeout, getWindow(), LocatorType.NATIVE, 0,
                        null, textColor, null, CodeLoc.CL0042));

                if (getSt().getElementLocation() != null) {
                    if (getSt().getSearchElement() != null) {
                        getSt().setStatus(true);

                        UiNode searchElement = getSt().getSearchElement();

                        // For "text" on a non-picker element this delegates to elementSendText and
                        // returns its response directly. On iOS an element that has a search
                        // attribute is excluded and instead goes through SET_PROPERTY.
                        if (field.equalsIgnoreCase("text")
                                && !PickerWheelCommand.isPickerElement(searchElement)
                                && !(DevicePlatform.isIosDevice(uiHandler) && getSt().hasSearchElementAttribute())) {
                            return elementSendText(zone, elementName, index, value);
                        }

                        OperationResult result = uiHandler.executeOperation(searchElement, OperationType.SET_PROPERTY, new String[]{field, value});
                        if (result.isError()) {
                            getSt().setStatus(false);
                            ThreadUtils.sleep(500);
                            continue;
                        }

                        break;
                    }

                    // The element was located but has no UI node, so the property is set through
                    // the handler against the whole screen location.
                    getSt().setElementLocation(uiHandler.getScreenLocation(true));
                    getSt().setText(uiHandler.setPropertyValue(field, value));
                    getSt().setStatus(true);
                }

                if (getSt().getElementLocation() == null) {
                    getSt().setElementLocation(zoneController.findZone(zone, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
                }
                break;
            }
            // The text is cleared on every normal exit from the loop, including after a successful
            // SET_PROPERTY or handler call.
            getSt().setText("");

		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to set property for '" + elementName + "'");
		}

		return buildResponse(disallowRefreshDevices);
	}

    /**
     * Uses response flags 5, without the change-screen bit.
     */
    private ElementContext generateCommandProperties(String zone, String elementName, int index) {
        return generateCommandProperties(zone, elementName, index, 5);
    }

    private ElementContext generateCommandProperties(String zone, String elementName, int index, int responseFlags) {
        elementName = modifyElementNameIfNeeded(elementName);

        DeviceControl uiHandler = getUiHandler();
        LocatorType locatorType = checkZoneAndElement(zone, elementName);

        zone = checkEmptyZoneName(zone);
        String locator = getLocator(zone, elementName, uiHandler, locatorType);
        return new ElementContext(uiHandler, zone, elementName, locatorType, locator, index, responseFlags);
    }

    /**
     * Native and web locators are the element name itself. A complex element becomes
     * "propertyName=propertyValue" for the current device type. Any other locator type is
     * rejected.
     */
    private String getLocator(String zone, String elementName, DeviceControl uiHandler, LocatorType locatorType) {
        switch (locatorType) {
            case NATIVE:
            case WEB:
                return elementName;
            case COMPLEX:
                return getComplexNativeLocator(zone, elementName, uiHandler);
        }
        throw new InternalException(null, "The ElementSetProperty command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
    }

    private void setCommandLogLine(String zone, String elementName, int index, String field, String value) {
		setCommandLogLine(getSt(), "Set " + field + "=" + value + " from element "
				+ zone + ':' + elementName + '[' + index + ']');
	}

    /**
     * Only an empty string is mapped to null; null and non-empty names pass through unchanged.
     */
    private String checkEmptyZoneName(String zone) {
        if (zone != null && zone.isEmpty()) {
            return null;
        }
        return zone;
    }

    private String getComplexNativeLocator(String zone, String element, DeviceControl uiHandler) {
		ImageElement values = zoneController.getImageElement(zone, element);
        DeviceType deviceType = uiHandler.getDeviceType();
        if (!values.hasNativeValues(deviceType)) {
            throw new InternalException(null, "No native values for element: " + element, InternalException.USER_INPUT_ERROR);
        }
        return values.getNativePropertyName(deviceType) + "=" + values.getNativePropertyValue(deviceType);
	}

	private void executeWebCommand(ElementContext elementContext, String field, String value) {
        getSt().setElementLocation(waitForElementInt("WEB", elementContext.getElementName(), elementContext.getIndex(),
                opsTimeout, getWindow(), LocatorType.WEB, 0, null, textColor, null, CodeLoc.CL0043));

        // A located web node is handled first. An error from it sets the status to false without
        // throwing, and leaves the found flag untouched.
        if (getSt().hasSearchElement()) {
            OperationResult opResult = ((WebElementNode)getSt().getSearchElement())
                    .performOperation(elementContext.getDevice(), OperationType.SET_PROPERTY, field, value);
            if (opResult.isError()) {
                getSt().setStatus(false);
                return;
            }
            getSt().setFound(true);
            getSt().setStatus(true);
            return;

        }

        // The fallback assumes the located element is a HybridWebElement. If neither a node nor an
        // element was found, an element-identification error is thrown.
        if (getSt().hasElement()) {
            HybridWebElement webElement = (HybridWebElement) getSt().getElementLocation().getElement();
            webElement.setProperty(elementContext.getElementName(), field, value);
            getSt().setFound(true);
            getSt().setStatus(true);
            return;
        }

        throw new InternalException(null, "Element " + elementContext.getElementName() + "was not found", InternalException.ELEMENT_IDENTIFICATION);
	}

	public Map<String, ?> elementSwipe(String zone, String elementName, int index, String direction, int wait,
			int dist) {
		try {
			elementName = modifyElementNameIfNeeded(elementName);
			setCommandLogLine(getSt(),
					"Element swipe " + zone + ":" + elementName + '[' + index + ']' + " direction " + direction);
			LocatorType l = checkZoneAndElement(zone, elementName);
			if (winActiveWait(getSt())) {
				zone = checkEmptyZoneName(zone);
				String name = elementName;
				getSt().setElementLocation(waitForElementInt(zone, name, index, opsTimeout, getWindow(), l, 0, null, textColor, null, CodeLoc.CL0044));
				getSt().setStatus(true);
				// On a miss the location falls back to the zone, so the response still carries a
				// location alongside the error.
				if (getSt().getElementLocation() == null) {
					getSt().setElementLocation(zoneController.findZone(zone, getWindow()));
					getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
				} else {
					// The swipe area is the located element's bounds: top-left corner plus width
					// and height.
					swipeOperation(new Rectangle(getSt().getElementLocation().getTopLeft().x, getSt().getElementLocation().getTopLeft().y,
							getSt().getElementLocation().getWidth(), getSt().getElementLocation().getHeight()),
							direction, wait, dist);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to swipe element '" + elementName + "'", 5);
		}
		return buildResponse(CHANGE_SCREEN_OPERATION | 4 | 1);
	}

    public Map<String, ?> elementListVisible(String zone, String listViewElement, int listViewIndex) {
        return elementListSelect(zone, listViewElement, listViewIndex, false);
    }

    public Map<String, ?> elementListPick(String zone, String listViewElement, String matchingElement,
                                          String containingElement, int listViewIndex, boolean scrollDown) {
		try {
			containingElement = modifyElementNameIfNeeded(containingElement);
			setCommandLogLine(getSt(), "Select element in a list " + containingElement + ((matchingElement != null) ? " in zone " + matchingElement : "") + " [" + listViewIndex + "] click: "
					+ scrollDown);
			LocatorType viewLocatorType = null;
			// When both the zone and the list view name are empty, the list view is treated as
			// native without a zone or element check.
			if ((zone != null && zone.length() != 0) || (listViewElement != null && listViewElement.length() != 0)) {
				viewLocatorType = checkZoneAndElement(zone, listViewElement);
			} else {
				viewLocatorType = LocatorType.NATIVE;
			}
			// matchingElement is used as the zone of the containing element here and in the
			// complex lookup below.
			LocatorType elementLocatorType = checkZoneAndElement(matchingElement, containingElement);
			if (winActiveWait(getSt())) {
				zone = checkEmptyZoneName(zone);
				// An empty matchingElement becomes null, like an empty zone.
				matchingElement = checkEmptyZoneName(matchingElement);
				DeviceType deviceType = getUiHandler().getDeviceType();
				if (viewLocatorType == LocatorType.COMPLEX) {
					ImageElement complexImageElement = null;
					// A complex list view with no name keeps its empty or null name and is passed
					// on unchanged.
					if (listViewElement != null && !listViewElement.isEmpty()) {
                        complexImageElement = zoneController.getImageElement(zone, listViewElement);
                        if (!complexImageElement.hasNativeValues(deviceType)) {
                            throw new InternalException(null, "No native values for element: " + listViewElement, InternalException.USER_INPUT_ERROR);
                        }
					}
					if (complexImageElement != null) {
						listViewElement = complexImageElement.getNativePropertyName(deviceType) + "=" + complexImageElement
								.getNativePropertyValue(deviceType);
					}
				}
				if (elementLocatorType == LocatorType.COMPLEX) {
                    ImageElement complexImageElement = zoneController.getImageElement(matchingElement, containingElement);
                    if (!complexImageElement.hasNativeValues(deviceType)) {
                        throw new InternalException(null, "No native values for element: " + containingElement, InternalException.USER_INPUT_ERROR);
                    }
                    containingElement = complexImageElement.getNativePropertyName(deviceType) + "=" + complexImageElement.getNativePropertyValue(deviceType);
				}
                // Only native or complex locators on both the list and the element reach the list
                // selection; a web locator on either side is rejected.
                if ((viewLocatorType == LocatorType.NATIVE || viewLocatorType == LocatorType.COMPLEX)
                        && (elementLocatorType == LocatorType.NATIVE || elementLocatorType == LocatorType.COMPLEX)) {
                    return elementListSelect(listViewElement, containingElement, listViewIndex, scrollDown);
                }
                throw new InternalException(null, "The ElementListPick command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to list select '" + containingElement + "' in list " + listViewElement, 5);
		}
		return buildResponse(CHANGE_SCREEN_OPERATION | 4 | 1);
    }

}
