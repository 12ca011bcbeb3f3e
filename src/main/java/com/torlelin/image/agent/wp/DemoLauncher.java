package com.torlelin.image.agent.wp;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;

import java.awt.Dimension;

final class DemoLauncher
  implements Runnable
{
  public void run()
  {
    try
    {
      DeviceInfo localDeviceInfo = new DeviceInfo("Lumia 930", "123176351782", DeviceType.IOS);
      localDeviceInfo.setHost("usb");

      AbstractDevice localWpUiHandler = new WpUiHandler(localDeviceInfo);

      WPScreenDialog localWPScreenDialog = new WPScreenDialog(localWpUiHandler);
      localWpUiHandler.getDeviceState().attachDialog(localWPScreenDialog);
      localWPScreenDialog.setTitle("DEMO - Lumia 930");
      localWPScreenDialog.setDefaultCloseOperation(0);
      localWPScreenDialog.addWindowListener(new DemoWindowListener(this, localWPScreenDialog));
      localWPScreenDialog.setPreferredSize(new Dimension(480, 640));
      localWPScreenDialog.pack();
      localWPScreenDialog.setLocationRelativeTo(null);
      localWPScreenDialog.setVisible(true);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }
}
