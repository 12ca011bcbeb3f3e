/*
 * Types a string on the iOS on-screen keyboard by finding each key through XPath in UI dumps and
 * clicking its centre. sendKeys turns the text into characters, with escapes for backspace and
 * enter, picks the keyboard page for each through layoutOf, and calls switchLayout to tap the
 * page-change keys before tapKeyElement taps the key itself. detectLayout dumps the screen, works
 * out which page is showing and caches that dump in keyboardDumps, so later lookups on the same
 * page need no new dump. currentLayout is the page the sender believes is on screen; sendKeys,
 * tapKeyElement's recovery path and the page switches keep it up to date.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.utils.ThreadUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class KeyboardSender {
	
	private static Logger _log = Logger.getLogger(KeyboardSender.class);
	
	/**
	 * Labels on the letter page. layoutOf compares one character at a time against these labels,
	 * so entries longer than one character, such as "shift", never match a typed character, and
	 * '.' resolves to the letter page because this array is checked first.
	 */
	public final String[] letterKeys = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h", "j", "k", "l", "shift", "z", "x", "c", "v", "b", "n", "m", "Delete", "more, numbers", "Next keyboard", "space", ".", "go"};
	/**
	 * Labels on the number page. The '"' and '.' entries also appear in other arrays; the first
	 * array that layoutOf checks decides the page, so '"' maps here rather than to symbols.
	 */
	public final String[] numberKeys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "/", ":", ";", "(", ")", "&", "@", "\"", "more, symbols", ".", ",", "?", "!", "'", "Delete", "more, letters", "Next keyboard", "space", ".", "go"};
	public final String[] symbolKeys = {"[", "]", "{", "}", "#", "%", "^", "*", "+", "=", "_", "\\", "|", "~", "<", ">", "$", "€", "£", "\"", "more, numbers", ".", ",", "?", "!", "'", "Delete", "more, letters", "Next keyboard", "space", ".", "go"};
	
	private AppiphoneDevice device;
	
	/**
	 * One dump per page. The shifted letter page is stored under ENGLISH because its keys sit in
	 * the same places and the key queries match either case.
	 */
	HashMap<KeyboardLayout, UiNode> keyboardDumps = new HashMap<KeyboardLayout, UiNode>();
	UiNode lastDump = null;
	KeyboardLayout currentLayout;
	
	/**
	 * Pause in milliseconds before each key tap.
	 */
	long sleepMillis = 50;
	
	public KeyboardSender(AppiphoneDevice device){
		this.device = device;
	}
	
	public void sendKeys(String str){
		
		// Dumps once at the start to learn which page is showing.
		currentLayout = detectLayout();
		
		for (int i=0 ; i < str.length() ; i++){
			
			char c;
			
			// The match ignores case. "{bksp}" becomes char 8 and skips five more characters, with
			// the loop's increment consuming the sixth; for example, "a{BKSP}" types 'a' and then
			// Delete.
			if (str.substring(i).toLowerCase().startsWith("{bksp}")){
				i += 5;
				c = 8;
			}
			else if (str.substring(i).toLowerCase().startsWith("\r\n")){
				i++;
				c = 10;
			}
			else if (str.substring(i).toLowerCase().startsWith("\r")){
				i++;
				c = 10;
			}
			else if (str.substring(i).toLowerCase().startsWith("{enter}")){
				i += 6;
				c = 10;
			}
			else{
				c = str.charAt(i);
			}
			
			
			KeyboardLayout targetLayout = null;
			
			// Space, Delete and return are looked up on the letter page, whatever page is showing.
			if ( c == ' ' || c == 8 || c == 10){
				targetLayout = KeyboardLayout.ENGLISH; 
			}
			else{
				targetLayout = layoutOf(c);
			}
			
			// switchLayout taps the page-change keys. Only after that does currentLayout become
			// the target page.
			switchLayout(currentLayout, targetLayout);
			currentLayout = targetLayout;
			
			//retrieve missing keyboards
			if ((targetLayout == KeyboardLayout.ENGLISH || targetLayout == KeyboardLayout.ENGLISH_CAP) && !keyboardDumps.containsKey(KeyboardLayout.ENGLISH))
				detectLayout();
			// Each check dumps the screen the first time a page is needed. detectLayout caches the
			// dump under the page it actually sees, which may differ from the target.
			if (targetLayout == KeyboardLayout.NUMBERS && !keyboardDumps.containsKey(KeyboardLayout.NUMBERS))
				detectLayout();
			if (targetLayout == KeyboardLayout.SYMBOLS && !keyboardDumps.containsKey(KeyboardLayout.SYMBOLS))
				detectLayout();
			if (targetLayout == KeyboardLayout.UNKNOWN && !keyboardDumps.containsKey(KeyboardLayout.UNKNOWN ))
				detectLayout();
			
			UiNode keyboardDump = null;
			
			// ENGLISH_CAP shares the ENGLISH dump. ERROR leaves keyboardDump null.
			switch (targetLayout) {
			case ENGLISH: 
			case ENGLISH_CAP: 
				keyboardDump = keyboardDumps.get(KeyboardLayout.ENGLISH);
				break;
			case NUMBERS:
				keyboardDump = keyboardDumps.get(KeyboardLayout.NUMBERS);
				break;
			case SYMBOLS:
				keyboardDump = keyboardDumps.get(KeyboardLayout.SYMBOLS);
				break;
			case UNKNOWN:
				keyboardDump = keyboardDumps.get(KeyboardLayout.UNKNOWN);
				break;
			default:
				break;
			}
			
			// The return key is matched by any of its labels: go, next or done.
			if ( c == 10 ){
				tapKeyElement(keyboardDump, "//*[@class='UIAKeyboard']/*[@text='go' or @text='next' or @text='done']", true);
			}
			else if (c == ' '){
				tapKeyElement(keyboardDump, "//*[@class='UIAKeyboard']/*[@text='space']", true);
			}
			else if (c == 8){
				tapKeyElement(keyboardDump, "//*[@class='UIAKeyboard']/*[@text='Delete']", true);
			}
			else{			
				
				// An apostrophe is wrapped in double quotes so the XPath string literal stays
				// valid; every other character goes in single quotes. For 'a', the query matches
				// text 'A' or 'a', so capitals depend on the shift state set earlier.
				String quote = (c == '\'') ? "\"" : "'";
				String xPathQuery = "//*[@class='UIAKeyboard']/*[@text=" + quote + Character.toUpperCase(c) + quote + " or @text=" + quote + Character.toLowerCase(c) + quote + "]";
				tapKeyElement(keyboardDump, xPathQuery, true);
			}
			
			// Shift applies to one letter only, so after a capital the page counts as lowercase
			// again.
			if (currentLayout == KeyboardLayout.ENGLISH_CAP)
				currentLayout = KeyboardLayout.ENGLISH;
		}
		
	}
	
	/**
	 * Looks the key up in the given dump, waits sleepMillis and clicks the first match. When the
	 * key is missing and reIdentify is false, as in every call from switchLayout, it throws; when
	 * reIdentify is true, it tries to find the page that holds the key.
	 */
	private void tapKeyElement(UiNode keyboardDump, String xPathQuery, boolean reIdentify) {
		UiNode[] keys = ElementFinder.getInstance().evaluateXPath(
				xPathQuery, keyboardDump, true, false);
		if (keys != null && keys.length == 0){
		}
		ThreadUtils.sleep(sleepMillis);
		if (keys == null || (keys.length == 0)){
			if (!reIdentify)
			    throw new InternalException(null, "Cannot identify keyboard state", InternalException.INTERNAL_ERROR);
			// switching keyboard was wrong
			boolean switched = false;
			
			// First searches every cached dump. On a hit it switches to that page, and the key
			// found in that dump is the one clicked. HashMap iteration order decides which page is
			// tried first.
			for (KeyboardLayout possibleLayout : keyboardDumps.keySet()){
				
				keys = ElementFinder.getInstance().evaluateXPath(
						xPathQuery, keyboardDumps.get(possibleLayout), true, false);
				
				if (keys != null && keys.length > 0){
					switchLayout(currentLayout, possibleLayout);
					currentLayout = possibleLayout;
					switched = true;
					break;
				}
			}
			
			// Otherwise it tries ENGLISH, NUMBERS, SYMBOLS and UNKNOWN in that order, switching to
			// and dumping each page that is not cached yet, and throws if no page holds the key.
			if (!switched){
				if (!keyboardDumps.containsKey(KeyboardLayout.ENGLISH)){
					switchLayout(currentLayout, KeyboardLayout.ENGLISH);
					detectLayout();
					currentLayout = KeyboardLayout.ENGLISH;
					keyboardDump = keyboardDumps.get(KeyboardLayout.ENGLISH);
				}
				
				keys = ElementFinder.getInstance().evaluateXPath(
						xPathQuery, keyboardDumps.get(KeyboardLayout.ENGLISH), true, false);
				if (keys == null || (keys.length == 0)){
					if (!keyboardDumps.containsKey(KeyboardLayout.NUMBERS)){
						switchLayout(currentLayout, KeyboardLayout.NUMBERS);
						detectLayout();
						currentLayout = KeyboardLayout.NUMBERS;
						keyboardDump = keyboardDumps.get(KeyboardLayout.NUMBERS);
					}
					keys = ElementFinder.getInstance().evaluateXPath(
							xPathQuery, keyboardDumps.get(KeyboardLayout.NUMBERS), true, false);
					
					if (keys == null || (keys.length == 0)){
						if (!keyboardDumps.containsKey(KeyboardLayout.SYMBOLS)){
							switchLayout(currentLayout, KeyboardLayout.SYMBOLS);
							detectLayout();
							currentLayout = KeyboardLayout.SYMBOLS;
							keyboardDump = keyboardDumps.get(KeyboardLayout.SYMBOLS);
						}
						keys = ElementFinder.getInstance().evaluateXPath(
								xPathQuery, keyboardDumps.get(KeyboardLayout.SYMBOLS), true, false);
						
						if (keys == null || (keys.length == 0)){
							if (!keyboardDumps.containsKey(KeyboardLayout.UNKNOWN)){
								switchLayout(currentLayout, KeyboardLayout.UNKNOWN);
								detectLayout();
								currentLayout = KeyboardLayout.UNKNOWN;
								keyboardDump = keyboardDumps.get(KeyboardLayout.UNKNOWN);
							}
							keys = ElementFinder.getInstance().evaluateXPath(
									xPathQuery, keyboardDumps.get(KeyboardLayout.UNKNOWN), true, false);
							
							if (keys == null || (keys.length == 0))
								throw new InternalException(null, "Fail to recover keyboard state", InternalException.INTERNAL_ERROR);
						}
					}
				}
			}
			
		}
		// Clicks the centre of the key's bounds; for example, x=10 and width=40 give x=30.
		device.click(null, -1, keys[0].getBounds().x + keys[0].getBounds().width / 2, keys[0].getBounds().y + keys[0].getBounds().height / 2, 1, false, 100);
	}

	/**
	 * Dumps the UI with text, class and bounds, retrying once after 200 ms if the first dump
	 * throws. It probes for the keys q, Q, 1, [ and "Next keyboard" in turn, and the first hit
	 * decides the page and the cache slot. If none is found it returns ERROR without caching
	 * anything.
	 */
	private KeyboardLayout detectLayout() {
		DumpOptions dumpOptions = DumpOptions.builder().includeText(true).includeClass(true).includeBounds(true).build();
		
		try {
			lastDump = device.dumpView(dumpOptions);
		} catch (Exception e) {
			ThreadUtils.sleep(200);
			lastDump = device.dumpView(dumpOptions);
		}
		
		if (lastDump == null)
			throw new InternalException(null, "Cannot perfrom UI dump", InternalException.INTERNAL_ERROR);
		
		UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(
				"//*[@class='UIAKeyboard']/*[@text='q']", lastDump, true, false);
		
		
		
		// Lowercase 'q' is tested before 'Q', and both cases are cached under ENGLISH; only the
		// return value marks the shifted page.
		if (nodes != null && nodes.length > 0){
			keyboardDumps.put(KeyboardLayout.ENGLISH, lastDump);
			return KeyboardLayout.ENGLISH;
		}
		
		nodes = ElementFinder.getInstance().evaluateXPath(
				"//*[@class='UIAKeyboard']/*[@text='Q']", lastDump, true, false);
		
		if (nodes != null && nodes.length > 0){
			keyboardDumps.put(KeyboardLayout.ENGLISH, lastDump);
			return KeyboardLayout.ENGLISH_CAP;
		}
		
		nodes = ElementFinder.getInstance().evaluateXPath(
				"//*[@class='UIAKeyboard']/*[@text='1']", lastDump, true, false);
		
		if (nodes != null && nodes.length > 0){
			keyboardDumps.put(KeyboardLayout.NUMBERS, lastDump);
			return KeyboardLayout.NUMBERS;
		}
		
		nodes = ElementFinder.getInstance().evaluateXPath(
				"//*[@class='UIAKeyboard']/*[@text='[']", lastDump, true, false);
		
		if (nodes != null && nodes.length > 0){
			keyboardDumps.put(KeyboardLayout.SYMBOLS, lastDump);
			return KeyboardLayout.SYMBOLS;
		}
		
		// A keyboard showing only "Next keyboard" among these probes is treated as UNKNOWN, such
		// as a keyboard in another language.
		nodes = ElementFinder.getInstance().evaluateXPath(
				"//*[@class='UIAKeyboard']/*[@text='Next keyboard']", lastDump, true, false);
		
		if (nodes != null && nodes.length > 0){
			keyboardDumps.put(KeyboardLayout.UNKNOWN, lastDump);
			return KeyboardLayout.UNKNOWN;
		}
		return KeyboardLayout.ERROR;
	}
	
	/**
	 * Makes sure the dump for the starting page is cached, calling detectLayout if needed. That
	 * call replaces the parameter with the page actually seen; the parameter shadows the field, so
	 * the field is left unchanged. It then taps the keys that move to the target page, and reaches
	 * pages with no direct key by recursing through ENGLISH. Any pairing with no branch, such as
	 * ERROR, ends in the exception at the bottom.
	 */
	private void switchLayout(KeyboardLayout currentLayout, KeyboardLayout layout) {
		
		if ((currentLayout == KeyboardLayout.ENGLISH || currentLayout == KeyboardLayout.ENGLISH_CAP) && !keyboardDumps.containsKey(KeyboardLayout.ENGLISH))
			currentLayout = detectLayout();
		if (currentLayout == KeyboardLayout.NUMBERS && !keyboardDumps.containsKey(KeyboardLayout.NUMBERS))
			currentLayout = detectLayout();
		if (currentLayout == KeyboardLayout.SYMBOLS && !keyboardDumps.containsKey(KeyboardLayout.SYMBOLS))
			currentLayout = detectLayout();
		if (currentLayout == KeyboardLayout.UNKNOWN && !keyboardDumps.containsKey(KeyboardLayout.UNKNOWN))
			currentLayout = detectLayout();
		
		if (currentLayout == KeyboardLayout.ENGLISH || currentLayout == KeyboardLayout.ENGLISH_CAP){
			if (currentLayout == layout)
				return;
			// Shift toggles between the lowercase and capital letter pages.
			if (layout == KeyboardLayout.ENGLISH || layout == KeyboardLayout.ENGLISH_CAP){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='shift']", false);
				return;
			}
			if (layout == KeyboardLayout.NUMBERS){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
				return;
			}
			// There is no direct key from letters to symbols. It taps "more, numbers", then the
			// recursive call dumps the numbers page if that page is not cached and taps "more,
			// symbols".
			if (layout == KeyboardLayout.SYMBOLS){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
				switchLayout(KeyboardLayout.NUMBERS, KeyboardLayout.SYMBOLS);
				return;
			}
			if (layout == KeyboardLayout.UNKNOWN){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='Next keyboard']", false);
				return;
			}
		}
		if (currentLayout == KeyboardLayout.NUMBERS){
			if (currentLayout == layout)
				return;
			if (layout == KeyboardLayout.ENGLISH || layout == KeyboardLayout.ENGLISH_CAP){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.NUMBERS), "//*[@class='UIAKeyboard']/*[@text='more, letters']", false);
				if (layout == KeyboardLayout.ENGLISH_CAP)
					switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.ENGLISH_CAP);
				return;
			}
			if (layout == KeyboardLayout.SYMBOLS){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.NUMBERS), "//*[@class='UIAKeyboard']/*[@text='more, symbols']", false);
				return;
			}
			// Numbers reach the other keyboard by going through the letter page and then "Next
			// keyboard".
			if (layout == KeyboardLayout.UNKNOWN){
				switchLayout(KeyboardLayout.NUMBERS, KeyboardLayout.ENGLISH);
				switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.UNKNOWN);
				return;
			}
		}
		if (currentLayout == KeyboardLayout.SYMBOLS){
			if (currentLayout == layout)
				return;
			if (layout == KeyboardLayout.ENGLISH || layout == KeyboardLayout.ENGLISH_CAP){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.SYMBOLS), "//*[@class='UIAKeyboard']/*[@text='more, letters']", false);
				if (layout == KeyboardLayout.ENGLISH_CAP)
					switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.ENGLISH_CAP);
				return;
			}
			if (layout == KeyboardLayout.NUMBERS){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.SYMBOLS), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
				return;
			}
			if (layout == KeyboardLayout.UNKNOWN){
				switchLayout(KeyboardLayout.SYMBOLS, KeyboardLayout.ENGLISH);
				switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.UNKNOWN);
				return;
			}
		}
		if (currentLayout == KeyboardLayout.UNKNOWN){
			if (currentLayout == layout)
				return;
			// Tapping "Next keyboard" on the other keyboard is assumed to bring back the letter
			// page, and shift is added afterwards when a capital is needed.
			if (layout == KeyboardLayout.ENGLISH || layout == KeyboardLayout.ENGLISH_CAP){
				tapKeyElement(keyboardDumps.get(KeyboardLayout.UNKNOWN), "//*[@class='UIAKeyboard']/*[@text='Next keyboard']", false);
				if (layout == KeyboardLayout.ENGLISH_CAP)
					switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.ENGLISH_CAP);
				return;
			}
			if (layout == KeyboardLayout.NUMBERS){
				switchLayout(KeyboardLayout.UNKNOWN, KeyboardLayout.ENGLISH);
				switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.NUMBERS);
				return;
			}
			if (layout == KeyboardLayout.SYMBOLS){
				switchLayout(KeyboardLayout.UNKNOWN, KeyboardLayout.ENGLISH);
				switchLayout(KeyboardLayout.ENGLISH, KeyboardLayout.SYMBOLS);
				return;
			}
		}
		
		throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
	}

	/**
	 * Maps a character to the page holding its key. An exact letter gives ENGLISH, and a character
	 * whose lowercase form is a letter gives ENGLISH_CAP; after those, numberKeys and then
	 * symbolKeys are checked. For example, 'Q' gives ENGLISH_CAP, '5' gives NUMBERS, '€' gives
	 * SYMBOLS and 'é' gives UNKNOWN.
	 */
	public KeyboardLayout layoutOf(char c) {
		String strToCheck = String.valueOf(c);
		
		for (String s : letterKeys){
			if (strToCheck.equals(s))
				return KeyboardLayout.ENGLISH;
		}
		for (String s : letterKeys){
			if (strToCheck.toLowerCase().equals(s))
				return KeyboardLayout.ENGLISH_CAP;
		}
		
		for (String s : numberKeys){
			if (strToCheck.equals(s))
				return KeyboardLayout.NUMBERS;
		}
		
		for (String s : symbolKeys){
			if (strToCheck.equals(s))
				return KeyboardLayout.SYMBOLS;
		}
		
		_log.debug("Unknown key: " + c);
		return KeyboardLayout.UNKNOWN;
	}
	
}
