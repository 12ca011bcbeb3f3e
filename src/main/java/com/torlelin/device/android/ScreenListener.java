/*
 * Receives minicap frames for ScreenshotTool. Each frame sets frameReceived, is written to disk as
 * a JPEG, and is decoded to an image whose result is not kept. onStop sets the finished flag that
 * ScreenshotTool.main polls, then queries the agent about this listener and ignores any error.
 */
package com.torlelin.device.android;

import com.torlelin.device.android.minicap.AgentFactory;
import com.torlelin.device.android.minicap.IMinicapClientListener;
import com.torlelin.utils.Lambdas;

import java.util.concurrent.atomic.AtomicBoolean;

final class ScreenListener implements IMinicapClientListener {
    final AtomicBoolean frameReceived;
    final AtomicBoolean finished;
    final AgentFactory manager;
    final String serial;

    ScreenListener(AtomicBoolean frameReceived, AtomicBoolean differentOrientation, AgentFactory manager, String serial) {
        this.frameReceived = frameReceived;
        // The constructor's differentOrientation flag is stored as finished; main polls this same
        // object.
        this.finished = differentOrientation;
        this.manager = manager;
        this.serial = serial;
    }

    @Override
    public void onNewScreen(int bufferIndex, ScreenDraw frame) {
        frameReceived.set(true);

        // save the raw frame to disk
        ScreenshotTool.saveScreenshot(frame.getIndex(), frame.getResetInstraction().getData());

        // also decode the frame into an image:
        ScreenshotTool.convertImage(frame, frame.getIndex());
    }

    @Override
    public void onStop() {
        finished.set(true);
        // The hasState result is discarded, and the empty handler swallows any exception, so
        // onStop itself never throws.
        Lambdas.runHandled(() -> manager.openAgent(serial, null).hasState(this), ex -> { });
    }

}
