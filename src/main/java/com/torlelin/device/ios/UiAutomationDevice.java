/*
 * Drives UI automation on one iOS device by installing a script agent app and starting an
 * instruments session that runs a JavaScript payload. Construction reads the script, reinstalls
 * the agent through restartSession, starts instruments with the agent's bundle id, and waits for
 * it. reconnect repeats these steps after close. close and reconnect change state under the write
 * lock of stateLock, and pressHomeButton closes the session when the home key cannot be sent.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.MayflyInstaller;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class UiAutomationDevice extends AbstractIosUiAutomation {

    protected final static AtomicLong idCounter = new AtomicLong(0);

    private InstrumentsConnection deviceAgent;

    /**
     * Stores the version before init runs; getDeviceUdid compares against it.
     */
    UiAutomationDevice(DeviceInfo deviceInfo, IosUsbmuxDevice listener, boolean firstOpening, DeviceGenericInfo deviceGenericInfo) {
        super(deviceInfo, listener);
        this.version = deviceGenericInfo.getVersion();
        init(firstOpening);
    }

    /**
     * A script file under bin/native takes precedence over the packaged resource. Either way, the
     * text is passed through injectProperties before use.
     */
    private void init(boolean firstOpening) {
        String jsData;
        try {
            File hidSupport2File = new File("bin/native/hidsupport2.js");
            String js;
            if (!hidSupport2File.exists()) {
                js = readResource("/com/torlelin/device/ios/hidsupport2.js");
            } else {
                js = FileUtils.readFileToString(hidSupport2File);
            }
            jsData = injectProperties(js);
        } catch (IOException e) {
            throw new RuntimeException("Could not read JS content.");
        }
        // The agent must be installed before startInstruments, because its bundle id comes from
        // restartSession.
        String scriptBundleId = restartSession();
        deviceAgent = InstrumentsConnection.getConnection(deviceId);
        try {
            deviceAgent.startInstruments(scriptBundleId, jsData, this.instrumentsConnection);
        } catch (RuntimeException | Error e) {
            InstrumentsConnection.releaseConnection(deviceId);
            throw e;
        }
        waitForInstruments(true, firstOpening);
    }

    @Override
    public String restartSession() {
        InstrumentsConnection.getConnection(deviceId).killProcessesByName("ScriptAgent");
        for (AppInfo appInfo : DeviceUtils.getApplicationsInfo(deviceId)) {
            if (appInfo.getBundleExecutable().equals("Paltiel")) {
                try {
                    DeviceUtils.uninstallApplication(appInfo.getBundleId(), deviceId);
                } catch (Exception ignored) {

                }
            }
        }
        File agentFile = null;
        try {
            agentFile = profile.getDefaultBundle();
        } catch (Exception e) {
            throw new InternalException(e, "Unable to create Paltiel", InternalException.INTERNAL_ERROR);
        }
        DeviceUtils.installApplication(agentFile.getAbsolutePath(), deviceId);
        return IosInstrumentation.readBundleId(agentFile);

    }

    /**
     * Assigns the provisioning profile to the device first. Mayfly is then installed only when
     * missing, while the default bundle is installed every time.
     */
    protected void installBridgeApp() {
        ProvisioningProfileManager.assignProfileToDevice(profile.getDefaultBundle().getPath(), deviceInfo);
        MayflyInstaller.installIfMissing(deviceId);
        DeviceUtils.installApplication(profile.getDefaultBundle().getAbsolutePath(), deviceId);
    }

    @Override
    public String getDeviceUdid() {
        String currentApplicationBundleName = InstrumentsConnection.getConnection(deviceId).getCurrentBundleId();
        if (DeviceUtils.parseVersionNumber(version) < 8.0) {
            return currentApplicationBundleName != null ? currentApplicationBundleName : execute("UIATarget.localTarget().frontMostApp().bundleID()", 1000);
        }
        return currentApplicationBundleName;
    }

    @Override
    public void pressHomeButton() {
        // Acts only while both the agent and the instruments connection are open. If sending the
        // key fails, the whole automation is closed.
        if (!deviceAgent.isClosed() && !instrumentsConnection.isClosed()) {
            try {
                deviceAgent.sendHome();
            } catch (Exception e) {
                _log.error("Could not simulate home button.");
                close();
            }
        }
    }

    @Override
    public void close() {
        stateLock.writeLock().lock();
        try {
            _log.info("UIAutomation " + this + " " + deviceId + " is closing.");
            setAlive(false);
            closed = true;
            if (instrumentsConnection != null) {
                instrumentsConnection.setClosed(true);
            }
            if (deviceAgent != null) {
                deviceAgent.close();
            }
            if (permanentSocket != null) {
                IOUtils.closeQuietly(permanentSocket);
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void reconnect(boolean firstOpening) {
        stateLock.writeLock().lock();
        try {
            _log.info("Reinit of instruments connection to " + deviceId);
            // A new connection handler is built after close and before init, because init passes
            // instrumentsConnection to startInstruments. closed is cleared only after init
            // succeeds, and a known model (iphoneType above -1) is applied again.
            close();
            instrumentsConnection = new InstrumentsConnectionHandler(this);
            init(firstOpening);
            closed = false;
            if (iphoneType > -1) {
                setIphoneModel(iphoneType);
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

}
