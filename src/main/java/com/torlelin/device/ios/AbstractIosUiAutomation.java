/*
 * Drives UI automation on iOS devices by sending numbered script commands over one long-lived,
 * length-prefixed socket and matching each reply to the latest request. forDevice keeps one
 * automation object per serial number in a shared cache. It picks an XC-based type for version 9.0
 * and later and a UIAutomation subclass for older versions. execute wraps a script with a request
 * id, and sendCommand runs a PermanentConnectionCommand on TaskExecutor and waits for it.
 * handleResult then stores the reply in pendingResult when its id matches requestCounter.
 * Subclasses supply pressHomeButton, close and reconnect, while waitForInstruments polls for the
 * instruments connection and then prepares the springboard and an optional target app.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.k.util.Asserts;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.automation.IosAutomationDevice;
import com.torlelin.device.ios.automation.IosDevice;
import com.torlelin.device.ios.automation.LocalIosXcAutomationImpl;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.MayflyInstaller;
import com.torlelin.image.agent.appiphone.uinative.PortForwarder;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractIosUiAutomation extends IosAutomationDevice implements Closeable {

    /**
     * One automation per device serial number, shared by all instances; forDevice reads and writes
     * it only while holding cacheLock.
     */
    private static Map<String, IosDevice> cache = new ConcurrentHashMap<>();
    /**
     * Extra milliseconds added to every command's own timeout in sendCommand; pingDevice can raise
     * it, capped at 30 seconds.
     */
    protected int commandTimeout = 20 * 1000;
    protected IosUsbmuxDevice bridge;
    protected DeviceInfo deviceInfo;
    protected InstrumentsConnectionHandler instrumentsConnection;
    protected boolean closed = false;
    /**
     * Starts at 1 and is incremented once per request, so only the most recently issued id is
     * accepted by handleResult and awaited by sendCommand.
     */
    protected AtomicInteger requestCounter = new AtomicInteger(1);
    /**
     * Set by handleResult and polled by sendCommand; reset to null at the start of each
     * sendCommand.
     */
    protected String pendingResult = null;
    protected String version = null;
    /**
     * Fair lock that serializes the attempts inside execute, so one script command is in flight at
     * a time.
     */
    protected Lock commandLock = new ReentrantLock(true);
    /**
     * Opened lazily by PermanentConnectionCommand when null or closed, and closed there after an
     * I/O failure so the next command reopens it.
     */
    protected Socket permanentSocket = null;
    /**
     * Bundle id of the app to relaunch after initialization; the springboard default means no app
     * is launched.
     */
    protected String targetAppId = "com.apple.springboard";
    protected static ReentrantLock cacheLock = new ReentrantLock(true);

    public AbstractIosUiAutomation(DeviceInfo deviceInfo, IosUsbmuxDevice bridge) {
        super(deviceInfo.getSerialNumber(), deviceInfo.getModel());
        instrumentsConnection = new InstrumentsConnectionHandler(this);
        this.deviceInfo = deviceInfo;
        this.bridge = bridge;
    }

    /**
     * A cached AbstractIosUiAutomation is returned as is when alive, or after
     * reconnect(isEmulator) when its instruments link is closed or it is not alive. It is closed
     * and replaced when its closed flag is set or its type mismatches the remote/local mode. Any
     * other cached IosDevice is returned if alive, otherwise closed and replaced. A new object is
     * created only when nothing reusable is cached, and it is stored under the serial number
     * before returning.
     */
    public static IosDevice forDevice(DeviceInfo deviceInfo, IosUsbmuxDevice usbmuxDevice, boolean isEmulator) {
        cacheLock.lock();
        try {
            String serialNumber = deviceInfo.getSerialNumber();
            AbstractIosUiAutomation uia = null;
            IosDevice existing = cache.get(serialNumber);
            if (existing != null && existing instanceof AbstractIosUiAutomation) {
                uia = (AbstractIosUiAutomation) existing;
            } else if (existing != null) {
                _log.trace("Found existing iOS UiAutomation - ID:" + System.identityHashCode(existing));
                if (existing.isAlive()) {
                    _log.trace("UiAutomation alive - will be reused");
                    return existing;
                }
                _log.trace("Existing UiAutomation not alive - will be closed");
                existing.close();
            }
            if (uia != null && !uia.closed) {
                // UiAutomationDevice is the type built for local devices and
                // IosInstrumentsConnection the one built for remote devices, so either pairing
                // here means the cached object serves the wrong connection mode.
                if ((deviceInfo.isRemote() && uia instanceof UiAutomationDevice) || (!deviceInfo.isRemote() && uia instanceof IosInstrumentsConnection)) {
                    _log.warn("Closing connection to UIAutomation because it does not match device connection type (remote/local)");
                    uia.close();
                } else if (uia.instrumentsConnection.isClosed() || !uia.isAlive()) {
                    uia.reconnect(isEmulator);
                    return uia;
                } else {
                    return uia;
                }
            }
            Device device = DeviceManager.getInstance().findDevice(deviceInfo.getSerialNumber());
            DeviceGenericInfo deviceInfoObj = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(device);
            String model = deviceInfoObj.getModel();
            deviceInfoObj.getiosDeviceType();
            String version = deviceInfoObj.getVersion();
            deviceInfo.setVersion(version);
            IosDevice automation;
            // Versions 9.0 and above get an XC-based automation; below that, the older
            // UIAutomation subclasses are built further down.
            if (DeviceUtils.parseVersionNumber(version) >= 9.0) {
                if (deviceInfo.isEmulator()) {
                    _log.info("creating simulator ios XCAutomation");
                    automation = new IosSimulatorXcAutomation(deviceInfo);
                    _log.trace("New simulator UiAutomation was created - ID: " + System.identityHashCode(automation));
                } else if (!deviceInfo.isRemote()) {
                    _log.info("creating local ios XCAutomation");
                    automation = new LocalIosXcAutomationImpl(deviceInfo, usbmuxDevice.getDeviceID());
                } else {
                    CloudAgentClient agentClient = AgentRegistry.getInstance().findAgent(deviceInfo.getUniqueId());
                    // A missing agent triggers a single refresh and a second lookup; if it is
                    // still missing, the older RemoteXcConnection is used.
                    if (agentClient == null) {
                        AgentRegistry.getInstance().refreshAgent(deviceInfo.getUniqueId(), deviceInfo.isAgentSecured());
                        agentClient = AgentRegistry.getInstance().findAgent(deviceInfo.getUniqueId());
                    }
                    if (agentClient != null && agentClient.isVersionAtLeast(10, 9)) {
                        _log.info("creating RemoteIosXcAutomationProxy");
                        automation = new IosDeviceController(deviceInfo);
                    } else {
                        _log.info("creating remote ios XCAutomation");
                        automation = new RemoteXcConnection(deviceInfo);
                    }
                }
            } else {
                if (!deviceInfo.isRemote()) {
                    _log.info("creating local ios UiAutomation");
                    uia = new UiAutomationDevice(deviceInfo, usbmuxDevice, isEmulator, deviceInfoObj);
                } else {
                    _log.info("creating remote ios UiAutomation");
                    uia = new IosInstrumentsConnection(deviceInfo, usbmuxDevice, deviceInfoObj);
                }
                // Model names are compared lowercased, so "iPhone 6" and "iphone 6" both match,
                // and the identifier forms are matched by prefix.
                if (model != null && (model.toLowerCase().equals("iphone 6") || model.toLowerCase().equals("iphone 6s") || model.toLowerCase().startsWith("iphone7,2")|| model.toLowerCase().startsWith("iphone8,1")))
                {
                    _log.info("iphone 6 mode was set to IPHONE_6");
                    uia.setIphoneModel(1);
                }
                // Unlike the check above, this one also requires the new object to be alive before
                // setting model 2.
                if (uia.isAlive() && model != null && (model.toLowerCase().equals("iphone 6+") || model.toLowerCase().equals("iphone 6s+") || model.toLowerCase().startsWith("iphone7,1")|| model.toLowerCase().startsWith("iphone8,2"))) {
                    _log.info("iphone 6 mode was set to IPHONE_6_PLUS");
                    uia.setIphoneModel(2);
                }
                automation = uia;
            }
            cache.put(deviceInfo.getSerialNumber(), automation);
            return automation;
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * On failure only a warning is logged and permanentSocket keeps its previous value, so
     * writeRequest and readResponse then do nothing and return an empty result.
     */
    protected void openPermanentConnection() {
        try {
            permanentSocket = bridge.openBridge(BridgePort.INSTRUMENTATION2, true);
            permanentSocket.setSoTimeout(commandTimeout);
            _log.info("created Paltiel connection");
        } catch (Exception e) {
            _log.warn("Could not create permanent connection to Paltiel on " + deviceId, e);
        }
    }

    /**
     * Reads exactly four bytes, looping over short reads, and decodes them as a little-endian int;
     * for example bytes 10 00 00 00 give 16. It returns -1 without reading when there is no open
     * socket.
     */
    protected int readLength() throws IOException {
        int len = -1;
        if (permanentSocket != null && !permanentSocket.isClosed()) {
            byte[] resultLenBuf = new byte[4];
            int readCount = 0;
            while (readCount < resultLenBuf.length) {
                int count = permanentSocket.getInputStream().read(resultLenBuf, readCount, resultLenBuf.length - readCount);
                if (count < 0) {
                    throw new EOFException("Connection closed while reading response length");
                }
                readCount += count;
            }
            len = ByteBuffer.wrap(resultLenBuf).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return len;
    }

    /**
     * Reads one reply frame, a length prefix followed by that many bytes, using the given read
     * timeout and then restoring the previous one. It returns an empty string when the socket is
     * absent or closed.
     */
    protected String readResponse(int timeout) throws IOException {
        String result = "";
        if (permanentSocket != null && !permanentSocket.isClosed()) {
            int len = readLength();
            if (len < 0) {
                throw new IOException("Invalid response length: " + len);
            }
            int oldTimeout = permanentSocket.getSoTimeout();
            permanentSocket.setSoTimeout(timeout);
            LittleEndianDataInputStream dataInputStream = new LittleEndianDataInputStream(permanentSocket.getInputStream());
            // Copies the body in pieces of at most 64 KiB; a length of 100000 is read as 65536 and
            // then 34464 bytes. A zero length reads nothing and yields an empty string.
            int chunkSize = Math.min(len, 64 * 1024);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int remaining = len;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                dataInputStream.readFully(chunk, 0, n);
                bos.write(chunk, 0, n);
                remaining -= n;
            }
            permanentSocket.setSoTimeout(oldTimeout);
            // Bytes are decoded with the platform default charset, matching the encoding used by
            // writeRequest.
            result = new String(bos.toByteArray());
        }
        return result;
    }

    /**
     * Frames the JSON as a four-byte little-endian length followed by the bytes, assembled in
     * memory so the frame goes out in a single write. Nothing is sent when the socket is absent or
     * closed.
     */
    protected void writeRequest(String json) throws IOException {

        if (permanentSocket != null && !permanentSocket.isClosed()) {
            byte[] reqBuf = json.getBytes();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(reqBuf.length + 4);
            LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(bos);
            dos.writeInt(reqBuf.length);
            dos.write(reqBuf);
            byte[] request = bos.toByteArray();
            permanentSocket.getOutputStream().write(request);
        }
    }

    /**
     * Polls every 100 ms for up to 30 seconds until the instruments connection is alive; the same
     * deadline also bounds the springboard wait. If the deadline passes first, the method returns
     * without marking the device alive or calling onInstrumentsReady.
     */
    protected void waitForInstruments(boolean initialize, boolean launchApp) {
        long timeout = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < timeout) {
            if (instrumentsConnection.isAlive()) {
                setAlive(true);
                ThreadUtils.sleep(100L);
                if (initialize) {
                    // On versions below 8.0 the front-most app is not recorded and the relaunch is
                    // suppressed.
                    if (DeviceUtils.parseVersionNumber(version) >= 8.0) {
                        fetchFrontMostApp();
                    } else {
                        launchApp = false;
                    }
                    // The project setting chooses between a full resetDeviceState with a
                    // two-second pause and a simple home-button press.
                    boolean resetDevice = StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.IOS_FORCE_MAY_FLY_ON_INIT);
                    if (resetDevice) {
                        resetDeviceState();
                        ThreadUtils.sleep(2000L);
                    } else {
                        pressHomeButton();
                    }
                    waitForSpringboard(timeout);
                    try {
                        runScript("initSpringBoardStub();");
                    } catch (Exception e) {
                        _log.warn("Failed to init Spring Board Stub", e);
                    }
                    if (launchApp) {
                        startTargetApp();
                    }
                }
                onInstrumentsReady();
                return;
            }
            ThreadUtils.sleep(100L);
        }
    }

    private void startTargetApp() {
        // Only a real app id other than the springboard is launched; remote devices go through
        // IosAppUtils, and local ones through AppLauncher with the outcome logged.
        if (targetAppId != null && !targetAppId.isEmpty() && !"com.apple.springboard".equals(targetAppId)) {
            if (deviceInfo.isRemote()) {
                IosAppUtils.launchApplication(deviceInfo, targetAppId);
            } else {
                boolean success = AppLauncher.getInstance(deviceInfo.getSerialNumber()).launchApp(targetAppId);
                if (success) {
                    _log.info("Started application " + targetAppId + " on " + deviceInfo);
                } else {
                    _log.info("Could not start application " + targetAppId + " on " + deviceInfo);
                }
            }
        }
    }

    /**
     * Records the current foreground app in targetAppId so it can be relaunched after
     * initialization. Local devices ask the instruments connection for it, and remote devices ask
     * the agent service.
     */
    private void fetchFrontMostApp() {
        if (!deviceInfo.isRemote()) {
            InstrumentsConnection conn = InstrumentsConnection.getConnection(deviceId);
            targetAppId = conn.getCurrentProcessName();
        } else {
            IosDevicesService service = null;
            try {
                // The unique id is split as host:port, and the second part is the agent port. Any
                // failure here is logged and leaves targetAppId unchanged.
                String[] items = deviceInfo.getUniqueId().split(":");
                int port = Integer.parseInt(items[1]);
                service = AgentManagementClientFactory.createIosService(items[0], port, 120 * 1000, deviceInfo.isAgentSecured());
                targetAppId = service.getLastFrontMostApp(deviceInfo.getSerialNumber());
            } catch (Exception e) {
                _log.warn("Failure. Could not get last frontmost app from " + deviceInfo, e);
            } finally {
                if (service != null) {
                    AgentManagementClientFactory.closeClient(service);
                }
            }
        }
    }

    /**
     * Hook called once instruments are ready; the base implementation does nothing.
     */
    protected void onInstrumentsReady() {
    }

    /**
     * Polls getDeviceUdid every 200 ms until it returns the springboard bundle id or the deadline
     * passes. On expiry it calls resetDeviceState and pauses one second.
     */
    private void waitForSpringboard(long timeout) {
        while (System.currentTimeMillis() < timeout) {
            String currentApp = null;
            try {
                currentApp = getDeviceUdid();
            } catch (Throwable e) {
                _log.warn("Cannot execute wait for Springboard script", e);
            }
            if (currentApp != null && currentApp.equals("com.apple.springboard")) {
                return;
            }
            ThreadUtils.sleep(200L);
        }
        resetDeviceState();
        ThreadUtils.sleep(1000L);
    }

    protected void resetDeviceState() {
        MayflyInstaller.installAndLaunch(deviceId);
    }

    /**
     * True only when the superclass reports alive and the instruments connection is not closed,
     * read under the shared state read lock.
     */
    @Override
    public boolean isAlive() {
        stateLock.readLock().lock();
        try {
            if (super.isAlive()) {
                return !instrumentsConnection.isClosed();
            }
        } finally {
            stateLock.readLock().unlock();
        }
        return false;
    }

    @Override
    public abstract void pressHomeButton();

    @Override
    public abstract void close();

    /**
     * Request id -1 makes sendCommand skip both the id wait and its final timeout check, so the
     * raw reply is searched for "ok". Any of the three checked exceptions yields false.
     */
    @Override
    public boolean checkPortOnDevice(int port) {
        try {
            return sendCommand(5000, "check-port", String.valueOf(port), -1).contains("ok");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return false;
        }
    }

    @Override
    public String getDeviceModel() {
        byte[] data = postToDevice("local_ip", "");
        return new String(data);
    }

    @Override
    protected String execute(String str, long timeoutMs) {
        String errorPrefix = "ERROR: ";
        String prefix = "RESULT: ";
        if (str != null && !str.endsWith(";")) {
            str = str + ";";
        }
        if (!isAlive()) {
            _log.warn("UIAutomation command will be ignored - no connection to instruments.");
            return null;
        }

        String result = null;
        // Two attempts at most. A first NoFrontMostAppException triggers reconnect and a retry,
        // any other error text throws, and an unrecognized reply is logged and retried. After both
        // attempts, the last reply is returned as is.
        for (int i = 1; i <= 2; i++) {
            try {
                commandLock.lock();
                int reqId = requestCounter.incrementAndGet();
                // The script is wrapped with its request id; with id 7 and script "foo()", the
                // command field holds ":7:foo();".
                String json = "{\"command\":\"" + buildResultPrefix(str, reqId) + "\"}";
                result = sendCommand(timeoutMs, "uiautomation", json, reqId);
                if (result.startsWith(errorPrefix)) {
                    String errorMsg = result.substring(errorPrefix.length());
                    String message = "Could not perform operation: " + errorMsg;
                    _log.warn(message);
                    if (errorMsg.contains("NoFrontMostAppException") && i == 1) { // if this is the first exception.
                        reconnect(true);
                    } else {
                        throw new RuntimeException(message);
                    }
                } else if (result.startsWith(prefix)) {
                    return result.substring(prefix.length());
                } else {
                    _log.warn("Unknown result [" + result + "]");
                }
            } catch (ExecutionException e) {
                _log.error("Closing connection to UIAutomation for " + deviceId + ", " + e.getMessage(), e);
                close();
                break;
            } catch (InterruptedException e) {
                _log.error(deviceId + " UIAutomation " + e.getMessage(), e);
                break;
            } catch (TimeoutException e) {
                _log.error(deviceId + " UIAutomation " + e.getMessage() + " will ping device side.", e);
                pingDevice(timeoutMs);
                if (closed) {
                    throw new RuntimeException("Command timed out");
                }
            } finally {
                commandLock.unlock();
            }
        }
        return result;
    }

    private String buildResultPrefix(String param, int reqId) {
        return ":" + reqId + ":" + param;
    }

    /**
     * Sends a short bundle-id query with a 10-second timeout. It uses the round trip time to widen
     * commandTimeout; for example a 25000 ms ping raises a 20000 ms timeout to 25000, and a 40000
     * ms ping raises it only to 30000. If the ping fails, the instruments side is reset through
     * reconnect(true).
     */
    private void pingDevice(long timeoutMs) {
        int reqId = requestCounter.incrementAndGet();
        String json = "{\"command\":\"" + buildResultPrefix("getFrontMostApp().bundleID();", reqId) + "\"}";
        try {
            long startTime = System.currentTimeMillis();
            String result = sendCommand(10000, "uiautomation", json, reqId);
            int duration = (int) (System.currentTimeMillis() - startTime);
            if (duration > commandTimeout) {
                _log.warn("Extending minimal command execution time to : " + duration / 1000 + " sec.");
                commandTimeout = Math.min(duration, 30 * 1000);
            }
            if (result != null && result.contains("NoFrontMostAppException")) {
                reconnect(true);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            _log.warn("Could not run simple command via ui automation - closing instruments connection.", e);
            if (this instanceof IosInstrumentsConnection) {
                ((IosInstrumentsConnection) this).closeUiAutomationConnection();
            }
            reconnect(true);
        }
    }

    protected abstract void reconnect(boolean isEmulator);

    /**
     * Waits at most timeoutMs plus commandTimeout; for example 5000 + 20000 gives 25000 ms both
     * for the task and for the result poll. A reply's "result" string goes through handleResult,
     * then the method polls every 100 ms until pendingResult is set or a newer request id appears.
     * With a positive id and no matched result it throws TimeoutException; otherwise it returns
     * pendingResult, or the raw reply when nothing matched.
     */
    protected synchronized String sendCommand(long timeoutMs, String target, String json, int reqId)
            throws InterruptedException, ExecutionException, TimeoutException {
        long effectiveTimeoutInMs = timeoutMs + commandTimeout;
        Callable<String> call = new PermanentConnectionCommand(this, json, effectiveTimeoutInMs, timeoutMs);
        _log.debug("Sending command :" + reqId);
        Future<String> future = TaskExecutor.getInstance().submit("UIAutomationCommand", call);
        String feedback = null;
        long end = System.currentTimeMillis() + effectiveTimeoutInMs;
        pendingResult = null;
        feedback = future.get(effectiveTimeoutInMs, TimeUnit.MILLISECONDS);
        if (feedback != null) {
            // getting response directly
            try {
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(feedback);
                JsonObject asJsonObject = element.getAsJsonObject();
                JsonPrimitive asJsonPrimitive = asJsonObject.getAsJsonPrimitive("result");
                String resultValue = asJsonPrimitive.isString() ? asJsonPrimitive.getAsString() : "";
                handleResult(resultValue);
            } catch (Exception e) {
                // pendingResult may still be filled while waiting below
            }
        }
        // The loop also ends as soon as requestCounter moves past reqId, which happens when
        // another request, such as a ping, has been issued.
        while (pendingResult == null && requestCounter.get() == reqId && end > System.currentTimeMillis()) {
            ThreadUtils.sleep(100L);
        }
        if (pendingResult == null && reqId > 0) {
            throw new TimeoutException("Did not get the result in specified amount of time: " + effectiveTimeoutInMs + " milliseconds.");
        }
        return pendingResult == null ? feedback : pendingResult;
    }

    /**
     * Opens a port forwarder to the INSTRUMENTATION bridge port for each attempt, posts the data
     * as JSON over HTTP to the named path and returns the body, or null when there is none. After
     * two failed attempts the last RuntimeException is rethrown.
     */
    private byte[] postToDevice(String request, String data) {
        BridgePort localBridge = BridgePort.INSTRUMENTATION;
        int port = localBridge.getPort();
        RuntimeException rte = null;
        for (int i = 0; i < 2; i++) {
            PortForwarder connectionManager = null;
            try {
                connectionManager = PortForwarder.open(bridge, localBridge, deviceInfo.getHost());
                String url = "http://" + DeviceUtils.resolveHost(deviceInfo.getHost()) + ":" + port + '/' + request;
                ByteArrayOutputStream bos = IosAppUtils.postJsonAndRead(data, url, connectionManager);
                connectionManager.close();
                connectionManager = null;
                return bos == null ? null : bos.toByteArray();
            } catch (RuntimeException e) {
                rte = e;
                if (connectionManager != null)
                    connectionManager.close();
                if (e.getCause() != null && e.getCause() instanceof PortNotFoundOnDeviceException) {
                    _log.warn("Could not access device : could not connect to port " + port + " on device.");
                } else {
                    _log.warn("Could not access device", e);
                }
            }
        }
        throw rte;
    }

    /**
     * Accepts lines of the form ":<id>:<rest>"; for example ":7:RESULT: ok" with requestCounter at
     * 7 stores "RESULT: ok". Older ids are logged and dropped, and lines without a numeric id,
     * such as "::x", are ignored.
     */
    protected void handleResult(String line) {
        if (line != null && line.startsWith(":")) {
            int nextColon = line.indexOf(':', 1);
            if (nextColon > 0) {
                try {
                    int resId = Integer.parseInt(line.substring(1, nextColon));
                    if (resId == requestCounter.get()) {
                        pendingResult = line.substring(nextColon + 1);
                    } else {
                        _log.warn("Got result for old request " + resId + ", current is " + requestCounter.get());
                    }
                } catch (Exception e) {
                    // not a numbered result
                }
            }
        }
    }

    /**
     * The marker comment in the script is checked with Asserts.checkTrue and replaced by
     * putProperty calls for the two device settings, joined by eight spaces. A setting of 50 for
     * pauseAfterTapKey_shift becomes putProperty('pauseAfterTapKey_shift', 50);. Blank, negative
     * or non-integer values are skipped, and with none left the marker is replaced by an empty
     * string.
     */
    protected String injectProperties(String source) {
        if (source == null)
            return null;
        String magicString = "/* Replace this comment with actually initializing code */";
        Asserts.checkTrue(source.contains(magicString), "hidsupport2.js must contain comment: " + magicString, _log);
        StringBuilder properties = new StringBuilder();
        String separator = "";
        for (String s : new String[] {"pauseAfterTapKey_shift", "longestWaitInPaltiel"}) {
            String val = DeviceUtils.readDeviceSetting(deviceInfo, s, true);
            if (!StringUtils.isBlank(val)) {
                try {
                    int intVal = Integer.parseInt(val);
                    if (intVal < 0) {
                        // ignore all negative values
                        _log.warn("The value " + val + " of device property " + s + " is ignored as negative");
                    } else {
                        // Single quotes are used unless the name itself contains one, in which
                        // case double quotes are used.
                        char quoteChar = s.contains("'") ? '"' : '\'';
                        properties
                                .append(separator)
                                .append("putProperty(")
                                .append(quoteChar).append(s).append(quoteChar)
                                .append(", ")
                                .append(val)
                                .append(");")
                        ;
                        separator = "        ";
                    }
                } catch (NumberFormatException e) {
                    _log.warn("Value '" + val + "' of property '" + s + "' is not an integer number", e);
                }
            }
        }
        return source.replace(magicString, properties.toString());
    }

    /**
     * Always reports not ready at this level.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * Always throws InternalException at this level.
     */
    @Override
    public String getDeviceLanguage() {
        throw new InternalException(null, "Method getDeviceLockStatus() is not implemented for class " + getClass(), InternalException.INTERNAL_ERROR);
    }
}
