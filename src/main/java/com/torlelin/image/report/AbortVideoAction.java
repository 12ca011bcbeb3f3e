/*
 * Toolbar action whose act method forwards straight to the recorder given at construction by
 * calling its abort; the caption and description go to the ActionTracker base.
 */
package com.torlelin.image.report;

import com.torlelin.device.DeviceActionRecorder;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;

class AbortVideoAction extends ActionTracker
{
    final ReportToolBar toolBar;
    final DeviceActionRecorder recorder;

    AbortVideoAction( ReportToolBar r, String cap, String desc, DeviceActionRecorder recorder )
    {
        super( cap, desc );
        this.toolBar = r;
        this.recorder = recorder;
    }

    public void act( ActionEvent evt )
    {
        this.recorder.abort();
    }
}
