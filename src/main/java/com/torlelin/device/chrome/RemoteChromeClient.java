package com.torlelin.device.chrome;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;

import java.util.List;

/**
 * The browser on a remote device, driven through the agent's Android service for its serial.
 */
public class RemoteChromeClient implements ChromeClient {

   private final String serialNumber;
   private final AndroidDevicesService devicesService;

   /**
    * The unique id has the form "host:port" of the agent.
    */
   public RemoteChromeClient(String serialNumber, String uniqueId, boolean secured, long timeout) {
      this.serialNumber = serialNumber;
      this.devicesService = AgentManagementClientFactory.createAndroidService(uniqueId.split(":")[0],
            Integer.parseInt(uniqueId.split(":")[1]), (int) timeout, secured);
   }

   @Override
   public void navigate(String url) {
      devicesService.chromeDriverNavigate(serialNumber, url);
   }

   @Override
   public String executeJavaScript(String script, long timeoutMillis) {
      return devicesService.chromeDriverExecuteScript(serialNumber, script, timeoutMillis);
   }

   /**
    * Polls the page state every 200 ms until it is complete or the time is up.
    */
   @Override
   public boolean waitForPageToLoad(long timeoutMillis) {
      long end = System.currentTimeMillis() + timeoutMillis;
      while (System.currentTimeMillis() < end) {
         try {
            if ("complete".equals(executeJavaScript("document.readyState", Math.max(1, end - System.currentTimeMillis())))) {
               return true;
            }
            Thread.sleep(200);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
         } catch (RuntimeException e) {
            // not ready yet
         }
      }
      return false;
   }

   @Override
   public void close() {
      devicesService.chromeDriverClose(serialNumber);
   }

   @Override
   public boolean isCurrentTabActive(int ttl) {
      try {
         return executeJavaScript("1", ttl) != null;
      } catch (RuntimeException e) {
         return false;
      }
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
      return devicesService.chromeDriverSwitchToTab(serialNumber, tabId);
   }
}
