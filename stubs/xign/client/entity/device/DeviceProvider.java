// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.device;

import java.util.List;

public interface DeviceProvider {
   List<ADPDevice> listDevices();

   void addDevice( String udid, String name );
}
