package com.torlelin.image.agent.blackberry;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameCloseListener extends WindowAdapter {
	final BlackBerryFrame frame;
	
	FrameCloseListener(BlackBerryFrame frame) {
		this.frame = frame;
	}

	public void windowClosed(WindowEvent windowevent) {
		if (frame.device != null) {
			frame.device.close();
		}
		if (frame.dialog != null) {
			frame.dialog.dispose();
		}
	}

}
