/*
 * Registers iOS simulators with the DeviceManager and removes them again, as a singleton enum.
 * addIfSimulator works only on OSX: under a static lock it returns early for known serials,
 * resolves the simulator through the manager's simulator control, refuses the add when any
 * simulator is booted, then creates an IosSimulatorDevice, adds it and prepares it, removing it
 * again if preparation fails. getSimulatorDevice looks up an already registered simulator by UDID.
 * shutdownAndRemoveSimulator closes its connections, makes up to two attempts on the simulator
 * control call, and then removes it from the manager.
 */
package com.torlelin.device.simulator;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.DeviceControl;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.utils.OperatingSystemUtil;
import com.google.common.base.Strings;

import java.util.Optional;

import org.apache.log4j.Logger;

public enum SimulatorManager {
    INSTANCE;
    private static final Logger _log = Logger.getLogger(SimulatorManager.class);
    /**
     * lock held while adding a simulator
     */
    private static final Object iosSimulatorAddRemoveLock = new Object();

    /**
     * Returns false off OSX, when no simulator control is available or when the serial is not a
     * simulator; returns true after a successful add; for a serial already known it returns
     * whether that device is an iOS simulator.
     */
    public boolean addIfSimulator(String aDeviceSerialNumber, String aDeviceAlias) {
        if (OperatingSystemUtil.isNotOsx()) {
            _log.trace("add device if simulator - not OSX - simulator isn't supported");
            return false;
        }
        synchronized (iosSimulatorAddRemoveLock) {
            Device device = DeviceManager.getInstance().findDevice(aDeviceSerialNumber);
            if (null != device) {
                _log.trace("add device if simulator - already exists in device manager");
                return DeviceManager.isIosSimulator(device);
            }
            IosSimulatorControl simulatorControl;
            Simulator simulatorInfo;
            // Failures while looking up the control or the simulator are wrapped as UNKNOWN; null
            // results just return false.
            try {
                simulatorControl = DeviceManager.getInstance().getSimulatorControl();
                if (null == simulatorControl) {
                    _log.trace("add device if simulator - failed to retreive simulator control");
                    return false;
                }
                simulatorInfo = simulatorControl.getSimulatorBySerial(aDeviceSerialNumber);
                if (null == simulatorInfo) {
                    _log.trace("add device if simulator - failed to find simulator info");
                    return false;
                }
            } catch (Exception e) {
                String error = "Failed to check whether added device is a simulato";
                _log.warn(error);
                throw new InternalException(e, error, InternalException.UNKNOWN);
            }
            IosSimulatorDevice simDevice;
            try {
                // The check runs only when Xcode is reported as installed. Any simulator whose
                // status equals "booted" ignoring case (e.g. "Booted") blocks the add, and the
                // outer catch rewraps that exception as "Failed to add simulator".
                if (simulatorControl.isXcodeInstalled()) {
                    boolean isBooted = simulatorControl.getSimulators().stream().anyMatch(s -> "booted".equalsIgnoreCase(s.status));
                    if (isBooted) {
                        throw new InternalException(null, "Only a single booted simulator is supported simultaneously", InternalException.OPERATION_FAILURE);
                    }
                }
                _log.debug("add device - got iOS simulator serial number and found the simulator info");
                simDevice = new IosSimulatorDevice(simulatorInfo);
                // A null or empty alias falls back to the simulator's own name.
                String name = Strings.isNullOrEmpty(aDeviceAlias) ? simulatorInfo.name : aDeviceAlias;
                simDevice.getDeviceInfo().setName(name);
            } catch (Exception e) {
                _log.trace("add simulator - failed to add simulator", e);
                throw new InternalException(e, "Failed to add simulator", InternalException.UNKNOWN);
            }

            _log.debug("add device - preparing simulator for UI automation");
            // The device is added before resetState, so a failed preparation must close its
            // connections and remove it again; otherwise the device would stay registered without
            // being usable.
            DeviceManager.getInstance().addDevice(simDevice);
            try {
                // in order to implement UI automation on Simulator we will need to prepare it
                simDevice.resetState();
                return true;
            } catch (Exception e) {
                _log.error("Failed during init injector for iOS simualtor", e);
                simDevice.closeConnections();
                DeviceManager.getInstance().removeDevice(simDevice);
                throw new InternalException(e, "Failed to prepare simulator for automation", InternalException.UNKNOWN);
            }
        }
    }

    public Optional<IosSimulatorDevice> getSimulatorDevice(String aDeviceUdid) {
        // Example: a null UDID, an unknown UDID, a device that is not an emulator, or a
        // non-IOS_APP emulator all give Optional.empty(); only an iOS emulator is cast and
        // returned.
        return Optional.ofNullable(aDeviceUdid)
                .map(DeviceManager.getInstance()::findDeviceByUdid)
                .filter(DeviceControl::isEmulator)
                .filter(d -> DeviceType.IOS_APP.equals(d.getDeviceType()))
                .map(d -> (IosSimulatorDevice) d);
    }

    /**
     * Connections are closed before the control call. If both attempts throw, it returns true
     * without removing the device from the manager; otherwise it removes the device and returns
     * true, so the result is true on every path.
     */
    public boolean shutdownAndRemoveSimulator(IosSimulatorDevice aSimulator) {
        _log.debug("iOS simulator - to remove from device list, first close connection with the simulator");
        aSimulator.closeConnections();
        try {
            _log.debug("iOS simulator - after closing connection with the simulator, shutdown the simulator");
            DeviceManager.getInstance().getSimulatorControl().isSupported(aSimulator.getSimulator());
        } catch (Exception e) {
            _log.error("Failed to shutdown simulator - will try again", e);
            try {
                _log.debug("iOS simulator - after closing connection with the simulator, shutdown the simulator");
                DeviceManager.getInstance().getSimulatorControl().isSupported(aSimulator.getSimulator());
            } catch (Exception e2) {
                _log.error("Failed to shutdown simulator for the second time", e2);
                return true;
            }
        }
        _log.debug("iOS simulator - after shutdown, removing the simulator from the Device Manager");
        DeviceManager.getInstance().removeDevice(aSimulator);
        return true;
    }
}
