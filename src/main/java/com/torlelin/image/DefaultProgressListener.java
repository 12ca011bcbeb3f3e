/*
 * Supplies a do-nothing ProgressListener: bounds and progress updates are ignored, and
 * setProgressStat with a message always returns false.
 */
package com.torlelin.image;

import com.torlelin.utils.ProgressListener;

class DefaultProgressListener implements ProgressListener {
    /**
     * Public and mutable so any holder can request cancellation; isCancled returns it unchanged.
     */
    public boolean cancelled = false;

    @Override
    public void setMinMaxBounds(int minProgress,
                                int maxProgress) {

    }

    @Override
    public boolean setProgressStat(int progress,
                                   String message) {
        return false;
    }

    @Override
    public void setProgressStat(int progress) {

    }

    @Override
    public boolean isCancled() {
        return cancelled;
    }

    @Override
    public void dispose() {

    }
}
