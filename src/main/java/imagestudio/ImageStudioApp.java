package imagestudio;

import imagestudio.app.controller.ApplicationController;

import javax.swing.JToggleButton;

import com.torlelin.device.Device;

/**
 * Stand-in for the studio application: its main frame and the main panel, whose tabs each show
 * one device. The studio's windows are not part of this program, so no device tab is ever open:
 * getActiveTab() returns null, and callers that need a device report that none is available.
 */
public class ImageStudioApp
{
   public static final ImageStudioApp instance = new ImageStudioApp();

   public static ImageStudioApp getInstance()
   {
      return instance;
   }

   /** The main frame, or null when there is no display. */
   public ApplicationController.MainFrame getMainFrame()
   {
      return ApplicationController.getInstance().getFrame();
   }

   public MainPanel getMainWindow()
   {
      return MainPanel.getInstance();
   }

   /** The main window's panel: the device tabs and the manual report controls. */
   public static class MainPanel
   {
      private static final MainPanel panel = new MainPanel();

      private DeviceReportsComponent reportsComponent;

      public static MainPanel getInstance()
      {
         return panel;
      }

      /** The selected device tab; no device tab is open in this program, so null. */
      public DeviceTab getActiveTab()
      {
         return null;
      }

      public synchronized DeviceReportsComponent getDeviceReportsComponent()
      {
         if ( reportsComponent == null )
         {
            reportsComponent = new DeviceReportsComponent();
         }
         return reportsComponent;
      }
   }

   /** A tab of the main panel, showing one device. */
   public interface DeviceTab
   {
      Device getDevice();
   }

   /** The manual report controls of the main panel. */
   public static class DeviceReportsComponent
   {
      private final ReportSwitchButton reportSwitchButton = new ReportSwitchButton();

      public ReportSwitchButton getReportSwitchButton()
      {
         return reportSwitchButton;
      }
   }

   /** The toggle that turns manual reporting on and off. */
   public static class ReportSwitchButton extends JToggleButton
   {
      private static final long serialVersionUID = 1L;

      /** Shows the given reporting state without firing the toggle's action. */
      public void synchronizeWithState( boolean reporting )
      {
         getModel().setSelected( reporting );
      }
   }
}
