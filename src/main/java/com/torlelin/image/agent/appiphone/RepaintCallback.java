/*
 * Repaints the load thread's panel when the dump it is passed to reports completion through
 * complete().
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.CompletionCallback;

class RepaintCallback implements CompletionCallback
{
    final HierarchyLoadThread loadThread;

    RepaintCallback(final HierarchyLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void complete() {
        this.loadThread.gui.panel.repaint();
    }
}
