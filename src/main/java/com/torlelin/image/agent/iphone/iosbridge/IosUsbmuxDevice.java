/*
 * Represents one device seen through usbmux and owns the sockets bridged to its ports. setHost, if
 * called, decides how openBridge connects new bridges: directly to a local host and port, through
 * an agent socket factory to a remote mux, or by the bridge port's own number when no host is set.
 * Each bridge is cached per BridgePort under a fair read-write lock and also registered in
 * IosDeviceDiscovery's shared bridge collection, so opening and closing must keep both in step.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.ios.usbmux.MuxClient;
import com.torlelin.device.ios.usbmux.UsbDeviceInfo;
import com.torlelin.logging.Log4jConfig;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class IosUsbmuxDevice {

    /**
     * Package-visible so IosDeviceModel can log unknown product IDs through it.
     */
    static Logger _log = Logger.getLogger(IosUsbmuxDevice.class);

    private int deviceID;
    private int productId;
    private String serialNumber;
    private String deviceName = "";
    private long locationId;
    private String connectionType;

    private Boolean connected;
    private Boolean jailbroken;

    /**
     * One bridge per port, created lazily by openBridge and replaced once its socket is found
     * closed.
     */
    private Map<BridgePort, AbstractDeviceBridge> bridges;
    /**
     * Fair mode grants waiting threads the lock in arrival order; openBridge, closeBridge and
     * close take the write lock, getBridge the read lock.
     */
    private ReadWriteLock bridgeLock = new ReentrantReadWriteLock(true);

    /**
     * Stays null until setHost is called, which keeps openBridge on its no-host branch and makes
     * getHostAndPort return an empty string.
     */
    private String originalHostName;
    private int port;
    private boolean ssl;


    public IosUsbmuxDevice(int deviceID, int productId, String serialNumber, long locationId) {
        this(deviceID, productId, serialNumber, locationId, "", false);
    }

    public IosUsbmuxDevice(int deviceID, int productId, String serialNumber, long locationId, String connectionType) {
        this(deviceID, productId, serialNumber, locationId, connectionType, false);
    }

    public IosUsbmuxDevice(int deviceID, int productId, String serialNumber, long locationId, Boolean jailbroken) {
        this(deviceID, productId, serialNumber, locationId, "", jailbroken);
    }

    public IosUsbmuxDevice(UsbDeviceInfo info) {
        this(info.getDeviceId(), info.getProductId(), info.getSerialNumber(), info.getLocationId(),info.getConnectionType());
    }

    /**
     * The other constructors delegate here, supplying "" and false for whatever they omit; every
     * device starts disconnected with no bridges.
     */
    public IosUsbmuxDevice(int deviceID, int productId, String serialNumber, long locationId, String connectionType, Boolean jailbroken) {
        this.deviceID = deviceID;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.locationId = locationId;
        this.connectionType = connectionType;
        this.connected = false;
        this.jailbroken = jailbroken;
        this.bridges = new HashMap<>();
    }

    /**
     * Affects only bridges opened afterwards; a cached bridge whose socket is still open keeps its
     * old connection.
     */
    public void setHost(String host, int port, boolean ssl) {
        this.originalHostName = host;
        this.port = port;
        this.ssl = ssl;
    }

    /**
     * For example host "devhost" with port 5000 gives "devhost:5000"; without a host the port is
     * not shown.
     */
    public String getHostAndPort() {
        return originalHostName == null ? "" : originalHostName + ":" + port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public Socket getBridgeSocket(BridgePort bridgePort) {
        return openBridge(bridgePort, true);
    }

    /**
     * The bridge socket to the port; the mux's refusal of a port nothing listens on comes out as
     * PortNotFoundOnDeviceException.
     */
    public Socket openPort(BridgePort bridgePort) throws PortNotFoundOnDeviceException {
        return getBridgeSocket(bridgePort);
    }

    /**
     * Returns an open socket for the port, building a bridge only when none is cached or the
     * cached socket is closed, so repeated calls for one port share a connection.
     */
    public Socket openBridge(BridgePort bridgePort, boolean logging) {
        try {
            // Waits at most three seconds instead of blocking, turning contention into a
            // RuntimeException; an interrupt during the wait escapes as InterruptedException
            // through rethrow.
            boolean locked = bridgeLock.writeLock().tryLock(3, TimeUnit.SECONDS);
            if (!locked) {
                throw new RuntimeException("could not create bridge: can not acquire lock");
            }
            // The inner try begins only once the lock is held, so the finally never unlocks a lock
            // this thread does not own.
            try {
                AbstractDeviceBridge bridge = bridges.get(bridgePort);
                if (bridge == null || bridge.getSocket().isClosed()) {
                    if (bridge != null) {
                        bridge.close();
                        // The stale bridge also leaves the discovery collection, keeping it in
                        // step with the local map.
                        IosDeviceDiscovery.getInstance().getBridges().remove(bridge);
                    }
                    if (originalHostName != null) {
                        // The match ignores case, so "LocalHost" too connects straight to
                        // originalHostName:port with no socket factory.
                        if (originalHostName.equalsIgnoreCase("localhost") || originalHostName.equalsIgnoreCase("127.0.0.1")) {
                            if (logging) {
                                _log.debug(bridgePort.name() + "[" + originalHostName + ":" + port + "] bridge openning");
                            }
                            bridge = new DeviceIdBridge(serialNumber, bridgePort, originalHostName, port, null);
                        } else {
                            // Remote host: connect to the mux port through the agent socket factory
                            int muxPort = MuxClient.DEFAULT_PORT;
                            if (logging) {
                                _log.debug(bridgePort.name()+ "[" + originalHostName + ":" + port + "] bridge openning");
                            }
                            // The factory reaches the agent at host:port with the ssl flag, while
                            // the bridge itself targets the mux default port.
                            AgentTargetedSocketFactory socketFactory = new AgentTargetedSocketFactory(originalHostName, port, ssl);
                            bridge = new DeviceIdBridge(serialNumber, bridgePort, originalHostName, muxPort, socketFactory);
                        }
                    } else {
                        if (logging) {
                            _log.debug(bridgePort.name() + " bridge openning");
                        }
                        // No host set: the bridge targets the port number carried by the
                        // BridgePort itself.
                        bridge = new DeviceIdBridge(serialNumber, bridgePort, bridgePort.getPort());
                    }
                    // Registered in both places; closeBridge removes it from both.
                    bridges.put(bridgePort, bridge);
                    IosDeviceDiscovery.getInstance().getBridges().add(bridge);
                }
                return bridge.getSocket();
            } finally {
                bridgeLock.writeLock().unlock();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Lookup only, never opens a bridge; null when none was opened for the port or it was closed.
     */
    public AbstractDeviceBridge getBridge(BridgePort bridgePort) {
        bridgeLock.readLock().lock();
        try {
            return bridges.get(bridgePort);
        } finally {
            bridgeLock.readLock().unlock();
        }
    }

    /**
     * Acts only when the given type is exactly "usb", case-sensitive; any other value, null
     * included, leaves the bridge open; a port with no bridge is ignored.
     */
    public void closeBridge(BridgePort bridgePort, String connectionType) {
        if ("usb".equals(connectionType)) {
            Log4jConfig.getLogger(getClass()).debug("close bridge " + bridgePort.name() + " to " + serialNumber);
            bridgeLock.writeLock().lock();
            try {
                if (bridges.containsKey(bridgePort)) {
                    AbstractDeviceBridge bridge = bridges.get(bridgePort);
                    bridge.close();
                    bridges.remove(bridgePort);
                    IosDeviceDiscovery.getInstance().getBridges().remove(bridge);
                }
            } finally {
                bridgeLock.writeLock().unlock();
            }
        }
    }

    public int getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

    public int getProductId() {
        return productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * The copy keeps ID, product, serial and location but gets "" as connection type, false for
     * jailbroken, an empty name, no host settings and no bridges.
     */
    public IosUsbmuxDevice copy() {
        return new IosUsbmuxDevice(this.deviceID, this.productId, this.serialNumber, this.locationId);
    }

    @Override
    public String toString() {
        return this.serialNumber;
    }

    public String getInfo() {
        return "".concat("IOS USBMux device. \n")
                .concat("USBMux ID: " + this.deviceID + ", \n")
                .concat("Product ID: " + this.productId + ", \n")
                .concat("Serial Number: " + this.serialNumber + ", \n")
                .concat("Location ID: " + this.locationId + ", \n")
                .concat("Connection Type: " + this.connectionType + ", \n")
                .concat("Jailbroken: " + this.jailbroken.toString() + ". \n");
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Boolean getJailbroken() {
        return jailbroken;
    }

    public void setJailbroken(Boolean jailbroken) {
        this.jailbroken = jailbroken;
    }

    /**
     * Closes every bridge and empties the map while holding the write lock, so no bridge can be
     * opened midway.
     */
    public void close() {
        bridgeLock.writeLock().lock();
        try {
            for (AbstractDeviceBridge bridge : bridges.values()) {
                bridge.close();
            }
            bridges.clear();
        } finally {
            bridgeLock.writeLock().unlock();
        }
    }

    public boolean isLocalHost() {
        return "127.0.0.1".equalsIgnoreCase(originalHostName) || "localhost".equalsIgnoreCase(originalHostName);
    }

    /**
     * Delegates to copy, so the clone carries only the state copy keeps and Object.clone is never
     * called.
     */
    @Override
    public Object clone(){
        return this.copy();
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable leaves unchanged even when checked; the caller's
        // throw never runs but tells the compiler the method cannot return normally.
        throw (T) thrown;
    }
}
