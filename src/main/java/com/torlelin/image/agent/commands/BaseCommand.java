/*
 * Base for agent commands: subclasses fill arguments through addArgument, where the first argument
 * is the device serial that getDevice resolves through DeviceManager, and they report their
 * outcome on the shared CommandStatus.
 */
package com.torlelin.image.agent.commands;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.CommandStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommand {
    private int commandId;
    protected List<String> arguments;
    protected CommandStatus state;

    public BaseCommand(CommandStatus state, int commandId) {
        this.commandId = commandId;
        this.state = state;
        this.arguments = new ArrayList<>();
        // A command starts as not succeeded, so the status stays false unless execute later sets
        // it.
        if (this.state != null) this.state.setStatus(false);
    }

    public abstract void execute();

    /**
     * Returns the first argument only when a device with that serial exists; returns null when
     * none is found or the argument list is empty.
     */
    protected String getDeviceSerialNumber() {
        try {
            String sn = arguments.get(0);
            Device device = getDevice();
            return device == null ? null : sn;
        } catch (Exception e) {
            return null;
        }
    }

    protected String getDeviceName() {
        try {
            return getDevice().getDeviceInfo().getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Throws IndexOutOfBoundsException when no argument has been added yet.
     */
    public Device getDevice() {
        return DeviceManager.getInstance().findDevice(arguments.get(0));
    }

    public CommandStatus getSt() {
        return state;
    }

    public void addArgument(String arg) {
        arguments.add(arg);
    }

    public int getCommandId() {
        return commandId;
    }

    protected void setCommandId(int commandId) {
        this.commandId = commandId;
    }
}
