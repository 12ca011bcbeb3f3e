/*
 * Progress listener that writes each progress report to the debug log as "progress/max" and never
 * reports cancellation.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.utils.ProgressListener;

class DefaultProgressListener implements ProgressListener
{
    /**
     * Used as the log denominator until setMinMaxBounds replaces it; the min bound is ignored.
     */
    int max = 7;
    @Override
    public void setMinMaxBounds(int min, int max)
    {
        this.max = max;
    }

    @Override
    public boolean setProgressStat(int progress, String s)
    {
        IosInstrumentation._log.debug("Progress " + progress + "/" + max + " " + s);
        return false;
    }

    @Override
    public void setProgressStat(int i)
    {
        IosInstrumentation._log.debug("Progress " + i + "/" + max);
    }

    @Override
    public boolean isCancled()
    {
        return false;
    }

    @Override
    public void dispose()
    {

    }
}
