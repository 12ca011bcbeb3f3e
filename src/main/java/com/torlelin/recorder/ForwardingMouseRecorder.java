/*
 * A MouseRecorder whose own Swing mouse callbacks all do nothing, so events arriving straight from
 * a component are ignored. Recording happens only through the forward methods, which
 * DeviceActionRecorder calls with events taken from device actions and which pass them to the
 * inherited handlers. Moves are dropped on both paths, because mouseMoved and handleMouseMove are
 * empty.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ScreenOverlay;
import com.torlelin.imagestudio.model.DeviceKind;

import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

public class ForwardingMouseRecorder extends MouseRecorder {
	
	static Logger log = Logger.getLogger(ForwardingMouseRecorder.class);
    public ForwardingMouseRecorder(EventListener[] listener, ScreenCaptureThread capture,
			String orientation, boolean fast, boolean recordHover, DeviceKind deviceType, AbstractDevice device, boolean forceRecorder, boolean xpathDisabled, ScreenOverlay screenOverlay) {
  	super(listener, capture, orientation, fast, recordHover, deviceType, device, forceRecorder, xpathDisabled, screenOverlay);
  }

    /** Records the screen action of the given key index as a key press. */
    public void performAction(int index, String keyName) {
        recordKey(index, keyName);
    }
    

    @Override
    public void mouseEntered(MouseEvent e) {
    }


	@Override
    public void mouseExited(MouseEvent e) {       
    }

	@Override
    public void mouseClicked(MouseEvent e) {
	}


	@Override
    public void mouseMoved(MouseEvent e) {
	
	}

	public void handleMouseMove(MouseEvent e) {
		
	}


	@Override
    public void mouseDragged(MouseEvent e) {	
		
	}
    
    @Override
    public void mouseReleased(MouseEvent e) {
    	
	}
    /**
     * Releases reach the inherited handler only through here, because mouseReleased is overridden
     * to do nothing.
     */
    public void forwardMouseReleased(MouseEvent e) {
    	super.mouseReleased(e);
	}

    @Override
	public void mousePressed(MouseEvent e) {
	}
    

    public void forwardMousePressed(MouseEvent e) {
		super.mousePressed(e);
	}


	public void forwardMouseDragged(MouseEvent e) {	
    	super.mouseDragged(e);
	}

}
