/*
 * Bridges one iOS device's screen connection to the supplier's capture pipeline, serving as
 * connection, settings and frame listener. The constructor finds the Device by serial number and
 * reads the image rate and the transition, window and absorb settings once. connect must run
 * before getSerialNumber or openSocket, as it creates the screen client and socket factory those
 * use. Decoded images go to the owner's listener, stream completion goes to the callback, and
 * release drops the owner from the shared instance map. Progress of startup is reported to the
 * device's screen recorder under one label by started, finished and error.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.TunableDeviceProperty;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;

class ScreenClientAdapter implements ValeriaConnection, ScreenSettings, ScreenFrameListener {


    public ScreenClientAdapter(IosScreenshotSupplier owner, DeviceInfo device) {

        this.owner = owner;
        this.deviceInfo = device;
        this.deviceContext = com.torlelin.device.DeviceManager.getInstance().findDevice(deviceInfo.getSerialNumber());
        // The rate limiter starts from the default cloud image rate, parsed as an integer, and
        // getRefreshPeriod and setRefreshPeriod go through it.
        this.rateLimiter = new DeviceImageRate(Integer.parseInt(TunableDeviceProperty.IMAGE_RATE_IOS.getDefaultCloudValue()), deviceContext);
        this.retriesInTransition = deviceContext.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION);
        this.transitionThreshold = deviceContext.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD);
        // The property is cast to byte, so only its low 8 bits are kept.
        this.windowSize = (byte) deviceContext.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_WINDOW_SIZE);
        this.absorbTimeout = deviceContext.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT);
    }

    public void started() {
        // started, finished and error must use the same label text to update one recorder entry.
        deviceContext.getScreenRecorder().updateProgress("\t3.4.7 Screen Server Started");
    }

    public void finished() {
        deviceContext.getScreenRecorder().setPropertyValue("\t3.4.7 Screen Server Started", "Success");
    }

    @Override
    public void error(Exception ex) {
        deviceContext.getScreenRecorder().setPropertyError("\t3.4.7 Screen Server Started", "Failure", ex);
    }

    @Override
    public void onRawFrame(byte[] bytes) {

    }

    @Override
    public void onImage(BufferedImage img) {
        // Images arriving while no listener is set are dropped.
        if (owner.screenListener != null) {
            owner.screenListener.newScreen(img);
        }
    }

    @Override
    public void release() {
        // Uses the same lock as getInstance, so the next getInstance for this device builds a new
        // supplier.
        synchronized (IosScreenshotSupplier.class) {
            IosScreenshotSupplier.instances.remove(deviceInfo);
        }
    }

    @Override
    public long getRefreshPeriod() {
        return rateLimiter.get();
    }

    public int getRetriesInTransition() {
        return retriesInTransition;
    }

    public int getTransitionThreshold() {
        return transitionThreshold;
    }

    public byte getWindowSize() {
        return windowSize;
    }

    public int getAbsorbTimeout() {
        return absorbTimeout;
    }

    @Override
    public String getDeviceSerialNumber() {
        return deviceInfo.getSerialNumber();
    }

    @Override
    public void setRefreshPeriod(long rate) {
        rateLimiter.set(rate);

    }

    public boolean isPaused() {
        // Always false, so capture is never paused from here.
        return false;
    }

    /** Decoded frames, in full color, unfiltered, with no flags, in session 0. */
    @Override
    public boolean usesRawFrames() {
        return false;
    }

    @Override
    public int getColorMode() {
        return 0;
    }

    @Override
    public int getFilterMode() {
        return 0;
    }

    @Override
    public byte getFlags() {
        return 0;
    }

    @Override
    public int getSessionId() {
        return 0;
    }

    @Override
    public void onCompleted() {
        // The volatile callback is read once into a local, so the null check and the call use the
        // same listener even if setCallback runs in between.
        ScreenFrameListener target = callback;
        if (target != null) {
            target.onCompleted();
        }
    }

    @Override
    public void setListener(com.torlelin.device.ios.screen.ScreenListener listener) {
        owner.setListener(listener);
    }

    /** Also told when the stream completes. */
    @Override
    public void setCallback(ScreenFrameListener callback) {
        this.callback = callback;
    }

    private volatile ScreenFrameListener callback;
    private IosScreenClient screenClient;
    private AgentTargetedSocketFactory socketFactory;

    @Override
    public void connect(String host, int remotePort) {
        // Both objects use the same host, port and secured setting from the device info.
        screenClient = new IosScreenClient(remotePort, host, deviceInfo.getSerialNumber(), 3, deviceInfo.isAgentSecured());
        socketFactory = new AgentTargetedSocketFactory(host, remotePort, deviceInfo.isAgentSecured());
    }

    @Override
    public String getSerialNumber() throws IOException {
        // Returns the JSON metadata of one sliced image fetched from the client, or null when none
        // comes back.
        IosSlicedImage slicedImage = screenClient.getOneSlicedImage();
        if (slicedImage != null) {
            return slicedImage.getJsonMetadata();
        }
        return null;
    }

    @Override
    public void close() {
        // Only the screen client is closed; close before connect does nothing.
        if (screenClient != null){
            screenClient.close();
        }
    }

    @Override
    public Socket openSocket(String host, int remotePort) throws IOException {
        return socketFactory.createSocket(host, remotePort);
    }

    private DeviceInfo deviceInfo;
    private Device deviceContext;
    private DeviceImageRate rateLimiter;
    final IosScreenshotSupplier owner;
    private final int retriesInTransition, transitionThreshold;
    private final byte windowSize;
    private final int absorbTimeout;

}
