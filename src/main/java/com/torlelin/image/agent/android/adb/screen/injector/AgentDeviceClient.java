package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.android.instrumentation.AndroidInstrumentationInjector;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Instrumentation client for an app on a device of a cloud agent of version 11 or newer: the
 * instrumentation is launched through the agent's shell, and its device port is forwarded to a
 * free agent port that is reached through an agent tunnel.
 */
class AgentDeviceClient extends AndroidInstrumentationInjector {

   private final AndroidDevicesService devicesService;
   private final String serial;
   private final int agentPort;
   private final int devicePort;
   private final InetSocketAddress address;

   AgentDeviceClient(DeviceInfo deviceInfo, String packageName, String locale, int timeout, String version, boolean disableSecurityMode) throws IOException {
      CloudAgentClient agent = AbstractAndroidDevice.resolveAgent(deviceInfo);
      if (agent == null) {
         throw new IOException("No cloud agent found for " + deviceInfo.getUniqueId());
      }
      String[] hostPort = deviceInfo.getUniqueId().split(":");
      this.timeout = timeout;
      this.serial = deviceInfo.getSerialNumber();
      this.devicesService = AgentManagementClientFactory.createAndroidService(hostPort[0], Integer.parseInt(hostPort[1]), 60 * 1000, deviceInfo.isAgentSecured());
      this.agentPort = agent.getAgentManagementService().getFreePort();
      // the instrumentation listens on the device under the same port number as the agent side
      this.devicePort = agentPort;
      String lang = locale != null && locale.contains(";lang=") ? locale.split(";lang=")[1] : null;
      String cmd = "am instrument -e port " + devicePort + " -e timeout " + timeout + (lang != null ? (" -e lang " + lang) : "")
            + " -e disableSecurityMode " + disableSecurityMode + (version != null ? (" -e seeTestVersion " + version) : "") + " "
            + InstrumentationUtils.getTestPackageName(packageName) + "/com.torlelin.android.ServerInstrumentation";
      String result = devicesService.executeShellCommand(serial, cmd, 30000);
      _log.info("LAUNCH: " + result);
      if (result != null && result.contains("INSTRUMENTATION_FAILED:")) {
         throw new InternalException(null, "Launch Instrumentation failed. Please verify that the instrumented application is installed on the device", InternalException.OPERATION_FAILURE);
      }
      devicesService.createForward(serial, agentPort, devicePort);
      address = new InetSocketAddress(hostPort[0], agent.openTunnel("instrumentation", serial, agentPort));
   }

   @Override
   public synchronized void init() {
      if (connected) {
         return;
      }
      try {
         socket = new Socket(address.getAddress(), address.getPort());
         openStreams();
         connected = true;
      } catch (IOException e) {
         throw new InternalException(e, "Failed to connect to the instrumentation at " + address, InternalException.OPERATION_FAILURE);
      }
   }

   @Override
   public synchronized void close() {
      super.close();
      try {
         devicesService.removeForward(serial, agentPort, devicePort);
      } catch (Exception e) {
         _log.warn("cannot remove instrumentation forwarding on the agent", e);
      }
   }
}
