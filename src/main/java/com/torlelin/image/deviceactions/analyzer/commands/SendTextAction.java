/*
 * Types text into the focused text field. internalExecute finds the field again by XPath, in a
 * fresh web dump for web elements or in the device's native dump otherwise. It then sends the text
 * with SEND_TEXT and records the field's bounds. If any step throws, it replays the recorded
 * KEY_TYPES events one by one instead. getDescription reduces the text by applying backspace
 * characters before describing it.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.ActionResultStatus;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.imagestudio.commands.ScriptCommand;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

public class SendTextAction extends AnalyzerCommand {
	
	@Override
	protected boolean isSyncRequired() {
		return true;
	}
	
	@Override
	public void configure() {
		// Bounds are recorded at configure time when a focused field is known, before any
		// execution.
		UiNode focused = (UiNode)parameters.get(ActionParameter.FOCUSED_TEXTFIELD);
		if (focused!=null)
			results.put(ActionResultStatus.ELEMENT_RECTANGLE, focused.getVisibleBounds());
	}

	@Override
	public void prepare(AbstractDevice device) {
		super.prepare(device);
	}
	
	@Override
	protected boolean internalExecute() {
		AbstractDevice device = (AbstractDevice)parameters.get(ActionParameter.DEVICE);
		String text = (String)parameters.get(ActionParameter.TEXT);
		
		try {
			UiNode focused = (UiNode)parameters.get(ActionParameter.FOCUSED_TEXTFIELD);
			
			// Both branches below share this XPath, and the native dump request also receives it.
			String xpath = XPathService.getInstance().getNodeText(focused,false,true);

			UiNode root = null;
			// Web elements are matched against a newly fetched web dump, and native fields against
			// the device dump root.
			if (focused instanceof WebElementNode){
				WebDumpFetcher webDump = HybridWebElement.createWebDump(device, (String) null);
				DefaultDumpNode docDumpNode2 = new DefaultDumpNode(null, null);
				root = new WebElementNode(docDumpNode2, webDump, null);
			}else {
				root = device.getDumpRoot(CodeLoc.CL0121, new String[]{xpath});
			}
			
			// If nothing matches, el[0] throws ArrayIndexOutOfBoundsException, which the catch
			// turns into the key-replay path.
			UiNode[] el = ElementFinder.getInstance().evaluateXPath(xpath,root,true,true);
			if (focused instanceof WebElementNode){
				((WebElementNode)el[0]).performOperation(device, OperationType.SEND_TEXT, text);
			}else
				device.performOperation(el[0],OperationType.SEND_TEXT, text);

			results.put(ActionResultStatus.ELEMENT_RECTANGLE, el[0].getVisibleBounds());
		}catch (Exception e) {
			// fall back to typing the recorded keys one by one
			ArrayList<KeyEvent> keyTypes = (ArrayList)parameters.get(ActionParameter.KEY_TYPES);
			for (KeyEvent event : keyTypes) {
				try {
					// Each key is sent separately, and a failing key is logged without stopping
					// the rest.
					device.sendKey(event);
				} catch (Exception e1) {
					_log.error("An errro occurred while typing key "+event,e1);
				}
			}
		}
		// Returns true whether the text went through SEND_TEXT or through key replay.
		return true;
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}

	@Override
	public String getDescription() {
		// When the field exposes a text property, the description uses that value instead of the
		// TEXT parameter.
		if (parameters.get(ActionParameter.FOCUSED_TEXTFIELD)!=null &&
				((UiNode)parameters.get(ActionParameter.FOCUSED_TEXTFIELD)).getPropertyValue("text")!=null) {
			String text = "Set "+parameters.get(ActionParameter.DISPLAYED_IDENTIFICATION)+" text to "+((UiNode)parameters.get(ActionParameter.FOCUSED_TEXTFIELD)).getPropertyValue("text");
			return text;
		}
		String text = (String)parameters.get(ActionParameter.TEXT);
		// Counts backspaces that had nothing to delete, and is reset by any ordinary character.
		int backCount = 0;
		StringBuilder actualText = new StringBuilder();
		if (text==null) {
			return null;
		}
		// For example, "ab\b" leaves "a" and gives "Send text: a"; "\b\b" gives "Send command:
		// Backspace X2"; "\ba" resets the count and gives "Send text: a".
		for (char c : text.toCharArray()) {
			if (c!='\b') {
				backCount = 0;
				actualText.append(c);
			}else {
				if (actualText.length()==0) {
					backCount++;
				}else {
					actualText.deleteCharAt(actualText.length()-1);
				}
			}
		}
		// The backspace form is chosen only when the text ends in a run of unmatched backspaces.
		if (backCount>0) {
			return "Send command: Backspace"+(backCount>1?" X"+backCount:"");
		}else
			return "Send text: "+actualText.toString();
	}
}
