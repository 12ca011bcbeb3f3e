package daemon.android;

import com.torlelin.cloudagent.api.AgentManagementService;

/**
 * A device behind a cloud agent that the local adb server stand-in (ADBForwarderHandler) serves,
 * with what it is served for.
 */
public class ARDevice
{
   public enum RemotePurpose
   {
      DEBUG, APPIUM
   }

   private final String serialNumber;
   private final RemotePurpose purpose;
   private final AgentManagementService agent;
   private final String remoteAddress;
   private final int agentPort;
   private final boolean secured;
   private volatile String status;
   private volatile int adbPort = -1;

   public ARDevice( String serialNumber, RemotePurpose purpose, AgentManagementService agent, String remoteAddress,
         int agentPort, String status, boolean secured )
   {
      this.serialNumber = serialNumber;
      this.purpose = purpose;
      this.agent = agent;
      this.remoteAddress = remoteAddress;
      this.agentPort = agentPort;
      this.status = status;
      this.secured = secured;
   }

   public String getSerialNumber()
   {
      return serialNumber;
   }

   public boolean isForDebug()
   {
      return purpose == RemotePurpose.DEBUG;
   }

   public boolean isForAppium()
   {
      return purpose == RemotePurpose.APPIUM;
   }

   public String getRemoteAddress()
   {
      return remoteAddress;
   }

   public int getAgentPort()
   {
      return agentPort;
   }

   public boolean isSecured()
   {
      return secured;
   }

   /** The adb state shown to local adb clients: "device" until the agent reports another. */
   public String getStatus()
   {
      return status == null || status.isEmpty() ? "device" : status;
   }

   public void setStatus( String status )
   {
      this.status = status;
   }

   /** The port of the agent's adb server, asked from the agent once. */
   public int getAdbPort()
   {
      if ( adbPort < 0 ) {
         adbPort = agent.getAndroidPort();
      }
      return adbPort;
   }
}
