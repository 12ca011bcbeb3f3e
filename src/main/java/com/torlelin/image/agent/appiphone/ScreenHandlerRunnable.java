/*
 * Hands the panel's current screen data, read when run rather than when built, to runHandleScreen.
 */
package com.torlelin.image.agent.appiphone;

class ScreenHandlerRunnable implements Runnable
{
    final IPhoneScreenPanel panel;
    
    ScreenHandlerRunnable(IPhoneScreenPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public void run()
    {
        this.panel.runHandleScreen(this.panel.currentScreenData);
    }
}
