package com.torlelin.imagestudio.commands;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.InternalException;

import java.awt.Point;

/**
 * Builds ScriptCommand objects by looking up a template in CommandManager under the command's name
 * and parameter count, copying it, then overwriting each parameter's value and display name by
 * position. Parameter positions must match the order of the registered template; a mismatch
 * silently puts values under the wrong name.
 */
public class ScriptCommandFactory {
	private static ScriptCommandFactory instance;
	
	/**
	 * Lazy singleton with no synchronization, so concurrent first calls can each build an
	 * instance. ProductConfig.onlyMode is read only on the first call; changing it afterwards has
	 * no effect on the instance already held.
	 */
	public static ScriptCommandFactory getInstance() {
		if (instance == null) {
			if (ProductConfig.onlyMode) {
				// Assigning a CommandFactory to a ScriptCommandFactory field only compiles if
				// CommandFactory is a subtype, which lets it override nameOf or any builder below.
				instance = new CommandFactory();
			} else {
				instance = new com.torlelin.imagestudio.commands.ScriptCommandFactory();
			}
		}
		return instance;		
	}
	
	/**
	 * Every template lookup goes through this hook so a subclass can map a command to a different
	 * registry key; longClick is the one builder that bypasses it.
	 */
	protected String nameOf(ScriptCommand command) {
		return command.getName();
	}

	public ScriptCommand setDeviceByName(String deviceName) {
		return setDevice(deviceName);
	}

	public ScriptCommand setDevice(String deviceName) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("SetDevice(Device)");
		command.setName("SetDevice(Device)");
		command.setMethod("setDevice");
		// The count passed to findCommand must equal the number of parameters read back below, or
		// get(n) fails with an index error. The copy happens before the parameters are set, so
		// values written here are not overwritten by the template.
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 1);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(deviceName);
		param.setName("Title");
		return command;
	}

	public ScriptCommand sendText(String text) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("SendText(Text)");
		command.setName("SendText(Text)");
		command.setMethod("sendText");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 1);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(text);
		param.setName("Text");
		return command;
	}

	public ScriptCommand deviceAction(String text) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("DeviceAction(Action)");
		command.setName("DeviceAction(Action)");
		command.setMethod("deviceAction");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 1);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(text);
		param.setName("Action");
		return command;
	}

	public ScriptCommand closeKeyboard() {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("CloseKeyboard()");
		command.setName("CloseKeyboard()");
		command.setMethod("closeKeyboard");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 0);
		// Copied with false, unlike every other builder, since this command has no parameters to
		// fill.
		command.copyFrom(methods, false);
		return command;
	}

	public ScriptCommand applicationApiCall(String zone, String element,
			int index, String script) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("ApplicationAPICall(Zone, Element, Index, Script)");
		// The display string and the lookup name differ here: the template is found under
		// "RunNativeAPICall" while the command shows "ApplicationAPICall". Keep the name in step
		// with the registry key, not the display string.
		command.setName("RunNativeAPICall(Zone, Element, Index, Script)");
		command.setMethod("applicationAPICall");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 4);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(String.valueOf(index));
		param3.setName("Index");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(script);
		// The fourth parameter carries the script but is labelled "Text".
		param4.setName("Text");
		return command;
	}

	public ScriptCommand elementSendText(String zone, String element,
			int index, String text) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("ElementSendText(Zone, Element, Index, Text)");
		command.setName("ElementSendText(Zone, Element, Index, Text)");
		command.setMethod("elementSendText");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 4);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(String.valueOf(index));
		param3.setName("Index");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(text);
		param4.setName("Text");
		return command;
	}

	public ScriptCommand launch(String activity, boolean instrument) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("Launch(activity, instrument)");
		command.setName("Launch(activity, instrument)");
		command.setMethod("launch");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 2);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(activity);
		param.setName("Activity");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(Boolean.toString(instrument));
		param2.setName("Instrument");
		return command;
	}
	
	/**
	 * Always throws, regardless of arguments; callers get an InternalException instead of a
	 * command.
	 */
	public ScriptCommand unsupportedCommand(String command, boolean naitive, boolean script){
		throw new InternalException(null, "Command not implemented", InternalException.UNKNOWN);
	}
	
	public ScriptCommand clickElementAt(String zone, String element, int index, int clickCount, int x, int y, boolean click) {
		ScriptCommand command = new ScriptCommand();
		// With click false this becomes "RightClick(...)" and the method "rightClick". Both
		// variants are looked up with six parameters.
		command.setCommandString(((click)? "":"Right")+"Click(Zone, Element, Index, ClickCount, X, Y)");
		command.setName(((click)? "":"Right")+"Click(Zone, Element, Index, ClickCount, X, Y)");
		command.setMethod((click)? "click":"rightClick");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 6);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(index));
		param3.setName("Index");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(Integer.toString(clickCount));
		param4.setName("Click Count");
		Parameter param5 = command.getParameters().get(4);
		param5.setValue(Integer.toString(x));
		param5.setName("X");
		Parameter param6 = command.getParameters().get(5);
		param6.setValue(Integer.toString(y));
		param6.setName("Y");
		return command;
	}
	
	public ScriptCommand clickElementCount(String zone, String element, int index, int clickCount, boolean click) {
		ScriptCommand command = new ScriptCommand();
		// The two variants take different signatures: click true gives "Click(Zone, Element,
		// Index, ClickCount)", click false gives "RightClick(Zone, Element, Index, ClickCount, X,
		// Y)". Both are looked up with a count of 4 and only four parameters are filled, so in the
		// right-click case X and Y keep whatever the template held.
		command.setCommandString(((click)? "":"Right")+"Click(Zone, Element, Index, ClickCount"+(((click)? "":", X, Y"))+")");
		command.setName(((click)? "":"Right")+"Click(Zone, Element, Index, ClickCount"+(((click)? "":", X, Y"))+")");
		command.setMethod((click)? "click":"rightClick");
		if (click) {
			// Only the left-click variant gets a separate script method name; it is set before
			// copyFrom, so the copy must not overwrite it for it to survive.
			command.setScriptMethod("clickOffset");
		}
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 4);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(index));
		param3.setName("Index");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(Integer.toString(clickCount));
		param4.setName("Click Count");
		return command;
	}

	public ScriptCommand click(String zone, String element, int index, int clickCount) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("Click(Zone, Element, Index, ClickCount)");
		command.setName("Click(Zone, Element, Index, ClickCount)");
		command.setMethod("click");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 4);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(index));
		param3.setName("Index");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(Integer.toString(clickCount));
		param4.setName("Click Count");
		return command;
	}
	
	public ScriptCommand waitForElement(String zone, String element, int index, int time) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("WaitForElement(Zone, Element, Index, Timeout)");
		command.setName("WaitForElement(Zone, Element, Index, Timeout)");
		command.setMethod("waitForElement");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 4);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(index));
		param3.setName("Index");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(Integer.toString(time));
		param4.setName("Timeout");
		return command;
	}

	/** The command recorded for a right-button click on an Android or iPhone element. */
	public ScriptCommand analyze(String zone, String element, int index) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("Analyze(Zone, Element, Index)");
		command.setName("Analyze(Zone, Element, Index)");
		command.setMethod("analyze");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 3);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(index));
		param3.setName("Index");
		return command;
	}

	public ScriptCommand verifyElementFound(String zone, String element, int index) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("VerifyElementFound(Zone, Element, Index)");
		command.setName("VerifyElementFound(Zone, Element, Index)");
		command.setMethod("verifyElementFound");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 3);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(index));
		param3.setName("Index");
		return command;
	}	
	
	public ScriptCommand elementListSelect(String listLocator, String elementLocator, int index, 
			boolean click) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("ElementListSelect(ListLocator, ElementLocator, Index, Click)");
		command.setName("ElementListSelect(ListLocator, ElementLocator, Index, Click)");
		command.setMethod("elementListSelect");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 4);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(listLocator);
		param.setName("ListLocator");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(elementLocator);
		param2.setName("ElementLocator");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(index));
		param3.setName("Index");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(Boolean.toString(click));
		param4.setName("Click");
		return command;
	}
	
	public ScriptCommand drag(String zone, String element,
			int index, int x, int y) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("Drag(Zone, Element, Index, XOffset, YOffset)");
		command.setName("Drag(Zone, Element, Index, XOffset, YOffset)");
		command.setMethod("drag");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 5);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(element);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(index));
		param3.setName("Index");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(Integer.toString(x));
		param4.setName("XOffset");
		Parameter param5 = command.getParameters().get(4);
		param5.setValue(Integer.toString(y));
		param5.setName("YOffset");
		return command;
	}

	public ScriptCommand swipeWhileNotFound(String direction, int offset,
			long time, String zone, String elementToFind, int elementToFindIndex, 
			int delay, int max) {
		ScriptCommand command = new ScriptCommand();
		// The signature lists nine parameters including Click, but the method takes only eight
		// arguments; Click is always written as "false" below.
		command.setCommandString("SwipeWhileNotFound(Direction, Offset, SwipeTime, Zone, ElementToFind, ElementToFindIndex, Delay, Rounds, Click)");
		command.setName("SwipeWhileNotFound(Direction, Offset, SwipeTime, Zone, ElementToFind, ElementToFindIndex, Delay, Rounds, Click)");
		// Method name is capitalised here, unlike most builders, and must match what the registry
		// and script runner expect.
		command.setMethod("SwipeWhileNotFound");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 9);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(direction);
		param.setName("Direction");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(Integer.toString(offset));
		param2.setName("Offset");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Long.toString(time));
		param3.setName("SwipeTime");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(zone);
		param4.setName("Zone");
		Parameter param5 = command.getParameters().get(4);
		param5.setValue(elementToFind);
		param5.setName("ElementToFind");
		Parameter param6 = command.getParameters().get(5);
		param6.setValue(Integer.toString(elementToFindIndex));
		param6.setName("ElementToFindIndex");
		Parameter param7 = command.getParameters().get(6);
		param7.setValue(Integer.toString(delay));
		param7.setName("Delay");
		Parameter param8 = command.getParameters().get(7);
		param8.setValue(Integer.toString(max));
		param8.setName("Rounds");
		Parameter param9 = command.getParameters().get(8);
		param9.setValue(Boolean.toString(false));
		param9.setName("Click");
		return command;
	}	

	public ScriptCommand pinch(boolean inside, int x, int y, int radius) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("Pinch(Inside, X, Y, Radius)");
		command.setName("Pinch(Inside, X, Y, Radius)");
		command.setMethod("pinch");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 4);
		command.copyFrom(methods, true);
		Parameter param2 = command.getParameters().get(0);
		// The value stored is the negation of inside, under the name "In": inside=true stores
		// "false".
		param2.setValue(Boolean.toString(!inside));
		param2.setName("In");
		Parameter param3 = command.getParameters().get(1);
		param3.setValue(Integer.toString(x));
		param3.setName("X");
		Parameter param4 = command.getParameters().get(2);
		param4.setValue(Integer.toString(y));
		param4.setName("Y");
		Parameter param5 = command.getParameters().get(3);
		param5.setValue(Integer.toString(radius));
		param5.setName("Radius");
		return command;
	}

	public ScriptCommand clickCoordinate(int clickX, int clickY,
			int clicks, String description, ScriptCommand command) {
		// A caller may pass an existing command to be refilled in place; its command string, name,
		// method and scene file name are overwritten, and the same object is returned.
		if (command == null) {
			command = new ScriptCommand();
		}
		command.setCommandString("ClickCoordinate(X, Y, ClickCount)");
		command.setName("ClickCoordinate(X, Y, ClickCount)");
		command.setMethod("clickCoordinate");
		// The description is stored as the scene file name before copyFrom; it only survives if
		// the copy leaves that field alone.
		command.setSceneFileName(description);
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 3);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(Integer.toString(clickX));
		param.setName("X");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(Integer.toString(clickY));
		param2.setName("Y");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(clicks));
		param3.setName("Click Count");
		return command;
	}

	public ScriptCommand clickText(String zone, String text, int clickCount) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("ClickText(Zone, Text, ClickCount, IgnoreCase)");
		command.setName("ClickText(Zone, Text, ClickCount, IgnoreCase)");
		command.setMethod("clickText");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 4);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(zone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(text);
		param2.setName("Text");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(clickCount));
		param3.setName("ClickCount");
		Parameter param4 = command.getParameters().get(3);
		// Always evaluates to "false"; IgnoreCase cannot be turned on through this builder.
		param4.setValue((true) ? "false" : "true");
		param4.setName("IgnoreCase");
		return command;
	}

	/**
	 * Passes the caller's instrument flag as instrument and true as stopIfRun, given
	 * launchWithStop's parameter order (activity, instrument, stopIfRun).
	 */
	public ScriptCommand launchActivity(String activity, boolean instrument) {
		return launchWithStop(activity, instrument, true);
	}

	public ScriptCommand launchWithStop(String activity, boolean instrument, boolean stopIfRun) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("Launch(activity, instrument, stopIfRunning)");
		command.setName("Launch(activity, instrument, stopIfRunning)");
		command.setMethod("launch");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 3);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(activity);
		param.setName("Activity");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(((instrument) ? "true" : "false"));
		param2.setName("Instrument");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(((stopIfRun) ? "true" : "false"));
		param3.setName("Stop if run");
		return command;
	}

	public ScriptCommand dragCoordinates(Point from, Point to, long time) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("DragCoordinates(X1, Y1, X2, Y2, Time)");
		command.setName("DragCoordinates(X1, Y1, X2, Y2, Time)");
		command.setMethod("dragCoordinates");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 5);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		// from and to must be non-null; their coordinates are written in the order X1, Y1, X2, Y2.
		// Example: from (10,20), to (30,40) gives "10","20","30","40".
		param.setValue(String.valueOf(from.x));
		param.setName("X1");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(String.valueOf(from.y));
		param2.setName("Y1");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(String.valueOf(to.x));
		param3.setName("X2");
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(String.valueOf(to.y));
		param4.setName("Y2");
		Parameter param5 = command.getParameters().get(4);
		param5.setValue(String.valueOf(time));
		param5.setName("time");
		return command;	
	}

	public ScriptCommand swipe(String direction, int offset, long time) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("Swipe(Direction, Offset, Time)");
		command.setName("Swipe(Direction, Offset, Time)");
		command.setMethod("swipe");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 3);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(direction);
		param.setName("Direction");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(Integer.toString(offset));
		param2.setName("Offset");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Long.toString(time));
		param3.setName("Time");
		return command;
	}

	public ScriptCommand longClick(String selectedZone, String selectedElement,
			int selectedElementIndex, int duration) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("LongClick(Zone, Element, Index, ClickCount, X, Y)");
		command.setName("LongClick(Zone, Element, Index, ClickCount, X, Y)");
		command.setMethod("longClick");
		// Uses command.getName() directly rather than nameOf, so a subclass override of nameOf
		// does not apply to this lookup.
		ScriptCommand methods = CommandManager.getInstance().findCommand(command.getName(), 6);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(selectedZone);
		param.setName("Zone");
		Parameter param2 = command.getParameters().get(1);
		param2.setValue(selectedElement);
		param2.setName("Element");
		Parameter param3 = command.getParameters().get(2);
		param3.setValue(Integer.toString(selectedElementIndex));
		param3.setName("Index");
		// The template has six parameters but only the first four are set; the duration goes into
		// the slot labelled "Click Count", and X and Y keep their template values.
		Parameter param4 = command.getParameters().get(3);
		param4.setValue(Integer.toString(duration));
		param4.setName("Click Count");
		return command;
	}

	public ScriptCommand sleep(int time) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("Sleep(time)");
		command.setName("Sleep(time)");
		// Capitalised method name "Sleep", as with SwipeWhileNotFound.
		command.setMethod("Sleep");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 1);
		command.copyFrom(methods, true);
		Parameter param2 = command.getParameters().get(0);
		param2.setValue(Integer.toString(time));
		param2.setName("Time");
		return command;
	}

	public ScriptCommand runLayoutTest(String xml) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("LayoutTest");
		command.setName("LayoutTest");
		command.setMethod("runLayoutTest");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 1);
		command.copyFrom(methods, true);
		Parameter param2 = command.getParameters().get(0);
		param2.setValue(xml);
		param2.setName("xml");
		return command;
	}

	public ScriptCommand setContext(String context) {
		ScriptCommand command = new ScriptCommand();
		// The display string "Set Context" has a space; the lookup uses the name "SetContext"
		// without one.
		command.setCommandString("Set Context");
		command.setName("SetContext");
		command.setMethod("setContext");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 1);
		command.copyFrom(methods, true);
		Parameter param2 = command.getParameters().get(0);
		param2.setValue(context);
		param2.setName("context");
		return command;
	}

	public ScriptCommand setApplicationTitle(String title) {
		ScriptCommand command = new ScriptCommand();
		command.setCommandString("SetApplicationTitle(Title)");
		command.setName("SetApplicationTitle(Title)");
		command.setMethod("setApplicationTitle");
		ScriptCommand methods = CommandManager.getInstance().findCommand(nameOf(command), 1);
		command.copyFrom(methods, true);
		Parameter param = command.getParameters().get(0);
		param.setValue(title);
		param.setName("Title");
		return command;
	}
}
