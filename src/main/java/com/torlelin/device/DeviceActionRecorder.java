/*
 * Records device actions into a VideoRecorder session. startRecording registers this recorder with
 * the DeviceActionManager singleton, and stopRecording unregisters it. In between, doBeforeAction
 * handles each action aimed at the session's device: it writes a text message to the session and
 * stores the point, swipe or pinch in the session's message state with a timestamp. Button actions
 * produce only a message.
 */
package com.torlelin.device;

import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.actions.ActionData;
import com.torlelin.image.deviceactions.actions.AggregatedAction;
import com.torlelin.image.deviceactions.actions.ButtonHolder;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.PinchGesture;
import com.torlelin.image.deviceactions.actions.SwipeAction;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import org.apache.log4j.Logger;

public class DeviceActionRecorder implements DeviceActionListener
{
	static Logger _log = Logger.getLogger(DeviceActionRecorder.class);
	/**
	 * Owns the output file, the timing and the message state that this class writes into.
	 */
	private VideoRecorder session = null;
	
	
	public DeviceActionRecorder(VideoRecorder session)
	{
		this.session = session;
	}

	/**
	 * Registers the listener even when checkFile returns false. The caller receives that result.
	 */
	public boolean startRecording(File output)
	{
		boolean checkFile = session.checkFile(output);
		DeviceActionManager.INSTANCE.addDeviceActionListener(this);
		return checkFile;
	}
	
	/**
	 * The session finishes first, and only then is the listener removed.
	 */
	public String stopRecording(long startTime)
	{
		String value = session.finishRecording(startTime);
		DeviceActionManager.INSTANCE.removeDeviceActionListener(this);
		return value;
	}
	
	/**
	 * Synchronized on this recorder so that the value and its timestamp are written together with
	 * respect to the other setters.
	 */
	public synchronized void setRectangle(Rectangle rect)
	{
		session.getMessageState().rect = rect;
		session.getMessageState().rectTime = System.currentTimeMillis();
	}

	public synchronized void setPoint(Point point)
	{
		// The point is cloned so that later changes to the caller's Point do not alter the stored
		// one.
		session.getMessageState().point = (Point) point.clone();
		session.getMessageState().pointTime = System.currentTimeMillis();
	}
	
	public synchronized void setSwipe(Point start, Point end)
	{
		session.getMessageState().swipe = new PointPair(start, end);
		// Swipes and pinches share gestureTime, so the latest gesture of either kind sets it.
		session.getMessageState().gestureTime = System.currentTimeMillis();
	}
	
	public synchronized void setPinch(Point center, Point end, boolean out)
	{
		session.getMessageState().pinch = new SwipeGesture(center, end, out);
		session.getMessageState().gestureTime = System.currentTimeMillis();
	}
	
	@Override
	public void doBeforeAction(DeviceAction deviceAction) 
	{
		// Reference comparison: only actions whose execution device is this exact session device
		// are handled.
		if( session.getDevice().get() == deviceAction.getDeviceForExecution() )
		{
			switch( deviceAction.getType() )
			{
				case MouseClick: 
				case MouseMultiClick:
				case LongMouseClick:
				{
					Point point = ((ActionData)deviceAction).getPoint();
					setPoint(point);
					// getX returns a double. A MouseClick at (10,20) therefore gives "Click
					// [10.0,20.0]", and a LongMouseClick gives "LongClick [...]".
					session.setMessage(deviceAction.getType().name().replace("Mouse", "") + " [" + point.getX() + "," + point.getY() + "]");
					break;
				}
				case MouseSwipe:
				{
					Point start = ((SwipeAction)deviceAction).getSwipeStartCoordinates();
					Point end	= ((SwipeAction)deviceAction).getSwipeEndCoordinates();
					setSwipe(start, end);
					// The message uses PointPair.toString, for example "Swipe [0.0,0.0] ->
					// [0.0,100.0]".
					session.setMessage(deviceAction.getType().name().replace("Mouse", "") + " " + new PointPair(start, end));
					break;
				}
				case PinchIn:
				case PinchOut:
				{
					// Pinches that are not AggregatedAction are skipped. For a center of (100,200)
					// and radius 50, the end point is (100,250). The last argument is true for
					// PinchIn.
					if( deviceAction instanceof AggregatedAction )
					{
						Point start = ((ActionData)deviceAction).getPoint();
						session.setMessage(deviceAction.getType().name() + " [" + start.getX() + "," + start.getY() + "]: "
											+ ((PinchGesture)deviceAction).getRadius());
						setPinch(start, new Point(start.x, start.y + ((PinchGesture) deviceAction).getRadius()), 
								 deviceAction.getType().equals(ActionType.PinchIn));
					}
					break;
				}
				case ButtonClick:
				case LongButtonClick:
				case ButtonMultiClick:
				{
					HardwareKey button = ((ButtonHolder)deviceAction).getButton();
					session.setMessage(deviceAction.getType().name() + " " + button);
					break;
				}
				default: break;
			}
		}
	}

	@Override
	public void doAfterAction(DeviceAction deviceAction){}

	@Override
	public void actionQueued(DeviceAction action){}

	/**
	 * The delay is passed straight to the session as its start time.
	 */
	public void setDelay(long delay)
	{
		session.setStartTime(delay);
	}

	public boolean isStopped()
	{
		return session.isStopped();
	}
	
	public void abort()
	{
		session.abort();
	}
}
