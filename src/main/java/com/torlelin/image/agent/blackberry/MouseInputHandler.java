package com.torlelin.image.agent.blackberry;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

class MouseInputHandler extends MouseAdapter{
	final BlackBerryFrame frame;
	MouseInputHandler(BlackBerryFrame frame) {
		this.frame=frame;
	}

	boolean dragPending = true;
	Point startPoint=null;
	public void mouseDragged(MouseEvent event) {
		if (frame.device == null)
			return;
		try {
			dragPending = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void mousePressed(MouseEvent event) {
		if(frame.screenPanel.isHierarcyMode()) return;
		if (frame.device == null)
			return;
		startPoint=frame.screenPanel.getRawPoint(event.getPoint());
	}
	
	public void mouseReleased(MouseEvent event) {
		if(frame.screenPanel.isHierarcyMode()) return;
		if (frame.device == null)
			return;
		try {
			Point rawp = frame.screenPanel.getRawPoint(event.getPoint());
			if(dragPending){
				dragPending=false;
				
				frame.device.getConnection().sendSwipe(startPoint.x, startPoint.y,rawp.x,rawp.y);
				
			}else{
				try {
					frame.device.getConnection().sendTouch("fingerDown", startPoint.x, startPoint.y);
					frame.device.getConnection().sendTouch("click", startPoint.x, startPoint.y);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// a click is sent as fingerDown, click, unclick, fingerUp
				System.out.println(""+rawp);
				
				frame.device.getConnection().sendTouch("unclick", rawp.x, rawp.y);
				frame.device.getConnection().sendTouch("fingerUp", rawp.x, rawp.y);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

	public void mouseWheelMoved(MouseWheelEvent event) {
		if (frame.device == null)
			return;
		int metaFlags = frame.device.getConnection().getModifierFlags(event);
					
			if (frame.screenListener != null) {
				int k = KeyEvent.VK_DOWN;
				if (event.getWheelRotation()<0) {
					k = KeyEvent.VK_UP;
				}
				
				frame.screenListener.recordKey(k,
						new String(new char[] {}));

			}

			frame.device.getConnection().sendNavigation(0,
					event.getWheelRotation(), metaFlags);

		
	}
}
