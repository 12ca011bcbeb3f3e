/*
 * Drives XC automation on an iOS device behind a remote cloud agent at the "host:port" taken from
 * the device's unique id. The constructor keeps a long-lived agent client in iosService and runs
 * init(), which runs the inherited setup and then starts an XcConnectionMonitorThread that marks
 * this object dead when the agent no longer reports the XC connection. XCTest traffic goes through
 * a DeviceIdBridge socket built in startAutomation(). Short-lived clients with their own timeouts
 * serve the front-most-app lookup and unlocking. Stability checks and forced closing run only when
 * hasAgentVersion accepts "10.8" for the agent.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.automation.XcAutomationDevice;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.iphone.iosbridge.DeviceIdBridge;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RemoteXcConnection
        extends XcAutomationDevice
{
    static final Logger log = Logger.getLogger(RemoteXcConnection.class);

    private Thread monitorThread;
    private String uploadedAppPath = null;

    static int monitorIntervalSeconds = 10;
    /**
     * Long-lived agent client, read by the monitor thread on every check. close() replaces it with
     * a new client.
     */
    public IosDevicesService iosService = null;
    protected DeviceInfo deviceInfo;

    RemoteXcConnection(DeviceInfo info)
    {
        super(info);
        deviceInfo = info;
        try
        {
            log.info("Starting restart PaltielX process...");
            String[] idPort = deviceInfo.getUniqueId().split(":");
            int serverPort = Integer.parseInt(idPort[1]);
            iosService = AgentManagementClientFactory.createIosService(idPort[0], serverPort, 30000, info.isAgentSecured());
            init();
        }
        catch (DeviceNeedsRecoveryException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.warn("could not create remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
            if (iosService != null)
            {
                AgentManagementClientFactory.closeClient(iosService);
            }
        }
    }

    @Override
    protected void init()
    {
        // The monitor starts only after the inherited setup returns without throwing.
        super.init();
        startMonitor();
    }

    @Override
    public void reset()
    {
        // verifyDeviceStable is called only when the registry accepts "10.8" for this agent.
        // Otherwise the check is skipped with a warning.
        if (AgentRegistry.getInstance().hasAgentVersion(deviceInfo.getUniqueId(), "10.8"))
        {
            iosService.verifyDeviceStable(deviceInfo.getSerialNumber());
        }
        else
        {
            log.warn("Cloud agent version does not support 'verifyDeviceStable'. Skipping the check..");
        }
    }

    @Override
    protected void startAutomation()
    {
        String[] idPort = deviceInfo.getUniqueId().split(":");
        String ip = idPort[0];
        int serverPort = Integer.parseInt(idPort[1]);

        AgentTargetedSocketFactory agentTargetedSocketFactory = new AgentTargetedSocketFactory(ip, serverPort, deviceInfo.isAgentSecured());
        // The bridge targets BridgePort.XCTEST for both the device service and the agent port,
        // through a socket factory aimed at the agent host.
        usbmuxConnection = new DeviceIdBridge(deviceInfo.getSerialNumber(), BridgePort.XCTEST, ip, BridgePort.XCTEST.getPort(), agentTargetedSocketFactory);
    }

    @Override
    protected String getClassName()
    {
        return "RemoteIosXcAutomationImpl";
    }

    @Override
    protected void setUpConnection()
    {
        // A local client with a 120000 ms timeout, closed in finally, that shadows the iosService
        // field and leaves it untouched.
        IosDevicesService iosService = null;
        try
        {
            String[] idPort = deviceInfo.getUniqueId().split(":");
            int serverPort = Integer.parseInt(idPort[1]);
            iosService = AgentManagementClientFactory.createIosService(idPort[0], serverPort, 120000, deviceInfo.isAgentSecured());
            // On failure, lastFrontMostAppId keeps its previous value and the error is only
            // logged.
            lastFrontMostAppId = iosService.getCurrentFrontMostApp(deviceInfo.getSerialNumber());
        }
        catch (Exception e)
        {
            _log.warn("Failure. Could not get last frontmost app from " + deviceInfo, e);
        }
        finally
        {
            if (iosService != null)
            {
                AgentManagementClientFactory.closeClient(iosService);
            }
        }

    }

    @Override
    protected boolean launchAppFallback(String bundleId) {
        return IosAppUtils.launchApplication(deviceInfo, bundleId);
    }

    @Override
    public String restartSession() {
        log.info("Starting restart PaltielX process...");
        boolean alreadyAlive = iosService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
        log.info("Is remote XC Connection alive: " + alreadyAlive);
        if (!alreadyAlive) {
            String serverKey = CloudServerManager.getInstance().getActiveServerKey();
            CloudServerManager.getInstance().getCloudServer(serverKey).makeSureIosDeviceInitialized(deviceInfo.getSerialNumber());
            log.info("Created remote XC connection to device: " + deviceInfo.getSerialNumber());
        }
        setAlive(true);
        return null;
    }

    /**
     * Uploads the given bundle with a 300000 ms timeout and keeps the remote path in
     * uploadedAppPath. It returns the bundle id read from the file. If the upload fails, the
     * rethrown error does not carry the IOException message.
     */
    protected String uploadApp(File ipa)
    {
        String[] idPort = deviceInfo.getUniqueId().split(":");
        String ip = idPort[0];
        int serverPort = Integer.parseInt(idPort[1]);
        String appBundleId = IosInstrumentation.readBundleId(ipa);

        UploadFileLogic upload = new UploadFileLogic(ipa, ip, serverPort, 300000L, deviceInfo.isAgentSecured());
        log.info("Install application on remote cloud device");
        try
        {
            uploadedAppPath = upload.upload();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Could not upload ipa file to remote host");
        }

        log.info("Done. Uploaded application on remote cloud device");
        return appBundleId;
    }

    @Override
    public String getDeviceUdid()
    {
        // When there is no client, an empty string is stored as the current app and returned.
        String currentApp = "";
        if (iosService != null)
        {
            currentApp = iosService.getCurrentFrontMostApp(deviceId);
        }
        super.setCurrentApp(currentApp);
        return currentApp;
    }

    @Override
    protected void closeForcibly()
    {
        close(true);
    }

    @Override
    public void close()
    {
        close(false);
    }

    private void close(boolean forcibly)
    {
        stateLock.writeLock().lock();
        try
        {
            log.info("Closing XC connection to device: " + deviceId);
            setAlive(false);
            closed = true;

            try
            {
                String[] idPort = deviceInfo.getUniqueId().split(":");
                int serverPort = Integer.parseInt(idPort[1]);
                log.info("Closing remote XC connection to device: " + deviceInfo.getSerialNumber());
                iosService = AgentManagementClientFactory.createIosService(idPort[0], serverPort, 30000, deviceInfo.isAgentSecured());
                // A forced close needs an agent that the registry accepts for "10.8". Otherwise
                // the ordinary closeXCConnection is used.
                if (forcibly) {
                    if (AgentRegistry.getInstance().hasAgentVersion(deviceInfo.getUniqueId(), "10.8")) {
                        iosService.closeXCConnectionForcibly(deviceInfo.getSerialNumber());
                    } else {
                        log.warn("Cloud agent version does not support 'closeXCConnectionForcibly'. Calling 'closeXCConnection' instead.");
                        iosService.closeXCConnection(deviceInfo.getSerialNumber());
                    }
                } else {
                    iosService.closeXCConnection(deviceInfo.getSerialNumber());
                }
            }
            catch (Exception ex)
            {
                log.warn("Could not close remote XC connection to device: " + deviceInfo.getSerialNumber(), ex);
                // Only this failure path closes the client. After a successful close request, the
                // new client stays in iosService.
                if (iosService != null)
                {
                    AgentManagementClientFactory.closeClient(iosService);
                }
            }

            // The socket is closed whether or not the remote close succeeded.
            if (paltielSocket != null)
            {
                IOUtils.closeQuietly(paltielSocket);
            }

        }
        finally
        {
            stateLock.writeLock().unlock();
        }
    }

    protected void startMonitor()
    {
        monitorThread = new XcConnectionMonitorThread(this, "Monitor iOS XC connection: " + deviceId);
        monitorThread.start();
    }

    @Override
    public boolean isReady()
    {
        IosDevicesService iosService = null;
        try
        {
            String[] idPort = deviceInfo.getUniqueId().split(":");
            int serverPort = Integer.parseInt(idPort[1]);
            iosService = AgentManagementClientFactory.createIosService(idPort[0], serverPort, 60000,
                    deviceInfo.isAgentSecured());
            return iosService.unlockDevice(deviceId);
        }
        catch (Exception e)
        {
            _log.warn("Failure. Unlock device failed " + deviceInfo, e);
            return false;
        }
        finally
        {
            if (iosService != null)
            {
                AgentManagementClientFactory.closeClient(iosService);
            }
        }
    }

    @Override
    public boolean ping()
    {
        // Uses the shared client in iosService, which construction set and close() may have
        // replaced.
        return iosService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
    }
}
