/*
 * Watches usbmuxd for iOS devices being attached and removed, and offers a one-shot device list
 * query. Construction opens a connection and starts a MuxListenerThread, which sends Listen, reads
 * messages and passes each to dispatchMessage, which calls the DeviceEventListener for attach and
 * detach events. The thread reconnects through openConnection after errors. close sets the closed
 * flag, closes the socket and interrupts the thread so it stops, then reports listenerStopped.
 */
package com.torlelin.device.ios.usbmux;

import com.torlelin.utils.OperatingSystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class MuxDeviceListener extends MuxClient {

    static Logger _log;
    /**
     * Shared with MuxListenerThread: set once Listen has been sent on the current socket, cleared
     * after each reconnect and when the thread ends.
     */
    Boolean listening;
    /**
     * Volatile so the listener thread sees close promptly; it is checked before each read and
     * after each failure.
     */
    volatile boolean closed;
    private Thread listenerThread;
    DeviceEventListener eventListener;

    public MuxDeviceListener(final DeviceEventListener listener) throws MuxProtocolException {
        this.listening = false;
        this.closed = false;
        this.eventListener = listener;
        this.init();
    }

    public MuxDeviceListener(final String host, final int port, final SocketFactory socketFactory, final DeviceEventListener listener)
            throws MuxProtocolException {
        super(host, port, socketFactory);
        this.listening = false;
        this.closed = false;
        this.eventListener = listener;
        this.init();
    }

    @SneakyThrows
    private void init() throws MuxProtocolException {
        this.openConnection();
        this.listen();
    }

    final void openConnection() throws IOException {
        MuxDeviceListener._log.info("Initializing connection to Apple Mobile Device service");
        // Any previous socket is closed first, so a reconnect replaces it rather than leaving it
        // open.
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }
        this.socket = createSocket(this.host, this.port, this.socketFactory);
        this.protocol = new MuxProtocolHandler(this.socket);
        // Timeout 0 makes reads block with no limit, as the listener waits for events
        // indefinitely.
        this.socket.setSoTimeout(0);
    }

    private static Socket createSocket(final String host, final int port, final SocketFactory socketFactory) throws IOException {
        Socket socket = new Socket(Proxy.NO_PROXY);
        // Local hosts use the unix socket on macOS and TCP elsewhere, each with a 10 s connect
        // timeout; remote hosts need a factory and always use port 27015, ignoring the port
        // argument.
        if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("127.0.0.1")) {
            if (OperatingSystemUtil.isOsx()) {
                final File socketFile = new File("/var/run/usbmuxd");
                socket = AFUNIXSocket.newInstance();
                socket.connect(new AFUNIXSocketAddress(socketFile), 10000);
            } else {
                socket.connect(new InetSocketAddress(host, port), 10000);
            }
        } else {
            if (socketFactory == null) {
                throw new IllegalStateException("UsbMuxClient for remote cloud agent was created without SocketFactory");
            }
            socket = socketFactory.createSocket(host, MuxClient.DEFAULT_PORT);
        }
        return socket;
    }

    public void listen() throws MuxProtocolException {
        // The thread sets this flag only after sending Listen, so the check sees a listener only
        // once it has got that far.
        if (this.listening) {
            throw new MuxProtocolException("MuxConnection is allready listenning.");
        }
        (this.listenerThread = new MuxListenerThread(this, "MuxListenning " + this.host + ":" + this.port)).start();
    }

    public static List<UsbDeviceInfo> listDevices() {
        return queryDevices("localhost", MuxClient.DEFAULT_PORT, null);
    }

    @SneakyThrows
    public static List<UsbDeviceInfo> queryDevices(final String host, final int port, final SocketFactory socketFactory) {
        final Socket socket = createSocket(host, port, socketFactory);
        List<UsbDeviceInfo> devices = new LinkedList<UsbDeviceInfo>();
        try {
            final MuxProtocolHandler protocol = new MuxProtocolHandler(socket);
            socket.setSoTimeout(0);
            protocol.sendListDevices();
            final Object deviceList = protocol.readMessage().get("DeviceList");
            if (deviceList != null) {
                devices = ((List<UsbDeviceInfo>) deviceList);
            }
        } finally {
            IOUtils.closeQuietly(socket);
        }
        return devices;
    }

    final void dispatchMessage(final Map<String, Object> message) {
        // readResponse stores the MessageType text under messageType; Attached carries a ready
        // UsbDeviceInfo and Detached only the numeric id, while Result and Paired messages fall
        // through unhandled.
        if (message.get("messageType").equals(this.protocol.ATTACHED_TYPE)) {
            final UsbDeviceInfo mux_device = (UsbDeviceInfo) message.get("USBMuxDevice");
            this.eventListener.deviceAttached(this, mux_device);
        } else if (message.get("messageType").equals(this.protocol.DETACHED_TYPE)) {
            final Integer deviceId = (Integer) message.get("DeviceId");
            this.eventListener.deviceDetached(this, deviceId);
        }
    }

    @Override
    public void close() {
        // Set before the socket closes, so the listener thread, woken by the resulting read error,
        // returns instead of reconnecting.
        this.closed = true;
        super.close();
        if (this.listenerThread != null) {
            this.listenerThread.interrupt();
        }
        MuxDeviceListener._log.info("Closing iOS devices listener for " + this.getHost());
        this.eventListener.listenerStopped(this);
    }

    static {
        MuxDeviceListener._log = Logger.getLogger(MuxDeviceListener.class);
    }
}
