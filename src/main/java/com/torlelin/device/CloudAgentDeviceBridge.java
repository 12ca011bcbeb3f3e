/*
 * Android device bridge backed by a remote cloud agent. A management service answers queries for
 * the device list and connection state. A socket to the agent's serving port streams serialized
 * DeviceConnectionMessage objects, and a background thread turns them into add and remove
 * notifications on DeviceBridgeManager. The constructor connects at once, and connect reads a
 * 4-byte header that is then sent with every listener registration and removal; setHostAddress,
 * setPortNumber and disconnectAgent therefore rely on connect having run. terminate sets the
 * shared flag that the reader loop checks before each message.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.DeviceConnectionMessage;
import com.torlelin.device.android.AndroidDevice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class CloudAgentDeviceBridge implements DeviceBridge {
    private static Logger _log = Logger.getLogger(CloudAgentDeviceBridge.class);

    private final AndroidDevicesService devicesService;
    private final String host;
    private final int port;
    private final boolean secured;
    /**
     * Shared between callers and the reader thread. Once it is true, both the header read loop and
     * the message loop stop, and any read error sets it, so the bridge never reads again after a
     * failure.
     */
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    /**
     * Filled by connect with the first 4 bytes read from the agent socket, then sent unchanged
     * with each listener add or remove call.
     */
    private byte[] headerBuffer = new byte[4];
    /**
     * Serials that currently have a listener registered on the agent, kept so that disconnectAgent
     * can remove each one.
     */
    private Set<String> listenedDeviceSerials = new HashSet<>();


    public CloudAgentDeviceBridge(String host, int port, boolean secured) {
        this.host = host;
        this.port = port;
        this.secured = secured;
        this.devicesService = AgentManagementClientFactory.createAndroidService(host, port, 60_000, secured);
        // The reader thread is already running when the constructor returns. A failed connect only
        // returns false, which is not checked here.
        this.connect();
    }

    @Override
    public void terminate() {
        // The flag is set before the listeners are removed, so the reader loop stops at its next
        // check instead of handling further messages.
        terminated.set(true);
        this.disconnectAgent(host, port);
    }

    @Override
    public void disconnectBridge() {

    }

    @Override
    public AndroidDevice[] getDevices() {
        // Each serial from the agent becomes a new AndroidRemoteDevice; an empty array gives an
        // empty result.
        String[] androidDevices = devicesService.getAllAndroidDevices();
        AndroidDevice[] result = new AndroidDevice[androidDevices.length];
        for (int i = 0; i < androidDevices.length; i++) {
            AndroidDevice androidRemoteDevice = new AndroidRemoteDevice(host, port, secured, androidDevices[i]);
            result[i] = androidRemoteDevice;
        }
        return result;
    }

    @Override
    public boolean hasInitialDeviceList() {
        // Always true, so waitForDeviceList returns at once for this bridge.
        return true;
    }

    @Override
    public boolean isConnected() {
        return devicesService.isAdbConnected();
    }

    @Override
    public String getHost() {
        return host;
    }

    /**
     * A failure on any serial stops the loop and is logged, and serials after it are not removed;
     * the set itself is left as it was.
     */
    public void disconnectAgent(String host, int port) {
        try {
            _log.info("Disconnect Android Device Manager from agent: " + host + ":" + port);
            for (String serial : listenedDeviceSerials) {
                devicesService.removeAndroidDeviceListChangeListener(headerBuffer, serial);
            }
        } catch (Exception ex) {
            _log.warn("Cannot disconnect Android Device Manager from agent: " + host + ":" + port, ex);
        }
    }

    public boolean connect() {
        boolean result;
        // The serving port comes from the management service, and the socket is opened to that
        // port on the same host through the agent-aware socket factory.
        final int androidConnectionServingPort = devicesService.getAndroidConnectionServingPort();
        AgentTargetedSocketFactory socketFactory = new AgentTargetedSocketFactory(host, port, secured);
        try {
            final Socket socket = socketFactory.createSocket(host, androidConnectionServingPort);
            BufferedInputStream tmpInputStream = new BufferedInputStream(socket.getInputStream());
            // read the 4 bytes that are passed along with every listener (un)registration
            int count = tmpInputStream.read(headerBuffer, 0, 4);
            // A single read may return fewer than 4 bytes, so counts are added up; for example,
            // reads of 1 and then 3 bytes give count 1 and then 4.
            while (count < 4 && !terminated.get()) {
                count += tmpInputStream.read(headerBuffer, count, 4 - count);
            }
            Thread thread = new Thread(() -> {
                while (!terminated.get()) {
                    try {
                        // A new ObjectInputStream is built for every message, and its constructor
                        // reads a serialization stream header each time, so every message on the
                        // wire must start with its own header.
                        ObjectInputStream ois = createMessageInputStream(tmpInputStream);
                        DeviceConnectionMessage message = (DeviceConnectionMessage) ois.readObject();
                        // CONNECT and UNAUTHORIZED both add the device, DISCONNECT and ERROR both
                        // remove it, and any other status is ignored.
                        if (message.getStatus().equals(DeviceConnectionMessage.STATUS.CONNECT) || message.getStatus().equals(DeviceConnectionMessage.STATUS.UNAUTHORIZED)) {
                            addDevice(message.getDeviceID());
                        } else if (message.getStatus().equals(DeviceConnectionMessage.STATUS.DISCONNECT) || message.getStatus().equals(DeviceConnectionMessage.STATUS.ERROR)) {
                            removeDevice(message.getDeviceID());
                        }
                    } catch (Exception e) {
                        _log.error("Failed to get Connection message from client " + socket.getInetAddress().getHostName(), e);
                        // Any exception, including a class rejected by the filter, ends the loop
                        // for good.
                        terminated.set(true);
                    }
                }
            });
            thread.setName("android connection listener");
            thread.start();
            result = true;
        } catch (Exception e) {
            _log.error("Failed to init android device service connection", e);
            result = false;
        }
        return result;
    }

    /**
     * Deserialization is limited to the classes that isMessageClass accepts; any other class
     * descriptor raises InvalidClassException before that class is loaded.
     */
    private static ObjectInputStream createMessageInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isMessageClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in device connection message");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private static boolean isMessageClass(String name) {
        String messageClass = DeviceConnectionMessage.class.getName();
        // The prefix keeps its trailing dot, so com.torlelin.cloudagent.api.Foo and nested types
        // such as DeviceConnectionMessage$STATUS match, while com.torlelin.cloudagent.apix.Foo
        // does not.
        String messagePackage = messageClass.substring(0, messageClass.lastIndexOf('.') + 1);
        if (name.startsWith(messagePackage)) {
            return true;
        }
        // Besides that package, only String, Enum, Number and the boxed primitive types are
        // allowed; array class names such as "[Ljava.lang.String;" fall to the default case and
        // are rejected.
        switch (name) {
            case "java.lang.String":
            case "java.lang.Enum":
            case "java.lang.Number":
            case "java.lang.Boolean":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Short":
            case "java.lang.Byte":
            case "java.lang.Character":
            case "java.lang.Double":
            case "java.lang.Float":
                return true;
            default:
                return false;
        }
    }

    private void addDevice(String deviceID) {
        // Each notification builds a fresh AndroidRemoteDevice for the ID instead of reusing an
        // earlier instance.
        AndroidRemoteDevice device = new AndroidRemoteDevice(host, port, secured, deviceID);
        // The address that goes with an addition is the agent's host:port.
        DeviceBridgeManager.getInstance().notifyDeviceAdded(device, host + ":" + port);
    }

    private void removeDevice(String deviceID) {
        AndroidRemoteDevice device = new AndroidRemoteDevice(host, port, secured, deviceID);
        DeviceBridgeManager.getInstance().notifyDeviceRemoved(device);
    }

	@Override
	public void setHostAddress(String serial) {
        // The serial is recorded so that disconnectAgent can remove it later, and the registration
        // sends the header that connect read.
        listenedDeviceSerials.add(serial);
        devicesService.addAndroidDeviceListChangeListener(headerBuffer, serial);
		
	}

	@Override
	public void setPortNumber(String serial) {
		// Reverses setHostAddress: forgets the serial and removes its listener on the agent.
		listenedDeviceSerials.remove(serial);
		devicesService.removeAndroidDeviceListChangeListener(headerBuffer, serial);
		
	}

   
}
