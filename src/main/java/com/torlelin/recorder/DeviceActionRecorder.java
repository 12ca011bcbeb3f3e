/*
 * Mirrors device actions into a screen recorder, so actions run through the action manager become
 * recorded steps. The shared instance registers itself as a listener when it is built. Before each
 * action runs, doBeforeAction finds the device's ForwardingMouseRecorder and feeds it the action's
 * mouse, key, click or pinch event. Nothing is done after execution or when an action is queued.
 */
package com.torlelin.recorder;

import com.torlelin.device.DeviceType;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonHolder;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.MouseClickAction;
import com.torlelin.image.deviceactions.actions.MouseDownAction;
import com.torlelin.image.deviceactions.actions.MouseDragAction;
import com.torlelin.image.deviceactions.actions.MouseMoveAction;
import com.torlelin.image.deviceactions.actions.MouseUpAction;
import com.torlelin.image.deviceactions.actions.PinchInAction;
import com.torlelin.image.deviceactions.actions.PinchOutAction;

import imagestudio.panels.TempFileManager;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

public class DeviceActionRecorder implements DeviceActionListener {
	/**
	 * Created eagerly when the class is first used. Because the constructor is public, every
	 * further instance registers another listener too.
	 */
	private static DeviceActionRecorder instance = new DeviceActionRecorder();

	public static DeviceActionRecorder getInstance() {
		return instance;
	}

	public DeviceActionRecorder() {
		DeviceActionManager.INSTANCE.addDeviceActionListener(this);
	}

	@Override
	public void doAfterAction(DeviceAction deviceAction) {
	}

	@Override
	public void doBeforeAction(DeviceAction deviceAction) {
		// Only ANDROID, IOS_APP, IOS and WP8 devices are recorded; actions for any other device
		// type pass through untouched.
		if (deviceAction.getDeviceForExecution().getDeviceType() == DeviceType.ANDROID
		|| deviceAction.getDeviceForExecution().getDeviceType() == DeviceType.IOS_APP
		|| deviceAction.getDeviceForExecution().getDeviceType() == DeviceType.IOS
		|| deviceAction.getDeviceForExecution().getDeviceType() == DeviceType.WP8) {
			ForwardingMouseRecorder screenListener = null;
			try {
				// The recorder is reached through the device's proxy settings cast to
				// TempFileManager. A failed cast, any other exception or a null listener ends the
				// method without recording.
				screenListener = ((TempFileManager) deviceAction.getDeviceForExecution().getProxySettings()).getScreenListener();
				if (screenListener == null) {
					return;
				}
			} catch (Exception e1) {
				return;
			}
			ActionType actionType = deviceAction.getType();
			// The type test comes first, so the && stops before the InputAction cast for other
			// action types. Down, up, drag and move are forwarded only when the left button is
			// involved.
			if (actionType.equals(ActionType.MouseDown) && SwingUtilities.isLeftMouseButton((MouseEvent) ((InputAction) deviceAction).getEvent())) {
				screenListener.forwardMousePressed((MouseEvent) ((MouseDownAction) deviceAction).getEvent());
			} else if (actionType.equals(ActionType.MouseUp) && SwingUtilities.isLeftMouseButton((MouseEvent) ((InputAction) deviceAction).getEvent())) {
				screenListener.forwardMouseReleased((MouseEvent) ((MouseUpAction) deviceAction).getEvent());
			} else if (actionType.equals(ActionType.MouseDrag) && SwingUtilities.isLeftMouseButton((MouseEvent) ((InputAction) deviceAction).getEvent())) {
				screenListener.forwardMouseDragged((MouseEvent) ((MouseDragAction) deviceAction).getEvent());
			} else if (actionType.equals(ActionType.MouseMove) && SwingUtilities.isLeftMouseButton((MouseEvent) ((InputAction) deviceAction).getEvent())) {
				screenListener.handleMouseMove((MouseEvent) ((MouseMoveAction) deviceAction).getEvent());
			} else if (actionType.equals(ActionType.ButtonUp)) {
				ButtonHolder buttonHolder = (ButtonHolder) (deviceAction);
				// getKey returns 0 for unmapped names; the key is then recorded by its automator
				// value with index -1. For example, KEYCODE_BACK maps to VK_ESCAPE and is recorded
				// as that code with a null name.
				int key = getKey(buttonHolder.getButton().getDefaultValue());
				if (key == 0) {
					screenListener.recordKey(-1, buttonHolder.getButton().getAutomatorValue());
				} else {
					screenListener.recordKey(key, null);
				}
			} else if (actionType.equals(ActionType.MouseRightClick)) {
				// A right click is replayed as a press from the first atomic action and a release
				// from the second, so the click must hold at least two atomic actions in that
				// order.
				screenListener.forwardMousePressed((MouseEvent) ((MouseClickAction) deviceAction).getAtomicActionList().get(0).getEvent());
				screenListener.forwardMouseReleased((MouseEvent) ((MouseClickAction) deviceAction).getAtomicActionList().get(1).getEvent());
			} else if (actionType.equals(ActionType.PinchOut)) {
				// Pinch in and pinch out are forwarded the same way, as wheel events, so any
				// difference between them lies in the event each action carries.
				screenListener.mouseWheelMoved((MouseWheelEvent) ((PinchOutAction) deviceAction).getEvent());
				
			} else if (actionType.equals(ActionType.PinchIn)) {
				screenListener.mouseWheelMoved((MouseWheelEvent) ((PinchInAction) deviceAction).getEvent());
			}
		}
	}

	/**
	 * Null or unmatched names give 0, which doBeforeAction reads as "no AWT key code for this
	 * button".
	 */
	private int getKey(String defaultValue) {
		if (defaultValue == null) {
			return 0;
		} else if (defaultValue.equals("KEYCODE_HOME") || defaultValue.equals("home")) {
			return KeyEvent.VK_HOME;
		} else if (defaultValue.equals("KEYCODE_BACK")) {
			return KeyEvent.VK_ESCAPE;
		} else if (defaultValue.equals("KEYCODE_MENU")) {
			return KeyEvent.VK_F2;
		} else if (defaultValue.equals("KEYCODE_SEARCH")) {
			return KeyEvent.VK_F5;
		} else {
			return 0;
		}
	}

	@Override
	public void actionQueued(DeviceAction deviceAction) {
	}

}
