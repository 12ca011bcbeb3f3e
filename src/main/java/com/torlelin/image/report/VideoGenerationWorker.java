/*
 * SwingWorker behind the toolbar's video button that finishes a device recording: it stops the
 * recording, reveals the resulting file in the system file browser and, on completion, restores
 * the button. The recorder stopped is the one found in DialogRegistry under the device's serial
 * number and the VideoUi key, while done reads the recorder given at construction to choose the
 * button's icon and tooltip.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceActionRecorder;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MainWindow;
import imagestudio.MessageDialog;

import java.awt.Desktop;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.SystemUtils;

class VideoGenerationWorker extends SwingWorker
{
    final ReportToolBar toolBar;
    final Device device;
    final MainWindow progressDialog;
    final DeviceActionRecorder recorder;

    VideoGenerationWorker( ReportToolBar r, Device d, MainWindow dialog, DeviceActionRecorder recorder )
    {
        this.toolBar = r;
        this.device = d;
        this.progressDialog = dialog;
        this.recorder = recorder;
    }

    protected String generateVideo() throws Exception
    {
        String UDID = device.getDeviceInfo().getSerialNumber();
        DeviceActionRecorder actionHandler = (DeviceActionRecorder)DialogRegistry.getInstance().find(UDID, DialogKey.VideoUi);
        // The button and the modal dialog are changed on the event thread while this worker stops
        // the recording.
        SwingUtilities.invokeLater(() -> {
            toolBar.videoButton.setEnabled(false);
            toolBar.videoButton.setToolTipText("Generating Video File");
            this.progressDialog.setVisible(true);
        });
		
        String pathToFile = actionHandler.stopRecording(5000L);
        // A null path means stopping gave no file, so the user is told and nothing is opened.
        if (null == pathToFile)
        {
            SwingUtilities.invokeLater(() -> MessageDialog.showMessage("Video Generation Aborted"));
            return null;
        }
        // A name ending in mp4.ogg loses its .ogg part; for example clip.mp4.ogg becomes clip.mp4.
        if (pathToFile.endsWith("mp4.ogg"))
        {
            pathToFile = pathToFile.substring(0, pathToFile.lastIndexOf(".ogg"));
        }
        if (SystemUtils.IS_OS_WINDOWS)
        {
            // On Windows, explorer's /select switch opens the folder with the file highlighted;
            // elsewhere the file's URI goes to the desktop browser, but only if the platform
            // supports it.
            Runtime.getRuntime().exec("explorer.exe /select," + pathToFile);
        }
        else if (Desktop.isDesktopSupported())
        {
            Desktop.getDesktop().browse(new File(pathToFile).toURI());
        }
        ReporterFacade.getInstance().showStatusMessage("Browsing to Video File: " + pathToFile);
        return null;
	}
	  
	protected void done()
	{
		// done runs on the event thread after the background work, so the dialog shown earlier is
		// closed and the button re-enabled whether generation succeeded, aborted or threw.
		this.progressDialog.dispose();
		this.toolBar.videoButton.setEnabled(true);
		// The stop icon shows while the recorder is still running, the plain video icon once it
		// has stopped.
		boolean isRecording =! this.recorder.isStopped();
		this.toolBar.videoButton.setIcon(isRecording ? this.toolBar.videoStopIcon : this.toolBar.videoIcon);
		this.toolBar.videoButton.setToolTipText(this.toolBar.getVideoToolTip(isRecording));
	}
	  
	protected Object doInBackground() throws Exception
	{
		return generateVideo();
    }
}
