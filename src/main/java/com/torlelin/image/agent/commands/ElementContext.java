/*
 * Carries what a command needs about one UI element: the control it acts through, its zone and
 * name, a locator, the value to apply, an index and the id of the command it belongs to. Every
 * field has a plain getter and setter, so the object is mutable and is shared by reference with
 * the commands built from it.
 */
package com.torlelin.image.agent.commands;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.LocatorType;

public class ElementContext {
    private int commandId;
    private int index;
    private String value;
    private String elementName;
    private String zone;
    private LocatorType element;
    private DeviceControl uiHandler;

    public ElementContext(DeviceControl uiHandler, String zone, String elementName, LocatorType element,
                          String value, int index, int commandId) {
        this.index = index;
        this.value = value;
        this.elementName = elementName;
        this.zone = zone;
        this.element = element;
        this.uiHandler = uiHandler;
        this.commandId = commandId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocatorType getElement() {
        return element;
    }

    public void setElement(LocatorType element) {
        this.element = element;
    }

    public DeviceControl getUiHandler() {
        return uiHandler;
    }

    public void setUiHandler(DeviceControl uiHandler) {
        this.uiHandler = uiHandler;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Casts the stored control to Device, so it throws ClassCastException when the handler is some
     * other DeviceControl implementation.
     */
    public Device getDevice() {
        return (Device) getUiHandler();
    }

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }
}
