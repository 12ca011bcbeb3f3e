/*
 * Keeps the panel's popupIsOpen flag in step with a popup menu. It is true from just before the
 * menu appears until it hides or is canceled.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuVisibilityListener implements PopupMenuListener {
    final DeviceScreenPanel screenPanel;
    
    PopupMenuVisibilityListener(final DeviceScreenPanel screenPanel) {
        this.screenPanel = screenPanel;
    }
    
    @Override
    public void popupMenuWillBecomeVisible(final PopupMenuEvent arg0) {
        this.screenPanel.popupIsOpen=true;
    }
    
    @Override
    public void popupMenuWillBecomeInvisible(final PopupMenuEvent arg0) {
        this.screenPanel.popupIsOpen=false;
    }
    
    @Override
    public void popupMenuCanceled(final PopupMenuEvent arg0) {
        // Cancel clears the flag the same way as hiding, so either path ends with it false.
        this.screenPanel.popupIsOpen=false;
    }
}
