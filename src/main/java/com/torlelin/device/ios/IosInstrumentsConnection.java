/*
 * Opens and keeps a UI automation session on an iOS device behind a remote cloud agent, whose
 * address comes from the "host:port" unique id. The constructor runs init(), which first asks the
 * agent for a cached instruments connection. If there is none, init() loads a JavaScript helper,
 * uploads the default app bundle and asks the agent to create a new connection, reporting each
 * step's progress on the device. Then it starts an InstrumentsMessagePoller thread, waits for
 * instruments, and closes itself if the connection is not alive. onInstrumentsReady() starts the
 * InstrumentsMonitorThread. close() and reconnect() run under the state write lock.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class IosInstrumentsConnection
        extends AbstractIosUiAutomation
{
    static Logger _log = Logger.getLogger(IosInstrumentsConnection.class);
    /**
     * Client for the cloud agent. The poller and monitor threads read this field directly, without
     * the state lock. Each init() replaces it, and close() closes it.
     */
    IosDevicesService iosService = null;
    /**
     * Monitor object that the poller waits on for up to 50 ms per pass. Notifying it wakes the
     * poller early.
     */
    final Object pollLock = new Object();
    /**
     * Remote path returned by uploadApp() and handed to createInstrumentsConnection when a new
     * connection is created.
     */
    private String uploadedAppPath;
    private Thread monitorThread;
    /**
     * Seconds between monitor checks. It is static, so every instance shares it.
     */
    static int monitorIntervalSeconds = 10;
    private InstrumentsMessagePoller messagePoller;

    /**
     * If init() throws a RuntimeException, the half-built object is closed first, so the poller,
     * client and socket it may have started are released, and then the exception is rethrown.
     */
    IosInstrumentsConnection(DeviceInfo deviceInfo, IosUsbmuxDevice serverBridgeSocket, DeviceGenericInfo infoClient)
    {
        super(deviceInfo, serverBridgeSocket);
        version = infoClient.getVersion();
        try
        {
            init();
        }
        catch (RuntimeException e)
        {
            _log.info("Could not init instruments connection to " + deviceId + ", closing.");
            close();
            throw e;
        }
    }

    private void init()
    {
        boolean reuseInstruments = false;
        // The cached-connection lookup needs the Device object, which is used for progress
        // reporting.
        Device device = DeviceManager.getInstance().findDevice(deviceInfo.getSerialNumber());
        device.getScreenRecorder().updateProgress("\t3.4.3 Get cached instruments connection");
        try
        {

            // The unique id is split as "host:port". For example, "host:8080" gives ip "host" and
            // port 8080. A malformed id throws here and is handled by the catch below as a
            // non-refused failure.
            String[] idPort = deviceInfo.getUniqueId().split(":");
            String ip = idPort[0];
            int serverPort = Integer.parseInt(idPort[1]);

            _log.info("Try to get cached connection from cloud agent.");
            iosService = AgentManagementClientFactory.createIosService(ip, serverPort, 30000, deviceInfo.isAgentSecured());
            // True when the agent already holds an instruments connection for this serial number.
            // In that case the script load, upload and creation steps below are skipped.
            reuseInstruments = iosService.getCachedInstrumentsConnection(deviceInfo.getSerialNumber());

            DeviceOpenProgress.reportProperty(device, "Device Host Machine Connectivity", "Success");
        }
        catch (Exception e)
        {
            // A refused connection means the host machine cannot be reached. It is reported as a
            // connectivity failure and rethrown, which ends init. Any other error falls back to
            // creating a fresh connection.
            if (e.getMessage() != null && e.getMessage().contains("Connection refused: connect")) {
                DeviceOpenProgress.reportProperty(device, "Device Host Machine Connectivity", "Failure");
                throw e;
            }
            _log.warn("could not get cached connection to device " + deviceInfo.getUniqueId(), e);
            if (iosService != null)
            {
                // This client is closed here. The fresh-connection branch creates a new one before
                // it makes any service call.
                AgentManagementClientFactory.closeClient(iosService);
            }
            reuseInstruments = false;
        }
        if (!reuseInstruments)
        {
            DeviceOpenProgress.reportProperty(device, "\t3.4.3 Get cached instruments connection", "Failure");

            String uiAutomationScript;
            // A script file at bin/native/hidsupport2.js is used instead of the bundled classpath
            // resource when it exists.
            File file = new File("bin/native/hidsupport2.js");
            try
            {
                String javascript;
                if (!file.exists())
                    javascript = readResource("/com/torlelin/device/ios/hidsupport2.js");
                else
                {
                    javascript = FileUtils.readFileToString(file);
                }
                uiAutomationScript = injectProperties(javascript);
            }
            catch (IOException e)
            {
                // Converted to an unchecked exception so that the constructor's or reconnect()'s
                // RuntimeException handler closes the object.
                throw new RuntimeException("Could not read JS content.");
            }
            _log.info("init hidsupport script");
            String appBundleId = null;
            try{

                device.getScreenRecorder().updateProgress("\t3.4.4 Paltiel Uploaded to Device Host Machine");
                // uploadApp() also stores the remote path in uploadedAppPath, which the creation
                // step below needs. A null bundle id counts as an upload failure.
                appBundleId = uploadApp();
                if(appBundleId == null)
                    throw new Exception("Upload paltiel failed");

                DeviceOpenProgress.reportProperty(device, "\t3.4.4 Paltiel Uploaded to Device Host Machine", "Success");
            }catch(Exception e){
                if (e.getMessage() != null && e.getMessage().contains("Connection refused: connect")) {
                    DeviceOpenProgress.reportPropertyError(device, "Device Host Machine Connectivity", "Failure", e);
                }
                DeviceOpenProgress.reportPropertyError(device, "\t3.4.4 Paltiel Uploaded to Device Host Machine", "Failure", e);
                // Rewrapped as a RuntimeException that keeps only the message, so the caller's
                // close-and-rethrow handling applies.
                throw new RuntimeException(e.getMessage());
            }
            try
            {
                device.getScreenRecorder().updateProgress("\t3.4.5 Instruments Connection Established");
                String[] idPort = deviceInfo.getUniqueId().split(":");
                String ip = idPort[0];
                int serverPort = Integer.parseInt(idPort[1]);

                _log.info("create ios service on the cloud device");
                // A new client is created for this step, because the catch above may have closed
                // the earlier one.
                iosService = AgentManagementClientFactory.createIosService(ip, serverPort, 30000, deviceInfo.isAgentSecured());
                _log.info("open connection to the ios cloud device");
                iosService.createInstrumentsConnection(uploadedAppPath, deviceInfo.getSerialNumber(), uiAutomationScript, appBundleId);

                DeviceOpenProgress.reportProperty(device, "\t3.4.5 Instruments Connection Established", "Success");
            }
            catch (Exception e)
            {
                if (e.getMessage() != null && e.getMessage().contains("Connection refused: connect")) {
                    DeviceOpenProgress.reportPropertyError(device, "Device Host Machine Connectivity", "Failure", e);
                }
                DeviceOpenProgress.reportPropertyError(device, "\t3.4.5 Instruments Connection Established", "Failure", e);
                _log.error("could not connect to device on " + deviceInfo.getUniqueId(), e);
                if (iosService != null)
                {
                    AgentManagementClientFactory.closeClient(iosService);
                }
                throw new RuntimeException("Could not create connection to device");
            }
        }else{
            DeviceOpenProgress.reportProperty(device, "\t3.4.3 Get cached instruments connection", "Success");
        }

        // The poller starts before waitForInstruments, so agent output is fetched and handled
        // during the wait.
        messagePoller = new InstrumentsMessagePoller(this);
        Thread thread = new Thread(messagePoller);
        thread.setName("Inst. conn. " + deviceId);
        thread.start();
        try
        {
            // The first argument is true only when this call created a new connection, and false
            // when a cached one is reused.
            waitForInstruments(!reuseInstruments, true);
        }
        finally
        {
            // This check runs even when the wait throws. A connection that is not alive afterwards
            // is closed, which also stops the poller.
            if (!isAlive())
            {
                _log.warn("Closing inst. connection because it seems to be be dead.");
                close();
            }
        }
    }


    @Override
    public String getDeviceUdid()
    {
        if (iosService != null)
        {
            return iosService.getCurrentFrontMostApp(deviceId);
        }
        return null;
    }

    @Override
    protected void resetDeviceState() {
        IosAppUtils.showHomeScreen(deviceInfo);
    }

    /**
     * Uploads the profile's default bundle to the agent host with a 300000 ms timeout. It keeps
     * the returned remote path in uploadedAppPath and returns the bundle id that
     * IosInstrumentation.readBundleId reads from the file. An IOException becomes a
     * RuntimeException that keeps its message.
     */
    protected String uploadApp()
    {
        String[] idPort = deviceInfo.getUniqueId().split(":");
        String ip = idPort[0];
        int serverPort = Integer.parseInt(idPort[1]);
        File ipa = profile.getDefaultBundle();
        String appBundleId = IosInstrumentation.readBundleId(ipa);

        UploadFileLogic upload = new UploadFileLogic(ipa, ip, serverPort, 300000L, deviceInfo.isAgentSecured());
        _log.info("Install application on remote cloud device");
        try
        {
            uploadedAppPath = upload.upload();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Could not upload ipa file to remote host: " + ex.getMessage());
        }

        _log.info("Done. Uploaded application on remote cloud device");
        return appBundleId;
    }

    @Override
    public void pressHomeButton()
    {
        iosService.sendHome(deviceInfo.getSerialNumber());
    }

    /**
     * Asks the agent to close its instruments session for deviceId. Failures are only logged, so
     * reconnect() continues to re-init.
     */
    protected void closeUiAutomationConnection()
    {
        try
        {
            _log.info("Closing UIAutomation on server");
            if (iosService != null)
            {
                iosService.closeInstrumentsConnection(deviceId);
            }
        }
        catch (Exception e)
        {
            _log.warn("Cannot close instrument connection on device" + deviceId);
        }
    }

    @Override
    public void close()
    {
        stateLock.writeLock().lock();
        try
        {
            _log.info("UIAutomation " + this + " " + deviceId + " is closing.");

            setAlive(false);
            // Both the poller loop and its error logging test closed, so after this point the
            // poller exits without logging errors.
            closed = true;
            if (instrumentsConnection != null)
                instrumentsConnection.setClosed(true);
            if (messagePoller != null)
            {
                messagePoller.stop();
            }
            if (iosService != null)
            {
                AgentManagementClientFactory.closeClient(iosService);
            }
            if (permanentSocket != null)
            {
                IOUtils.closeQuietly(permanentSocket);
            }
            if (monitorThread != null)
            {
                try
                {
                    monitorThread.interrupt();
                }
                catch (Exception ex)
                {
                    _log.info("Cannot interrupt monitor iOS Automation thread");
                }
            }
            _log.info(this + " " + deviceId + " is closing.");
        }
        finally
        {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void reconnect(boolean fromCommand)
    {
        stateLock.writeLock().lock();
        try
        {
            _log.info("Reinit of instruments connection to " + deviceId);

            close();
            closeUiAutomationConnection();
            // A new handler replaces the one that close() marked closed.
            instrumentsConnection = new InstrumentsConnectionHandler(this);

            try
            {
                // closed must be reset before init(). Otherwise the new poller would see closed
                // set and exit on its first check.
                closed = false;
                init();
                // The stored model is applied again only after a successful re-init. Negative
                // values mean no model was set.
                if (iphoneType > -1)
                {
                    setIphoneModel(iphoneType);
                }
            }
            catch (RuntimeException e)
            {
                _log.info("Could not reinit instruments connection to " + deviceId + ", closing.");
                close();
                throw e;
            }
        }
        finally
        {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void onInstrumentsReady()
    {
        monitorThread = new InstrumentsMonitorThread(this, "Monitor iOS UIAutomation: " + deviceId);
        monitorThread.start();
    }
}
