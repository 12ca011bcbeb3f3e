/*
 * Lazily created single instance that forwards every agent request and shutdown to a
 * MinicapRegistry held through the AgentProvider interface.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.utils.Lazy;

public class AgentFactory {
   private static final Lazy<AgentFactory> INSTANCE = Lazy.of(AgentFactory::new);

   private final AgentProvider delegate = new MinicapRegistry();

   public static AgentFactory getInstance() {
      return INSTANCE.get();
   }

   public MinicapService openAgent(String serialNumber, DeviceLogger deviceLog, IDevice dev, CommandRunner session) {
      // Fills in the lifecycle configuration from AppConfiguration's device API setting before
      // delegating.
      return delegate.openAgent(serialNumber, deviceLog, AppConfiguration.getInstance().getDeviceApi(), dev, session);
   }

   public MinicapService openAgent(String serialNumber, CommandRunner session) {
      return delegate.openAgent(serialNumber, session);
   }

   public static void shutdown() {
      // Shutdown is forwarded only when peekValue returns an instance.
      AgentFactory inst = INSTANCE.peekValue();
      if (inst != null)
         inst.delegate.shutdown();
   }

   private AgentFactory() {
   }
}
