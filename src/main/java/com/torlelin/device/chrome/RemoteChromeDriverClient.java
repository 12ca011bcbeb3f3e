package com.torlelin.device.chrome;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.android.BrowserDriver;

import java.util.List;

/**
 * Every call goes to the agent's Android service for this device serial; nothing is held locally.
 */
public class RemoteChromeDriverClient implements BrowserDriver {

    private final String serialNumber;
    private final AndroidDevicesService devicesService;

    public RemoteChromeDriverClient(DeviceInfo deviceInfo){
        this.serialNumber = deviceInfo.getSerialNumber();
        String uniqueId = deviceInfo.getUniqueId();

        // The unique id must have the form "host:port". Without a colon the index 1 access throws,
        // and a port that is not a number makes parseInt throw. The 60000 is passed straight to
        // the service factory.
        this.devicesService = AgentManagementClientFactory.createAndroidService(uniqueId.split(":")[0],
                Integer.parseInt(uniqueId.split(":")[1]),60000,deviceInfo.isAgentSecured());
    }


    @Override
    public String executeScript(String script, long timeout){
        return devicesService.chromeDriverExecuteScript(serialNumber,script,timeout);
    }

    @Override
    public void navigate(String url) {
        devicesService.chromeDriverNavigate(serialNumber,url);
    }

    @Override
    public void close() {
        devicesService.chromeDriverClose(serialNumber);
    }

    /**
     * get and navigate go to the same service call.
     */
    @Override
    public void get(String url) {
        devicesService.chromeDriverNavigate(serialNumber,url);
    }

    @Override
    public String getActiveTabId() {
        return devicesService.chromeDriverGetActiveTabId(serialNumber);
    }

    @Override
    public List<String> getTabIdList() {
        return devicesService.chromeDriverGetTabIdList(serialNumber);
    }

    @Override
    public boolean switchToTab(String tabId) {
        return devicesService.chromeDriverSwitchToTab(serialNumber,tabId);
    }


}
