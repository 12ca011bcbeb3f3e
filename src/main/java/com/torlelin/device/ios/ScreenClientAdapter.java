package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceProperty2;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.image.BufferedImage;
import java.net.Socket;

class ScreenClientAdapter implements ValeriaConnection, ScreenSettings, ScreenListener2 {


    public ScreenClientAdapter(IosScreenshotSupplier owner, DeviceInfo device) {

        this.owner = owner;
        this.deviceInfo = device;
        this.deviceContext = com.torlelin.device.DeviceManager.getInstance().findDevice(deviceInfo.getSerialNumber());
        this.rateLimiter = new DeviceImageRate(Integer.parseInt(DeviceProperty2.IMAGE_RATE_IOS.getDefaultCloudValue()), deviceContext);
        this.retriesInTransition = deviceContext.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION);
        this.transitionThreshold = deviceContext.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD);
        this.windowSize = (byte) deviceContext.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_WINDOW_SIZE);
        this.absorbTimeout = deviceContext.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT);
    }

    public void started() {
        deviceContext.getScreenRecorder().startStep("\t3.4.7 Screen Server Started");
    }

    public void finished() {
        deviceContext.getScreenRecorder().endStep("\t3.4.7 Screen Server Started", "Success");
    }

    @Override
    public void error(Exception ex) {
        deviceContext.getScreenRecorder().failStep("\t3.4.7 Screen Server Started", "Failure", ex);
    }

    @Override
    public void onBytes(byte[] bytes) {

    }

    @Override
    public void onImage(BufferedImage img) {
        if (owner.screenListener != null) {
            owner.screenListener.newScreen(img);
        }
    }

    @Override
    public void removeFromCache() {
        synchronized (IosScreenshotSupplier.class) {
            IosScreenshotSupplier.instances.remove(deviceInfo);
        }
    }

    @Override
    public long getRate() {
        return rateLimiter.get();
    }

    @Override
    public int getRetriesInTransition() {
        return retriesInTransition;
    }

    @Override
    public int getTransitionThreshold() {
        return transitionThreshold;
    }

    @Override
    public byte getWindowSize() {
        return windowSize;
    }

    @Override
    public int getAbsorbTimeout() {
        return absorbTimeout;
    }

    @Override
    public String getDeviceSerialNumber() {
        return deviceInfo.getSerialNumber();
    }

    @Override
    public void setRate(long rate) {
        rateLimiter.set(rate);

    }

    @Override
    public boolean isPaused() {
        return false;
    }

    private IosScreenClient screenClient;
    private AgentTargetedSocketFactory socketFactory;

    @Override
    public void connect(String host, int remotePort) {
        screenClient = new IosScreenClient(remotePort, host, deviceInfo.getSerialNumber(), 3, deviceInfo.isAgentSecured());
        socketFactory = new AgentTargetedSocketFactory(host, remotePort, deviceInfo.isAgentSecured());
    }

    @Override
    public String getSerialNumber() {
        IosSlicedImage slicedImage = screenClient.getOneSlicedImage();
        if (slicedImage != null) {
            return slicedImage.getJsonMetadata();
        }
        return null;
    }

    @Override
    public void close() {
        if (screenClient != null){
            screenClient.close();
        }
    }

    @Override
    public Socket openSocket(String host, int remotePort) {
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
