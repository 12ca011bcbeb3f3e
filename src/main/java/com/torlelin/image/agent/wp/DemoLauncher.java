/*
 * Runs a standalone demo. It builds a device with host "usb", wraps it in a WpUiHandler and
 * attaches a WPScreenDialog to the device state. The dialog is shown centred at a preferred
 * 480x640, and any setup exception is only printed.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;

import java.awt.Dimension;

import javax.swing.WindowConstants;

final class DemoLauncher
  implements Runnable
{
  public void run()
  {
    try
    {
      DeviceInfo deviceInfo = new DeviceInfo("Lumia 930", "123176351782", DeviceType.IOS);
      deviceInfo.setHost("usb");

      AbstractDevice device = new WpUiHandler(deviceInfo);

      WPScreenDialog dialog = new WPScreenDialog(device);
      device.getDeviceState().attachDialog(dialog);
      dialog.setTitle("DEMO - Lumia 930");
      // Default closing is turned off so that DemoWindowListener alone handles the close,
      // disposing the dialog and ending the JVM.
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      dialog.addWindowListener(new DemoWindowListener(this, dialog));
      dialog.setPreferredSize(new Dimension(480, 640));
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
