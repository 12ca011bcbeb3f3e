/*
 * Turns one AWT input event into a single atomic device action and hands it to the action
 * manager's queue. The constructor classifies the event into an ActionType; the optional setters
 * then supply the device-side point or hardware button; execute() builds the matching
 * AtomicAction, attaches the screen provider and enqueues it. Callers must call setPoint() before
 * execute() for every pointer, pinch or scroll type, otherwise execute() only logs the error and
 * returns -1.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.image.ScreenProvider;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonDownAction;
import com.torlelin.image.deviceactions.actions.ButtonUpAction;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.actions.MaskUpAction;
import com.torlelin.image.deviceactions.actions.MouseDownAction;
import com.torlelin.image.deviceactions.actions.MouseDragAction;
import com.torlelin.image.deviceactions.actions.MouseMoveAction;
import com.torlelin.image.deviceactions.actions.MouseUpAction;
import com.torlelin.image.deviceactions.actions.PassiveAction;
import com.torlelin.image.deviceactions.actions.PassiveInputAction;
import com.torlelin.image.deviceactions.actions.PinchInAction;
import com.torlelin.image.deviceactions.actions.PinchOutAction;
import com.torlelin.imagestudio.ui.events.ButtonEvent;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The class handles incoming events. It converts the events into
 * different types of AtomicAction implementations, which in turn are passed to
 * DeviceActionManager to add to the event queue.
 * 
 */
public class ActionEventBuilder {
	
	private Logger _log = Logger.getLogger(ActionEventBuilder.class);

	/**
	 * Stays Unknown for any event no branch below matches, such as a MOUSE_CLICKED event or the
	 * release of a key other than Control; execute() then builds no action and returns -1.
	 */
	private ActionType type = ActionType.Unknown;

	private Point pointLocation = null;
	private Device device = null;
	private HardwareKey button = null;
	private InputEvent event = null;

	private final ScreenProvider screenProvider;
	
	/**
	 * Keyed by event hash code; because the map belongs to this builder, it only stops repeat
	 * execute() calls on the same instance from enqueuing the event twice.
	 */
	private Map<Integer , Boolean> handledEvents = new ConcurrentHashMap<Integer, Boolean>();
	

	public ActionEventBuilder(Device device, InputEvent event) {
	    this(device, event, device);
    }
    
    /**
     * The two-argument constructor passes the device itself as screen provider.
     */
    public ActionEventBuilder(Device device, InputEvent event, ScreenProvider screenProvider) {
        this.device = device;
        this.screenProvider = screenProvider;
        this.event = event;
        
        //Select ActionType by event type
        if(event instanceof ButtonEvent){
            // ButtonEvent is tested first, so an event of that type never reaches the mouse
            // branch, and its button is taken here so setButton() is optional for it.
            button = ((ButtonEvent)event).button;
            if(event.getID() == MouseEvent.MOUSE_PRESSED) {
                this.type = ActionType.ButtonDown;
            } else if(event.getID() == MouseEvent.MOUSE_RELEASED) {
                this.type = ActionType.ButtonUp;
            }
        }
        else if (event instanceof MouseEvent) {
            
            if(event.getID() == MouseEvent.MOUSE_PRESSED) {
                this.type = ActionType.MouseDown;
            } else if(event.getID() == MouseEvent.MOUSE_RELEASED) {
                this.type = ActionType.MouseUp;
            } else if(event.getID() == MouseEvent.MOUSE_DRAGGED) {
                this.type = ActionType.MouseDrag;
            } else if(event.getID() == MouseEvent.MOUSE_MOVED) {
                this.type = ActionType.MouseMove;
            } else if(event.getID() == MouseEvent.MOUSE_WHEEL) {
                // With Control held, wheel rotation becomes a pinch: a negative rotation (wheel
                // moved up) is PinchOut, zero or positive is PinchIn; without Control the same
                // split gives ScrollUp and ScrollDown.
                MouseWheelEvent e = (MouseWheelEvent)event;
                
                if(event.isControlDown()) {
                	if (e.getWheelRotation() < 0) {
                		this.type = ActionType.PinchOut;
                	} else {
                		this.type = ActionType.PinchIn;
                	}

                } else {
                	if (e.getWheelRotation() < 0) {
                		this.type = ActionType.ScrollUp;
                	} else {
                		this.type = ActionType.ScrollDown;
                	}
                }
            }
        }
        else if (event instanceof KeyEvent) {
            //KeyTyped is eventid of 400
            //KeyPressed is eventid of 401
            //KeyReleased is eventid of 402
            if (event.getID() == KeyEvent.KEY_TYPED && ((Character.getType(((KeyEvent) event).getKeyChar()) != Character.UNASSIGNED)
            		&& (Character.getType(((KeyEvent) event).getKeyChar()) != Character.CONTROL) || ((KeyEvent)event).getKeyChar() == KeyEvent.VK_BACK_SPACE)) {
                // KEY_TYPED counts as text when its character is neither unassigned nor a control
                // character, or when it is backspace; typing 'a' gives KeyType.
                this.type = ActionType.KeyType;
            } else if(event.getID() == KeyEvent.KEY_PRESSED && ((Character.getType(((KeyEvent) event).getKeyChar()) == Character.UNASSIGNED) 
            		|| (Character.getType(((KeyEvent) event).getKeyChar()) == Character.CONTROL)) && ((KeyEvent)event).getKeyCode() != KeyEvent.VK_BACK_SPACE && ((KeyEvent)event).getKeyCode() != KeyEvent.VK_CONTROL){
                // KEY_PRESSED with no printable character (for example an arrow key) becomes
                // ActionKey, except Backspace, which is already covered by KEY_TYPED, and Control,
                // whose release is tracked separately.
                this.type = ActionType.ActionKey;
            } else if(event.getID() == KeyEvent.KEY_RELEASED && ((KeyEvent)event).getKeyCode() == KeyEvent.VK_CONTROL) {
                // Releasing Control ends a Control-wheel pinch; this MaskUp action is what lets
                // the timeout thread flush the pinch list at once.
                this.type = ActionType.MaskUp;
            }
        }
        if (this.type == ActionType.Unknown) {
        }
	}

	/**
	 * Returns this so calls can be chained, as in setPoint(p).execute().
	 */
	public ActionEventBuilder setPoint(Point pointLocation) {

		this.pointLocation = pointLocation;
		return this;
	}

	public ActionEventBuilder setButton(HardwareKey button) {

		this.button = button;
		return this;
	}

	/**
	 * Returns the enqueued action's ID, or -1 when no action is built, the event was already
	 * handled here, or any step throws.
	 */
	public long execute() {
		AtomicAction action = null;
		try {
			switch (this.type) {

			case ButtonDown:
				// The throw is caught below, so a missing button turns into a logged error and -1,
				// not an exception for the caller.
				if(this.button == null) {
					throw new UnsupportedOperationException("Please call setButton() to supply button String before calling BuildAndExecute()");
				}
				action = new ButtonDownAction(this.device, this.button, this.event);
				break;
			case ButtonUp:
				if(this.button == null) {
					throw new UnsupportedOperationException("Please call setButton() to supply button String before calling BuildAndExecute()");
				}
				action = new ButtonUpAction(this.device, this.button,this.event);
				break;
			case KeyType:
			case ActionKey:
				action = new KeyAction(this.device, this.event);
				break;
			case MouseDown:
				// Every pointer, pinch and scroll case needs a device point, since the event's own
				// coordinates are not used.
				if(this.pointLocation == null) {
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				}
				action = new MouseDownAction(this.device,(MouseEvent)this.event, this.pointLocation);
				break;
			case MouseDrag:
				if(this.pointLocation == null) {
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				}
				action = new MouseDragAction(this.device,(MouseEvent)this.event, this.pointLocation);
				break;
			case MouseMove:
				if(this.pointLocation == null) {
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				}
				action = new MouseMoveAction(this.device,(MouseEvent)this.event, this.pointLocation);
				break;
			case MouseUp:
				if(this.pointLocation == null) {
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				}
				action = new MouseUpAction(this.device,(MouseEvent)this.event, this.pointLocation);
				break;
			case PinchIn:
				if(this.pointLocation == null) {
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				}
				action = new PinchInAction(this.device,this.event,this.pointLocation);
				break;
			case PinchOut:
				if(this.pointLocation == null) {
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				}
				action = new PinchOutAction(this.device,this.event,this.pointLocation);
				break;
			case ScrollUp:
				if(this.pointLocation == null) {
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				}
				action = new PassiveInputAction(this.device,this.event,this.pointLocation);
				break;
			case ScrollDown:
				if(this.pointLocation == null) {
					throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
				}
				action = new PassiveAction(this.device,this.event,this.pointLocation);
				break;
                // MaskUp is the only case that does not check the point, so it may receive null.
                case MaskUp:
                    action = new MaskUpAction(this.device,this.event,this.pointLocation); 
			}
			
			// The duplicate check comes after the action is built but before it is enqueued, and
			// the event is marked even when no action results.
			if (this.event != null) {
   			    if (wasHandled(this.event.hashCode())) {
   			        return -1;
   			    }
   			    markHandled(this.event.hashCode());
			}
			
			if (action == null) {
			    return -1;
			}
			
			// The provider must be set before enqueuing, because the manager may process the
			// action as soon as it is added.
			action.setScreenProvider(screenProvider);
			
			DeviceActionManager.INSTANCE.addNewAction(action);
			return action.getID();
		} catch (Exception ex) {
			_log.error("", ex);
			return -1;
		}
		
	}
	
	
	/**
	 * A hash that has never been marked counts as not handled.
	 */
	private boolean wasHandled(int eventHash) {
	    if (this.handledEvents.containsKey(eventHash)) {
	        return this.handledEvents.get(eventHash);
	    }
	    else {
	        return false;
	    }
	}
	
	private void markHandled(int eventHash) {
	    this.handledEvents.put(eventHash, true);
	}
}
