/*
 * Implements the Android device interface for a device attached to a remote host machine: almost
 * every call forwards to one AndroidDevicesService client, passing this device's serial number.
 * The client is created once in the constructor, with a timeout argument of 120000, and is reused
 * by every call. File transfers also talk to that host and port: pushFile uploads the local file
 * before asking the service to place it, and pullFile has the host stage the device file, then
 * downloads it over HTTP or HTTPS. getSyncService and getDevice throw instead of returning ddmlib
 * objects.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;
import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AndroidRemoteDevice implements AndroidDevice {
    private final String serialNumber;
    private final String host;
    private final int port;
    private final AndroidDevicesService service;
    private final boolean secure;
    public static Logger _log = Log4jConfig.getLogger(AndroidRemoteDevice.class);
    /**
     * Null until isEmulator first runs, then holds that answer so later calls skip the remote
     * query.
     */
    private AtomicBoolean emulatorFlag = null;

    public AndroidRemoteDevice(String host, int port, boolean secure, String serialNumber) {
        this.serialNumber = serialNumber;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.service = AgentManagementClientFactory.createAndroidService(host, port, 120000, secure);
    }

    @Override
    public String getDeviceSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public SyncService getSyncService() {
        // Always throws a RuntimeException, as getDevice does, so this class hands out no ddmlib
        // objects.
        throw new RuntimeException("*****Do not use");
    }

    @Override
    public IDevice getDevice() {
        throw new RuntimeException("*****Do not use");
    }

    @Override
    public String getProperty(String name) {
        return service.getDeviceProperty(serialNumber, name);
    }

    @Override
    @Deprecated
    public Map<String, String> getProperties() {
        return service.getProperties(serialNumber);
    }

    @Override
    public boolean isOnline() {
        return service.isOnline(serialNumber);
    }

    @Override
    public boolean isEmulator() {
        if (emulatorFlag == null)
            emulatorFlag = new AtomicBoolean(service.isEmulator(serialNumber));
        return emulatorFlag.get();
    }

    @Override
    public boolean isOffline() {
        return service.isOffline(serialNumber);
    }

    @Override
    public String executeShell(String command, long timeout) {
        return service.executeShellCommand(serialNumber, command, timeout);
    }

    @Override
    public byte[] getScreenshot() {
        return service.getDeviceScreenshot(serialNumber);
    }

    @Override
    public void createForward(int localPort, int remotePort) {
        service.createForward(serialNumber, localPort, remotePort);
    }

    @Override
    public void removeForward(int localPort, int remotePort) {
        service.removeForward(serialNumber, localPort, remotePort);
    }

    @Override
    public void pushFile(String sourcePcPath, String destinationDevicePath) {
        // The upload goes to the same host, port and scheme as the service, with a timeout
        // argument of 300000; the value upload returns is what the service gets to locate the
        // uploaded file.
        UploadFileLogic uploadFileLogic = new UploadFileLogic(new File(sourcePcPath), host, port, 300000L, secure);
        try {
            service.pushFile(serialNumber, uploadFileLogic.upload(), destinationDevicePath);
        } catch (IOException e) {
            // Wrapped as unchecked since this method declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void pullFile(String sourceDevicePath, String destinationPcPath) {
        String fileDownloadURL = null;
        try {
            String fileName = service.pullFilePathToDHM(serialNumber, sourceDevicePath);
            fileDownloadURL = (secure ? "https://" : "http://") + host + ":" + port + "/remoting/downloadAndroidFile?fileName=" + fileName;
            FileDownloader.downloadToFile(new URL(fileDownloadURL), destinationPcPath);
        } catch (Exception e) {
            // Every failure is only logged and the method returns normally; if staging failed, the
            // logged URL is null.
            _log.error("Cannot download Android file from device host machine: " + fileDownloadURL, e);
        }
    }

    @Override
    public void startEventListener() {
        service.startCollectingDeviceEvents(serialNumber);
    }

    @Override
    public String readEvents() {
        return service.getCollectedDeviceEvents(serialNumber);
    }

    @Override
    public boolean isARM() {
        // Only an ABI containing x86 counts as non-ARM: x86_64 gives false, arm64-v8a gives true,
        // and a missing property (null) also gives true.
        String cpuAbi = this.getProperty(AndroidProp.CPU_ABI.get());
        if ((cpuAbi != null) && (cpuAbi.contains("x86"))) return false;
        return true;
    }

    @Override
    public String getSystemProperty(String name) {
        return service.getDeviceSystemProperty(serialNumber, name);
    }

    @Override
    public String install(String packageSourcePath, boolean reinstall, String... extraArgs) {
        try {
            // Returns null on success; an InternalException from the service is turned into its
            // message as the return value.
            service.installPackage(serialNumber, packageSourcePath, reinstall, extraArgs);
            return null;
        } catch (InternalException ex) {
            return ex.getMessage();
        }
    }

    @Override
    public String uninstallPackage(String packageName) {
        return service.uninstallPackage(serialNumber, packageName);
    }

    @Override
    public void reboot(String into) {
        service.rebootDevice(serialNumber, into);
    }

    @Override
    public Future<Integer> getBattery() {
        return service.getBattery(serialNumber);
    }

    @Override
    public String getLanguage() {
        return service.getLanguage(serialNumber);
    }

    @Override
    public String getName() {
        return service.getName(serialNumber);
    }
}
