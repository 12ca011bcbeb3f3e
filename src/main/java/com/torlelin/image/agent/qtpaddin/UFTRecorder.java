/*
 * Turns device actions into recorded test steps and sends each one to a local recording server
 * over Thrift. Before each action, doBeforeAction picks a branch by the action type and builds
 * three things: an object path that starts at the target object and then lists its ancestors, that
 * object's description, and an operation name with arguments. record then sends these to the
 * server. Two fields carry state between calls. activeRecordedDevice holds the device whose steps
 * were last recorded. recordedFocusedTextObject holds the editable object last clicked, so that
 * text typed later is recorded against that object.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.record.Arg;
import com.torlelin.image.agent.qtpaddin.record.Recorder;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.actions.ActionData;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonAggregateAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.MouseClickAction;
import com.torlelin.image.deviceactions.actions.SendTextAction;
import com.torlelin.image.deviceactions.actions.SwipeAction;
import com.torlelin.imagestudio.app.AppItem;

import java.awt.Point;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class UFTRecorder implements DeviceActionListener
{
	/**
	 * Compared by reference, not equals, with the device passed to each recording call. It decides
	 * whether a Focus step is skipped and which device description is sent.
	 */
	private Device activeRecordedDevice=null;
	/**
	 * Set only by a click on an MTextField or on an MWebProxy whose micclass is mwebedit. Swipes,
	 * button presses and clicks on other objects clear it.
	 */
	private MObject recordedFocusedTextObject=null;
	/**
	 * A value of -1 makes record throw instead of trying to connect.
	 */
	private int recordingServerPort=-1;

	public UFTRecorder(int recordingServerPort) {
		this.recordingServerPort=recordingServerPort;
	}
	
	/**
	 * Returns the server's result, or false for a repeated focus on the same device or a transport
	 * failure.
	 */
	public boolean recordDeviceStep(Device activeRecordedDevice, String op, List<Arg> parameters)
	{
		MDevice targetDevice;
		
		if (activeRecordedDevice==this.activeRecordedDevice) {
			if ("focus".equalsIgnoreCase(op)) {
				//if device was already focused, avoid sending this step.
				return false;
			}
			//When the device step include Focus step, we must identify the device main object so that all
			//following steps starting with 'mDevice.' work correctly.
			targetDevice=MDevice.forNameAndSerial("", "");
		} else {
			// Switching devices here means the next step on the same device takes the other
			// branch, which sends empty name and serial.
			this.activeRecordedDevice=activeRecordedDevice;
			targetDevice=MDevice.forNameAndSerial(this.activeRecordedDevice.getFullName(), this.activeRecordedDevice.getDeviceInfo().getSerialNumber());
		}
		
		// Device-level steps use a path with a single entry, because no ancestors are added.
		List<String> theDevicePath=new LinkedList<>();
		theDevicePath.add(targetDevice.getObjectID().stringify());
		return record(theDevicePath, targetDevice.buildDescription(), op, parameters);
	}
	
	public boolean recordAppStep(AppItem active, String op, List<Arg> parameters) {
		List<String> theDevicePath=new LinkedList<>();
		
		// An app without a file is sent with an empty path instead of failing on null.
		MApplication targetApp=MApplication.forNameAndPath(active.toString(), active.getFile()==null?"":active.getFile().getAbsolutePath());
		theDevicePath.add(targetApp.getObjectID().stringify());
		return record(theDevicePath, targetApp.buildDescription(), op, parameters);
	}

	/**
	 * theDevicePath must list the target object first, followed by its ancestors. A null parameter
	 * list is sent as an empty list.
	 */
	public boolean record(List<String> theDevicePath, String theTargetDescription, String op, List<Arg> parameters) {
		if (recordingServerPort==-1) {
			throw new InternalException(null, "No active recording server",InternalException.INTERNAL_ERROR);
		}
		if (parameters==null) {
			parameters= Collections.emptyList();
		}
		// Each call opens a new socket, and try-with-resources closes it afterwards. TException is
		// printed and turned into false, while InternalException reaches the caller.
		try (TTransport transport = new TSocket("localhost", recordingServerPort)) {
			transport.open();
			TBinaryProtocol protocol = new TBinaryProtocol(transport);
			Recorder.Client client = new Recorder.Client(protocol);
			return client.record(theDevicePath, theTargetDescription, op, parameters);
		} catch (TException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void doBeforeAction(DeviceAction theAction)
	{
		try {
			// Requests a Focus step when the action runs on a device other than the last recorded
			// one. A failure here is printed, and the action itself is still recorded below.
			if (theAction.getDeviceForExecution()!=activeRecordedDevice) {
				QtpAddinController.recordDeviceStep(theAction.getDeviceForExecution(), "Focus", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception in a branch, such as a failed cast or a missing object, is printed and
		// ends recording of that action only.
		try {
			switch (theAction.getType())
			{
				case PinchOut:
				case PinchIn:
					ActionData theActionData = (ActionData)theAction;
					List<String> theDevicePath=new LinkedList<>();
					String theObjectID = (String)QtpAddinController.getInstance().ISpyable_GetElementFromPoint(theAction.getDeviceForExecution(),theActionData.getPoint()).get("");

					ObjectID objectID=ObjectID.parse(theObjectID);
					AbstractTestableObject theObject= QtpAddinController.getInstance().getStoredTestable(objectID);
					String theTargetDescription=theObject.buildDescription();
					theDevicePath.add(theObjectID);
					// Follows getParent until it returns null, appending each ancestor after the
					// target object.
					while (true) {
						theObject=(AbstractTestableObject)theObject.getParent();
						if (theObject==null) {
							break;
						}
						theDevicePath.add(theObject.getObjectID().stringify());
					}

					List<Arg> parameters=new LinkedList<>();
					// The first argument is true for PinchIn and false for PinchOut.
					parameters.add(Arg.b(theAction.getType()==ActionType.PinchIn));
					parameters.add(Arg.i(20));
					record(theDevicePath, theTargetDescription, "Pinch", parameters);

					break;
				case MouseSwipe:
				case LongMouseSwipe:
					recordedFocusedTextObject=null;
					SwipeAction theSwipeAction=(SwipeAction)theAction;
					List<Arg> theRecordedParameters=new LinkedList<>();
					List<AtomicAction> l=theSwipeAction.getAtomicActionList();

					// Start and end points come from the first and last atomic actions. The list
					// needs at least two entries, or get(1) fails.
					Point startPoint=((ActionData)l.get(0)).getPoint();
					Point endPoint=((ActionData)l.get((l.size()-1))).getPoint();
					long startTime=l.get(0).getEvent().getWhen();
					long nextActionTime=l.get(1).getEvent().getWhen();
					// The first argument is the time between the first and second atomic events.
					// For example, events at 1000 and 1040 give 40.
					theRecordedParameters.add(Arg.i((int)(nextActionTime-startTime)));
					theRecordedParameters.add(Arg.i(startPoint.x));
					theRecordedParameters.add(Arg.i(startPoint.y));
					theRecordedParameters.add(Arg.i(endPoint.x));
					theRecordedParameters.add(Arg.i(endPoint.y));
					recordDeviceStep(theAction.getDeviceForExecution(), "Drag", theRecordedParameters);
					break;
				case SendText:
					 theRecordedParameters=new LinkedList<>();
					 String theText=((SendTextAction)theAction).getText();
					 while (theText.contains("")) {
						 theText=theText.replaceAll("","");
					 }
					 theRecordedParameters.add(Arg.s(theText));
				 	 // With a focused text object, the text goes to that object and the
				 	 // device-level SendText below is skipped.
				 	 if (recordedFocusedTextObject!=null) {
								/*
								 * Build a target object, path, and op for the recorder.
								 */
						 theTargetDescription=recordedFocusedTextObject.buildDescription();
						 theDevicePath=new LinkedList<>();
						 theDevicePath.add(recordedFocusedTextObject.getObjectID().stringify());
						 AbstractTestableObject theParentObject=recordedFocusedTextObject;
						 while (true) {
							 theParentObject=(AbstractTestableObject)theParentObject.getParent();
							 if (theParentObject==null)
								 break;
							 theDevicePath.add(theParentObject.getObjectID().stringify());
						 }

						 // An MTextField records SetText, and an mwebedit proxy records Set. Any
						 // other focused object records nothing.
						 if (recordedFocusedTextObject instanceof MTextField) {
							 record(theDevicePath, theTargetDescription, "SetText", theRecordedParameters);
							 break;
						 } else if (recordedFocusedTextObject instanceof MWebProxy){
							 if (((MWebProxy)recordedFocusedTextObject).micclass.equalsIgnoreCase("mwebedit")) {
								 record(theDevicePath, theTargetDescription, "Set", theRecordedParameters);
							 }
							 break;
						 }
						 break;
				 	 }
				 	recordDeviceStep(theAction.getDeviceForExecution(), "SendText", theRecordedParameters);
					 break;
				case MouseClick:
				case MouseMultiClick:
				case LongMouseClick:
					MouseClickAction theClickAction = (MouseClickAction)theAction;

					List<Arg> theParameters = null;
					theDevicePath=new LinkedList<>();
					theObjectID = (String)QtpAddinController.getInstance().ISpyable_GetElementFromPoint(theAction.getDeviceForExecution(),theClickAction.getPoint()).get("");
					
					objectID=ObjectID.parse(theObjectID);
					theObject=QtpAddinController.getInstance().getStoredTestable(objectID);
					// Remembers an editable target so that the next SendText is recorded against
					// it.
					if (theObject instanceof MTextField) {
						recordedFocusedTextObject=(MObject)theObject;
					} else if (theObject instanceof MWebProxy && ((MWebProxy)theObject).micclass.equalsIgnoreCase("mwebedit")) {
						recordedFocusedTextObject=(MObject)theObject;
					} else {
						recordedFocusedTextObject=null;
					}

					theTargetDescription=theObject.buildDescription();
					theDevicePath.add(theObjectID);

					while (true) {
						theObject=(AbstractTestableObject)theObject.getParent();
						if (theObject==null) {
							break;
						}
						theDevicePath.add(theObject.getObjectID().stringify());
					}
					// check tap number and add it as the first parameter
					List<AtomicAction> atomicActionList = theClickAction.getAtomicActionList();
					// Integer division of the atomic action count gives the tap number. For
					// example, 4 actions give 2 taps, and 3 actions give 1 tap.
					int numberOfTaps = atomicActionList.size() / 2;
					boolean sendParameters = false;
					theParameters=new LinkedList<>();
					if (numberOfTaps>1) {
						theParameters.add(Arg.i(numberOfTaps));
						sendParameters = true;
					} else {
						theParameters.add(Arg.i(1));
					}
					
					// A long click adds 1500 after the tap count. A long single tap therefore
					// sends [1, 1500].
					if (theAction.getType()==ActionType.LongMouseClick) {
						theParameters.add(Arg.i(1500));
						sendParameters = true;
					}
					// a plain single click is recorded without parameters
					if (!sendParameters) {
						// A single non-long click sends null, which record replaces with an empty
						// list.
						theParameters = null;
					}
					record(theDevicePath, theTargetDescription, "Click", theParameters);
					break;
				case ButtonClick:
				case ButtonMultiClick:
				case LongButtonClick:
					// Cleared before the button switch, so it stays null even when an unknown
					// button returns early.
					recordedFocusedTextObject=null;
					ButtonAggregateAction theButtonAction = (ButtonAggregateAction)theAction;
					switch (theButtonAction.getButton())
					{
						case Home:
							theText = "Home";
							break;
						case Unlock:
							theText = "Unlock";
							break;
						case Back:
							theText = "Back";
							break;
						case Menu:
							theText = "Menu";
							break;
						case Power:
							theText = "Power";
							break;
						default:
							// Returning early skips recording for buttons that have no name here.
							return;
					}
					LinkedList<Arg> theParametersDeviceLevel = new LinkedList<Arg>();
					// The button name itself becomes the device step's operation, with no
					// arguments.
					recordDeviceStep(theAction.getDeviceForExecution(), theText, theParametersDeviceLevel);
					break;
				default:
					break;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recording happens only before an action runs, so nothing is done afterwards.
	 */
	@Override
	public void doAfterAction(DeviceAction theAction)
	{
	}
	
	/**
	 * Queuing an action records nothing, because steps are captured when the action runs.
	 */
	@Override
	public void actionQueued(DeviceAction theAction)
	{
		
	}
}
