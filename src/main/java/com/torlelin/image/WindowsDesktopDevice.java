/*
 * Drives the Windows desktop through the DeviceControl interface by starting an external helper
 * executable, held in agent, with a command flag such as -click, -sendKeys or -getPosition plus
 * string arguments. Most operations wait for the helper to exit, treat a nonzero exit code as
 * failure, and parse its standard output: comma-separated coordinates for window geometry,
 * hex-encoded lines for window titles, and a path= line for process locations. Free text typed
 * through sendText instead goes through java.awt.Robot, pasting plain runs from the system
 * clipboard and pressing modifier and special keys one at a time. activateWindow records the id of
 * the activated window in activeWindowId, and the window-id getters read it back. Many interface
 * methods that have no desktop meaning return null, false or 0, do nothing, or throw.
 */
package com.torlelin.image;

import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.AppLaunchInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.xpath.LocatorConverter;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.utils.OperatingSystemUtil;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class WindowsDesktopDevice implements DeviceControl {
	private static Logger log = Logger.getLogger(WindowsDesktopDevice.class.getName());
	private static WindowsDesktopDevice instance = null;
	/**
	 * Stays -1 until activateWindow has parsed a helper reply; after that it holds the id from the
	 * first field of the most recent reply.
	 */
	private int activeWindowId = -1;
	/**
	 * Every helper call goes through this executor, always passing agent.getExecutablePath() as
	 * the program and the flag and arguments after it.
	 */
	private ExternalTool agent = null;
	/**
	 * Only stored and returned by setScreenQuality and getScreenQuality. No other method in this
	 * class reads it.
	 */
	private int screenQuality = 500;
	/**
	 * Key tokens that escapeKeys leaves untouched. Input is upper-cased before it is compared, so
	 * every entry must stay upper case. The entries {{} and {}} let text that is already escaped
	 * pass through unchanged.
	 */
	private static String[] values = new String[] {
		     "{BACKSPACE}", "{BS}", "{BKSP}", "{BREAK}", "{CAPSLOCK}", "{DELETE}", "{DEL}", "{DOWN}",
		     "{END}", "{ENTER}", "{ESC}", "{HELP}", "{HOME}", "{INSERT}", "{INS}", "{LEFT}", "{NUMLOCK}",
		     "{PGDN}", "{PGUP}", "{PRTSC}", "{RIGHT}", "{SCROLLLOCK}", "{TAB}", "{UP}", "{F1}", "{F2}", "{F3}",
		     "{F4}", "{F5}", "{F6}", "{F7}", "{F8}", "{F9}", "{F10}", "{F11}", "{F12}", "{F13}", "{F14}", "{F15}",
		     "{F16}", "{ADD}", "{SUBTRACT}", "{MULTIPLY}", "{DIVIDE}", "{{}", "{}}", "{+}", "{^}", "{%}", "{~}",
		     "{(}", "{)}", "{[}", "{]}", "{NUMPAD0}", "{NUMPAD1}", "{NUMPAD2}", "{NUMPAD3}", "{NUMPAD4}",
		     "{NUMPAD5}", "{NUMPAD6}", "{NUMPAD7}", "{NUMPAD8}", "{NUMPAD9}"
		};
	static CharsetEncoder asciiEncoder = Charset.forName( "US-ASCII" ).newEncoder();
	/**
	 * Passed as the class part of the clipboard MIME type that pasteText builds through
	 * setClipboard.
	 */
	public static final ClassHolder byteBufferType = new ClassHolder(ByteBuffer.class);
	
	/**
	 * Creates the single instance on first use and returns that same object on every later call.
	 */
	public static WindowsDesktopDevice getInstance() {
		if (instance == null) {
			instance = new WindowsDesktopDevice();
		}
		return instance;
	}

	@Override
	public double getScaleX(){
		return 1;
	}

	@Override
	public double getScaleY(){
		return 1;
	}


	protected WindowsDesktopDevice() {
		// The helper executor must exist before any operation runs, because every method that
		// talks to the desktop calls agent.
		agent = new WinOperationsExecutor();
	}

	@Override
	public void click(String element, int x, int y, int o, int i, boolean rightClick, int c) {
	    // A null element is sent as the literal target desktop. The nonzero-exit RuntimeException
	    // is caught by the catch below and wrapped again, so callers find the message on the
	    // cause.
	    try {
	        Process proc = agent.execute(agent.getExecutablePath(), "-click",
	                element != null ? element : "desktop",
	                Integer.toString(x), Integer.toString(y),
	                Integer.toString(o), Integer.toString(i),
	                rightClick ? "-right" : "-left", Integer.toString(c),
	                "-mouseOver=true");

	        int exitCode = proc.waitFor();
	        if (exitCode != 0) {
	            throw new RuntimeException("Click operation failed");
	        }
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}

	
	/**
	 * This method and the gesture, press, tap and touchUp methods below throw InternalException
	 * with USER_INPUT_ERROR. touchDown, getCursorPosition and isTouching use INTERNAL_ERROR
	 * instead.
	 */
	@Override
	public void setPickerValue(com.torlelin.device.dump.UiNode t, int x, String s,
			int op) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void performGesture(int deltaX, int deltaY, int x, int y,
			int fromX, int fromY, int duration) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);

		
	}

	@Override
	public void pressAt(int x, int y) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void longPressAt(int x, int y) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void doubleTapAt(int x, int y) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);

		
	}

	@Override
	public void touchUp() {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public synchronized void touchDown(Point point) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.INTERNAL_ERROR);
	}

	@Override
	public Point getCursorPosition() {
		throw new InternalException(null, "This option is not supported on this device", InternalException.INTERNAL_ERROR);
	}

	@Override
	public synchronized boolean isTouching() {
		throw new InternalException(null, "This option is not supported on this device", InternalException.INTERNAL_ERROR);
	}

	@Override
	public ArrayList<String> listDeviceNames() {
	    try {
	        // Each output line is one window title, written as hex digits of its UTF-8 bytes, and
	        // is decoded through hexToBytes.
	        Process proc = agent.execute(agent.getExecutablePath(), "-getWindowsTitle", "dd");
	        ArrayList<String> ret = new ArrayList<String>();

	        InputStream inputStream = proc.getInputStream();
	        try {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	            String line;

	            while ((line = reader.readLine()) != null) {
	                // An odd-length line makes hexToBytes return null, and the String constructor
	                // then throws. That surfaces as the RuntimeException from the catch below.
	                byte[] bs = hexToBytes(line);
	                ret.add(new String(bs, "utf8"));
	            }
	        } finally {
	            inputStream.close();
	        }
	        return ret;
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Returns null when not running on Windows, when no path= line appears, when the helper writes
	 * the literal null, or when any exception occurs; exceptions are logged rather than thrown.
	 */
	public String getProcessLocation(String title){ 
		String processLocation = null;
		if (OperatingSystemUtil.isWindows()) {
		    try {
		        Process proc = agent.execute(agent.getExecutablePath(), "-getProcessLocation", title);
		        InputStream inputStream = proc.getInputStream();
		        try {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		            String line;
		            
		            while ((line = reader.readLine()) != null) {
		            	// Only the first path= line is used; the five-character prefix is stripped
		            	// and reading stops there.
		            	if (line.startsWith("path=")){
			            	processLocation = line.substring(5);
			            	if (processLocation.equals("null")){
			            		processLocation = null;
			            	}
			            	break;
		            	}
		            }
		        } finally {
		            inputStream.close();
		        }
		    } catch (Exception e) {
		    	ErrorReporter.getInstance().logException(e);
		        return null;
		    }
		}
		return processLocation;	
	}
	
	/**
	 * Turns each pair of hex digits into one byte. Example: "7fff" gives 0x7f = 127 and 0xff =
	 * 255, and 255 becomes -1 after subtracting 256. Null input or an odd length returns null, and
	 * a non-hex pair throws NumberFormatException from parseInt.
	 */
	public static byte[] hexToBytes(final String hex) {
		final byte[] bytes;

		if (hex == null) {
			return null;
		}

		final int len = hex.length();

		if (len % 2 != 0) {
			return null;
		}

		bytes = new byte[len / 2];

		for (int i = 0; i != bytes.length; ++i) {
			int val = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);

			// Values 128 to 255 are moved into the signed byte range -128 to -1. The (byte) cast
			// on its own would give the same bits.
			if (val >= 128) {
				val -= 256;
			}

			bytes[i] = (byte) val;
		}

		return bytes;
	}

	/**
	 * The helper prints left,top,right,bottom, and the edges are turned into a width and height.
	 * Example: "100, 50, 900, 650" gives Rectangle(100, 50, 800, 600). A nonzero exit returns
	 * null; a parse error is wrapped in RuntimeException.
	 */
	private Rectangle getWindowPosition(String title) {
		try {
			
			Process pr = agent.execute(agent.getExecutablePath(), "-getPosition", title);
			if (pr.waitFor() != 0){
				return null;
			}
			
			String output = readStream(pr.getInputStream());
			
			String[] res = output.split(",");
			int x = Integer.parseInt(res[0].trim());
			int y = Integer.parseInt(res[1].trim());
			int right = Integer.parseInt(res[2].trim());
			int bottom = Integer.parseInt(res[3].trim());
			return new Rectangle(x, y, right - x, bottom - y);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public Rectangle getWindowBounds(String title) {
		Rectangle res = getWindowPosition(title);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (res != null && screenSize != null
				&& (res.x < 0 || res.y < 0 || res.x + res.width > screenSize.width || res.y + res.height > screenSize.height)) {
			ensureWindowOnScreen(title);
			try { // Wait until windows position is updated
				// The half-second pause gives the move time to take effect before the window is
				// measured again. An interrupt is swallowed and the re-read goes ahead.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				
			}
			res = getWindowPosition(title); // Try to get the correct position again
			res = clampToScreen(res);
			
		}
		return res;
	}

	@Override
	public boolean isWindowOpen(String id) {
		return false;
	}

	/**
	 * Clips the rectangle to the screen by clamping its corners, so it may come back smaller.
	 * Example: on a 1920x1080 screen, (-10, 20, 100, 50) has corners (-10,20) and (90,70), and
	 * becomes (0, 20, 90, 50). A rectangle already inside the screen is returned as the same
	 * object.
	 */
	public static Rectangle clampToScreen(Rectangle r) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (!(r.x < 0 || r.y < 0 || r.x + r.width > screenSize.width || r.y + r.height > screenSize.height)) {
				return r;
		}
		if (r.x < 0 || r.y < 0 || r.x + r.width > screenSize.width || r.y + r.height > screenSize.height) {
			int x1 = r.x;
			int y1 = r.y;
			int x2 = r.x + r.width;
			int y2 = r.y + r.height;
			if (x1 < 0)
				x1 = 0;

			if (y1 < 0)
				y1 = 0;

			if (x2 > screenSize.width)
				x2 = screenSize.width;

			if (y2 > screenSize.height)
				y2 = screenSize.height;

			int resWidth = x2 - x1;
			int resHeight = y2 - y1;
			r = new Rectangle(x1, y1, resWidth, resHeight);
		}
		return r;
	}

	@Override
	public void sendKeys(String str, String element, int op, boolean focus, int sleepAfterType, int c) {
	    try {
	    	// The ASCII test runs on the whole input before any {title:...} prefix is removed.
	    	boolean asciiOnly = canEncodeAscii(str);
	    	Process process;
	 	  	String oldTitle = null;
	 	    int oldId = op;
	    	// A leading {title:NAME} redirects the keys to another window. Example:
	    	// "{title:Editor}abc" finds the first } at index 13, so element becomes "Editor", str
	    	// becomes "abc" and op becomes -1. Because the string starts with {, a found } is
	    	// always past index 0. Without a } the prefix is escaped and sent as text.
	    	if (str.startsWith("{title:")) {
	    		   int end = str.indexOf('}');
	    		   if (end > 0) {
	    			   oldTitle = element;
	    			   element = str.substring(7, end);
	    			   str = str.substring(end + 1);
	    			   op = -1;
	    			   com.torlelin.logging.Log4jConfig.getLogger(getClass()).debug("New title/text: " + element + "/" + str);
	    			   // The target window is activated and given 500 ms to come forward before
	    			   // the keys are sent.
	    			   activateWindow(element, op);
	    			   Thread.sleep(500);
	    		   }
	    	}
			if (asciiOnly) {
			    if (focus) {
			    	process = agent.execute(agent.getExecutablePath(), "-sendKeys", element, Integer.toString(op), escapeKeys(str));
			    } else {
			    	// -noFocus is appended when focus is false, and the helper is left to handle
			    	// the window itself.
			    	process = agent.execute(agent.getExecutablePath(), "-sendKeys", element, Integer.toString(op), escapeKeys(str), "-noFocus");
			    }
			   
			 } else {
				 if (focus) {
					 process = agent.execute(agent.getExecutablePath(), "-sendKeys", element, Integer.toString(op), escapeKeys(str));
				 } else {
					 process = agent.execute(agent.getExecutablePath(), "-sendKeys", element, Integer.toString(op), escapeKeys(str), "-noFocus");
				 }
			 }
			if (process.waitFor() != 0) {
				throw new RuntimeException("Click operation failed");
			}
			// After a {title:...} redirect, the window that was given before is activated again
			// with its original id.
			if (oldTitle != null) {
				activateWindow(oldTitle, oldId);
			}
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
		
	}

	/**
	 * Plain characters are gathered and pasted in runs through the clipboard. ^, % and + flush any
	 * pending run, then press and hold Control, Alt or Shift. A token found by
	 * SpecialKeyToken.findAt flushes the run and is pressed by its keyCode. While a modifier is
	 * held, the next plain character is pressed as its upper-case key code. Example: "^c" holds
	 * Control, presses 'C' (65, the same value as VK_A + 2), then releases Control.
	 */
	private void typeText(String str) throws AWTException, InterruptedException {
		
		StringBuffer stringSequence = new StringBuffer();
		Robot robot = new Robot();

		boolean controlPressed = false;
		boolean shiftPressed = false;
		boolean altPressed = false;

		SpecialKeyToken token;

		int i = 0;
		while (i < str.length()) {
			if (str.charAt(i) == '^') {
				if (stringSequence.length() > 0) {
					pasteText(stringSequence.toString(), robot);
					stringSequence = new StringBuffer();
				}

				Thread.sleep(150);

				robot.keyPress(KeyEvent.VK_CONTROL);
				controlPressed = true;
				i++;
			} else if (str.charAt(i) == '%') {
				if (stringSequence.length() > 0) {
					pasteText(stringSequence.toString(), robot);
					stringSequence = new StringBuffer();
				}

				Thread.sleep(150);

				robot.keyPress(KeyEvent.VK_ALT);
				altPressed = true;

				i++;
			} else if (str.charAt(i) == '+') {
				if (stringSequence.length() > 0) {
					pasteText(stringSequence.toString(), robot);
					stringSequence = new StringBuffer();
				}

				Thread.sleep(150);

				robot.keyPress(KeyEvent.VK_SHIFT);
				shiftPressed = true;

				i++;
			} else if ((token = SpecialKeyToken.findAt(str, i)) != null) {
				if (stringSequence.length() > 0) {
					pasteText(stringSequence.toString(), robot);
					stringSequence = new StringBuffer();
				}

				pressKey(token.keyCode, robot);

				i += token.text.length();
			} else {
				if (shiftPressed || controlPressed || altPressed) {
					// Upper case is needed because the character is used directly as a virtual key
					// code, and only the upper-case letters match the VK_ letter constants.
					pressKey(Character.toUpperCase(str.charAt(i)), robot);
				} else {
					stringSequence.append(str.charAt(i));
				}

				i++;
			}

			// Held modifier keys are released after the next non-modifier step, and all three flags
			// are cleared before the following character.
			char last = str.charAt(i - 1);
			// Several modifiers in a row stay held together. Example: in "^+s" both Control and
			// Shift are held when 's' is pressed.
			if (last != '^' && last != '%' && last != '+') {
				if (controlPressed) {
					Thread.sleep(100);
					robot.keyRelease(KeyEvent.VK_CONTROL);
				}

				if (shiftPressed) {
					Thread.sleep(100);
					robot.keyRelease(KeyEvent.VK_SHIFT);
				}

				if (altPressed) {
					Thread.sleep(100);
					robot.keyRelease(KeyEvent.VK_ALT);
				}

				controlPressed = false;
				shiftPressed = false;
				altPressed = false;
			}
		}

		// Releases modifiers that are still held because the input ended on ^, % or +.
		if (controlPressed) {
			Thread.sleep(100);
			robot.keyRelease(KeyEvent.VK_CONTROL);
		}

		if (shiftPressed) {
			Thread.sleep(100);
			robot.keyRelease(KeyEvent.VK_SHIFT);
		}

		if (altPressed) {
			Thread.sleep(100);
			robot.keyRelease(KeyEvent.VK_ALT);
		}

		// Pastes any text left over after the last special step.
		if (stringSequence.length() > 0) {
			pasteText(stringSequence.toString(), robot);
			
			stringSequence = new StringBuffer();
		}
	}
	
	// Escapes braces that are not part of a recognised key token
	private static String escapeKeys(String str) {
	   // Works on a copy and moves past each replacement, so inserted braces are never scanned
	   // again. Example: "a{b}" becomes "a{{}b{}}", while "{enter}" matches {ENTER} regardless of
	   // case and is kept as it is. Only braces are escaped; ^, %, + and ~ outside a token are
	   // sent unchanged.
	   StringBuffer result = new StringBuffer(str);
	   int i = 0; 
	   while (i < result.length()) {
	      boolean matched = false;
	      for (String value : values) {
	         if (i + value.length() <= result.length() &&
	            result.substring(i, i + value.length()).toUpperCase().equals(value)) {
	            // The jump is one short of the token length because the shared i++ at the end of
	            // the loop adds the last step.
	            i += value.length() - 1;
	            matched = true;
	            break;
	         }
	      }
	      if (!matched) {
	         if (result.charAt(i) == '}'){
	    	    result.replace(i, i+1,"{}}");
	    	    // The three-character replacement adds two characters, so i moves by two here plus
	    	    // the i++ below, which lands just past the inserted text.
	    	    i += 2;
	         } else if (result.charAt(i) == '{'){
	    	    result.replace(i,i+1,"{{}");
	    	    i += 2;
	         }
	      }
	      i++;
	   }
	return result.toString();
	}

	@Override
	public Rectangle getBoundsOf(String text, int index) {
		return null;
	}

	/**
	 * The helper prints id,left,top,right,bottom. Example: "7,0,0,1280,720" stores 7 as
	 * activeWindowId and returns Rectangle(0, 0, 1280, 720). A nonzero exit or any count of fields
	 * other than five throws RuntimeException.
	 */
	public Rectangle activateWindow(String title, int id) {
		log.info("Win active " + title);
		try {
			Process wa = agent.execute(agent.getExecutablePath(), "-winActive", title, Integer.toString(id));
			
			if (wa.waitFor() != 0 && wa.exitValue() != 0) {
				throw new RuntimeException("winActive operation fail");
			}
			String output = readStream(wa.getInputStream());
			String[] res = output.split(",");
			if (res.length != 5) {
				throw new RuntimeException("Could not parse winActive output: " + output);
			}
			activeWindowId = Integer.parseInt(res[0].trim());
			int x = Integer.parseInt(res[1].trim());
			int y = Integer.parseInt(res[2].trim());
			int right = Integer.parseInt(res[3].trim());
			int bottom = Integer.parseInt(res[4].trim());
			return new Rectangle(x, y, right - x, bottom - y);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A new ScreenCapturer is made on every call; the flag is passed on unchanged.
	 */
	public com.torlelin.device.screen.ScreenFrame createScreenshot(boolean fullScreenshot) {
		ScreenCapturer capturer = new ScreenCapturer();
		return capturer.captureScreen(fullScreenshot);
	}

	@Override
	public void setWindowPosition(String title, int x, int y, int width, int height) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int absX = x;
		int absY = y;
		int absWidth = width;
		int absHeight = height;
		if (absWidth == 0) {
			absWidth = screenSize.width;
		} else {
			if (absWidth < 0) {
				absWidth = screenSize.width - absWidth;
			}
		}

		if (absHeight == 0) {
			absHeight = screenSize.height;
		} else {
			if (absHeight < 0) {
				absHeight = screenSize.height - absHeight;
			}
		}

		try {
			Process wa = agent.execute(agent.getExecutablePath(), "-setPosition", title, Integer.toString(absX), Integer.toString(absY), Integer.toString(absWidth - absX),
					Integer.toString(absHeight - absY));

			if (wa.waitFor() != 0) {
				throw new RuntimeException("Click operation failed");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Moves a window back onto the screen and returns true only when a change was sent. A negative
	 * left or top edge shifts the window right or down and keeps its size. Example: left -50 and
	 * right 750 become 0 and 800. A right or bottom edge past the screen is then cut to the screen
	 * size. The resulting edges go to setWindowPosition as its width and height arguments.
	 */
	public boolean ensureWindowOnScreen(String title) {
		Rectangle res = getWindowPosition(title);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		boolean ret = false;
		int x = res.x;
		int y = res.y;
		int width = res.x + res.width;
		int height = res.y + res.height;
		if (x < 0) {
			ret = true;
			width += -x;
			x = 0;
		}
		if (y < 0) {
			ret = true;
			height += -y;
			y = 0;
		}
		if (width > screenSize.width) {
			ret = true;
			width = screenSize.width;
		}
		if (height > screenSize.height) {
			ret = true;
			height = screenSize.height;
		}
		if (ret){
			setWindowPosition(title, x, y, width, height);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void drag(int direction, int fromX, int fromY, int toX,
			int toY, long duration) {
	    try {
	        // Only the start and end points reach the helper; direction and duration are not
	        // passed on.
	        Process proc = agent.execute(agent.getExecutablePath(), "-dnd",
	            Integer.toString(fromX), Integer.toString(fromY),
	            Integer.toString(toX), Integer.toString(toY));
	        if (proc.waitFor() != 0) {
	            throw new RuntimeException("Drag operation failed");
	        }
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Reads every line, adds a newline to each, and closes the stream in all cases. It uses the
	 * platform default charset, unlike the UTF-8 readers above. An IOException is logged, and
	 * whatever was read before it is still returned.
	 */
	public static String readStream(InputStream inputStream){
	    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
	    String nextLine = null;
	    String result = new String();
		StringBuilder outputBuilder = new StringBuilder();
	    try{
	    	try {
	    		while ((nextLine = in.readLine()) != null) {
	    			outputBuilder.append(nextLine + "\n");
	    		}  
	    	} catch (IOException e) {
		    	ErrorReporter.getInstance().logException(e);
			}
	    }
	    finally{
	    	try {
				inputStream.close();
			} catch (IOException e) {
		    	ErrorReporter.getInstance().logException(e);
			}
	    }
		result = outputBuilder.toString();
	    return result;
	}

	@Override
	public Rectangle getDeviceRectangle() {
		// The rectangle starts at the origin and uses the Toolkit screen size, which is also what
		// getPhysicalScreenSize returns.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		return new Rectangle(0, 0, screenSize.width, screenSize.height);
	}

	@Override
	public Screen getDisplayInfo() {
		throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public int getActiveWindowId() {
		// Returns the id stored by the last successful activateWindow, or -1 before any.
		// getCurrentWindowId returns the same value.
		return activeWindowId;
	}

	public int getCurrentWindowId() {
		return activeWindowId;
	}

	@Override
	public void maximizeWindow(String element, int op) {
        try {
			// The element and op arguments are passed to the helper the same way activateWindow
			// passes its title and id.
			Process wa = agent.execute(agent.getExecutablePath(), "-maximize", element, Integer.toString(op));

			if (wa.waitFor() != 0 && wa.exitValue() != 0) {
				throw new RuntimeException("Maximize operation failed");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String runProgram(String parameters, String option) {
        // A null or blank option is sent as the literal word NULL, so the helper always receives
        // an option argument. Success returns an empty string.
        if (option != null && option.trim().isEmpty() || option == null) {
        	option = "NULL";
        } 
        	
        try {
			Process wa = agent.execute(agent.getExecutablePath(), "-run", parameters, option);
			if (wa.waitFor() != 0 && wa.exitValue() != 0) {
				throw new RuntimeException("Run operation failed");
			}
			return "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}	
	
	@Override
	public void setApplicationTitle(String arg0) {

	}

	@Override
	public boolean accept(String arg0) {
		return false;
	}

	/**
	 * Returns true when the whole input can be encoded as US-ASCII, using the shared encoder.
	 */
	public static boolean canEncodeAscii( String input )
	{

		return asciiEncoder.canEncode( input );
	}

	@Override
	public void sendText(String text, String arg1, int arg2, boolean arg3) {
		try {
		typeText(text);
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
		}
	}
	
	/**
	 * Replaces the system clipboard contents with the text, then presses Control+V. The 150 ms
	 * pauses space out the clipboard update, the key press and the release.
	 */
	private void pasteText(String text, Robot robot) throws InterruptedException {
		setClipboard("text/plain", "UTF-8", byteBufferType, text);

		int pressKey = KeyEvent.VK_CONTROL;

		Thread.sleep(150);

		robot.keyPress(pressKey);
		pressKey(KeyEvent.VK_V, robot);

		Thread.sleep(150);

		robot.keyRelease(pressKey);
	}

	private void pressKey(int pressKey, Robot robot) throws InterruptedException {
		// Waits 150 ms before the press and again before the release, so every key held this way
		// stays down for that long.
		Thread.sleep(150);

		robot.keyPress(pressKey);

		Thread.sleep(150);
		robot.keyRelease(pressKey);
	}

	
/**
 * The MIME string has the form "text/plain; charset=UTF-8; class=" followed by the ClassHolder's
 * string form. The same transferable object is given as both the contents and the clipboard owner.
 */
public static void setClipboard(String mimeType, String encoding, ClassHolder binaryValueClass, CharSequence value) {
	String subType = mimeType + "; charset=" + encoding + "; class=" + binaryValueClass;
	ClipboardTextTransferable val = new ClipboardTextTransferable(subType, value.toString());
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	Clipboard clipboard = toolkit.getSystemClipboard();
	clipboard.setContents(val, val);
}

	/**
	 * From here on, most interface methods either do nothing or return null, false or 0, so
	 * callers must handle those defaults.
	 */
	@Override
	public void openDevice() {
	}

	@Override
	public Dimension getPhysicalScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
	}

	@Override
	public DeviceKind getOriginator() {
		// The originator is reported as UNKNOWN, while getDeviceType reports WINDOWS.
		return DeviceKind.UNKNOWN;
	}

	@Override
	public boolean waitForDevice(long arg0) {
		return false;
	}

	@Override
	public AppLaunchInfo getAppInfo(String arg0, boolean arg1) {
		return null;
	}

	@Override
	public WebDriver getWebDriver() {
		return null;
	}

	@Override
	public String getLogEntry(long arg0) {
		return null;
	}

	@Override
	public void clearAllSms() {
		
	}

	@Override
	public WebElement findElement(String arg0, String arg1, int arg2,
			long arg3, boolean arg4) {
		return null;
	}

	@Override
	public void clearState() {
		
	}

	@Override
	public void flushState() {
		
	}

	@Override
	public void setProfile(String arg0) {
		
	}

	@Override
	public void stopRecording() {
		
	}

	@Override
	public void setFilter(String arg0) {
	
	}

	@Override
	public void startRecording() {
	}

	@Override
	public DeviceCapabilities getCapabilities(boolean arg0) {
		return null;
	}

	@Override
	public void setPreference(String arg0) {
		
	}

	@Override
	public WebElement findElementInArea(String arg0, String arg1, int arg2,
			long arg3, Rectangle arg4, boolean arg5, Rectangle lastTappedLocation) {
		return null;
	}

	@Override
	public void prepareDevice() {
		
	}

	@Override
	public void releaseDevice() {
		
	}

	@Override
	public void attachController(String arg0, ControllerInterface arg1,
			DeviceCapabilities arg2) {
		
	}

	@Override
	public String getDeviceName() {
		return null;
	}

	@Override
	public String getDeviceModel() {
		return null;
	}

	@Override
	public void registerCommandHandler(String arg0, CommandParams arg1) {
		
	}

	@Override
	public List<WebElement> findElements(String arg0, String arg1) {
		return null;
	}

	@Override
	public boolean isAppInstalled(String arg0, boolean versionInsensitive) {
		return false;
	}

	@Override
	public void closeDevice() {
		
	}

	@Override
	public boolean isConnected() {
		// isConnected, isOnline and isReady return false, yet isSupported returns true, so a
		// caller should not use the first three to decide whether the desktop is usable.
		return false;
	}

	@Override
	public void closeDeviceReflection() {
		
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.WINDOWS;
	}

	@Override
	public String getProperty(String arg0) {
		return null;
	}

	@Override
	public void applicationClearData(String appId) {
	}

	/**
	 * These methods report unsupported calls with a plain RuntimeException rather than
	 * InternalException, so a handler that catches only InternalException will not see them.
	 */
	@Override
	public boolean applicationClose(String appId) {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String getAppInfo(String arg0, String arg1) {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public void setWifiEnabled(boolean arg0) {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public boolean isAppRunning(String param1, String param2, int purchaseDelay) {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String readDeviceFile(String path, int timeToWaitForDevice, long timeout) {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public void pushFile(String kind, int limit, String file,
			String content, long timeout) {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String pullFile(String kind, int limit, String file, long timeout) {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public void executeShell(String kind, int limit, String runMode, String command,
			String args, long timeout) {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public void sendIntent(String kind, int limit, String param, String label,
			String key, long timeout) {
	}

	@Override
	public void sendBroadcast(String kind, int limit, String param,
			String label, String key, long timeout) {
	}

	@Override
	public void sendKeyEvent(String kind, int limit, String param, String label,
			long timeout) {
	}

	@Override
	public void sendTouchEvent(String kind, int limit, String deviceType,
			String command, int subCommand, int timeout, long flags) {
	}

	@Override
	public boolean isScreenRotated(boolean timeToWaitForDevice, boolean clearPropertiesCache) {
		return false;
	}

	@Override
	public void clearDeviceLog() {
        throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public void writeLog(String message, int status, String fileName,
			long screenshotFilePartDeviceId) {
	}

	@Override
	public String getPropertyValue(String arg0, String arg1) {
		return null;
	}

	@Override
	public void setRedToBlue(boolean arg0) {
		
	}

	@Override
	public String getSettingValue(String arg0) {
		return null;
	}

	@Override
	public WebElement findElementByIndex(String arg0, int arg1, String arg2) {
		return null;
	}

	@Override
	public WebElement findElementByText(String arg0, int arg1,
			String arg2, String arg3, int arg4, boolean arg5) {
		return null;
	}

	@Override
	public void displayTmpRectangle(Rectangle arg0) {
		
	}

	@Override
	public double displayTmpArrow(Point arg0, Point arg1, boolean arg2, boolean arg3) {
		return 0;
	}

	@Override
	public void displayTmpSight(Point arg0, int arg1, int arg2) {
		
	}

	@Override
	public String getElementAttribute(WebElement arg0, int arg1,
			String arg2, long arg3) {
		return null;
	}

	@Override
	public boolean isLandscape() {
		return false;
	}

	@Override
	public String getLogPath() {
		return null;
	}

	@Override
	public String getBuildInfo(String arg0) {
		return null;
	}

	@Override
	public String getDeviceProperty(String arg0, String arg1) {
		return null;
	}

	@Override
	public void startMonitor(String arg0) {
		
	}

	@Override
	public String getCurrentActivity() {
		return null;
	}

	@Override
	public String getCurrentPackage() {
		return null;
	}

	@Override
	public boolean checkElementState(String arg0, boolean arg1,
			boolean arg2) {
		return false;
	}

	@Override
	public int countElements(String arg0, int arg1, String arg2, String arg3) {
		return 0;
	}

	@Override
	public int countElementsInArea(String arg0, int arg1, String arg2,
			String arg3, Rectangle arg4) {
		return 0;
	}

	@Override
	public boolean isProcessRunning(String arg0, long arg1) {
		return false;
	}

	@Override
	public String getSerialNumber() {
		return null;
	}

	@Override
	public String[] getRecentLogs(long arg0) {
		return null;
	}

	@Override
	public String[] getPickerValues(com.torlelin.device.dump.UiNode arg0,
			int arg1) {
        throw new RuntimeException("getPickerValues is not supported on Desktop");
	}

	@Override
	public void setMonitorTestState(String arg0) {
		
	}

	@Override
	public com.torlelin.device.dump.UiNode dumpUi(com.torlelin.device.dump.CodeLocatable arg0,
			String... extraDumpOptions) {
		return null;
	}

	@Override
	public OperationResult executeOperation(com.torlelin.device.dump.UiNode arg0,
			OperationType arg1, String... operationAttributes) {
		return null;
	}

	@Override
	public void resetDevice() {
		
	}

	@Override
	public void waitIdle(long arg0) {
		
	}

	@Override
	public WebElement findElementWithOptions(String arg0, int arg1,
			String arg2, String arg3, int arg4, boolean arg5, Rectangle arg6, boolean arg7,
			boolean arg8) {
		return null;
	}

	@Override
	public void setScreenMode(ScreenRunMode arg0) {
		
	}

	@Override
	public boolean pinch(boolean higher, int thumbLevel, int selectorLevel, int durationInSeconds, boolean captureOnError) {
        throw new RuntimeException("pinch is not supported on this device");
	}

	@Override
	public int getElementCount(String selector, int pickerIndex,
			boolean ignoreCache) {
		return 0;
	}

	@Override
	public List<WebElement> getAllElements() {
		return null;
	}

	@Override
	public boolean isEmulator() {
		return false;
	}

	@Override
	public OperationResult performOnElement(String action, int x, int y, WebElement element) {
		return null;
	}

	@Override
	public com.torlelin.device.dump.UiNode dumpScreen(DumpOptions opts) {
		return null;
	}

	@Override
	public boolean isBusy(long maxDeviceTime) {
		return false;
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public void shake() {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setImageQuality(int arg0) {
		// Image quality cannot be set and this throws, while setScreenQuality just stores its
		// value.
		throw new InternalException(null, "Cannot set the screen quality for this device", InternalException.USER_INPUT_ERROR);
	}
	
	@Override
	public void installAndLaunch(String testAppPath, String appFile,
			String engineArgs, String driverProfile, String deviceFilter,
			String monitorFilter, String applicationLanguage, String applicationPackage,
			boolean cloud, long waitForDeviceTimeout) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setScreenRefresh(int arg0) {
		throw new InternalException(null, "Cannot set the screen refresh for this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setRefreshRate(int rate) {
		throw new InternalException(null, "Cannot set the screen refresh for this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setFlickSwipe(boolean flickSwipe) {
		throw new InternalException(null, "Cannot set the flick swipe for this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setScreenQuality(int quality) {
		this.screenQuality = quality;
	}
	
	@Override
	public int getScreenQuality() {
		return this.screenQuality;
	}

	@Override
	public void performCommand(int type, int firstNum, int secondNum, int thirdNum, int fourthNum) {
		// Uses DEVICE_INTERACTION, where the option and input stubs above use USER_INPUT_ERROR.
		throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);

	}

	@Override
	public void setLocation(com.torlelin.utils.GeoLocation location) {
		throw new RuntimeException("setLocation is not supported on this device");
	}

	@Override
	public void clearLocation() {
		throw new RuntimeException("clearLocation is not supported on this device");
		
	}

	@Override
	public List<String> listAllFeatures() {
		// Calls listFeatures, which always throws, so this throws InternalException too.
		return listFeatures(true);

	}

	@Override
	public List<String> listFeatures(boolean arg0) {
		throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	@Override
	public JComponent getDeviceScreen() {
		return null;
	}

	@Override
	public AppLaunchInfo getDefaultDeviceInfo() {
		throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	@Override
	public void simulateCapture(String manual) {
		throw new InternalException(null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	@Override
	public WebElement findElementInDump(String arg0, int arg1, String arg2,
			com.torlelin.device.dump.UiNode arg3) {
		return null;
	}

	@Override
	public LocatorConverter createController(LanguageTranslator arg0) {
        // Each call returns a new IdentityPathResolver bound to this device; the translator
        // argument is not used.
        return new IdentityPathResolver(this);
	}

	@Override
	public boolean isReady() {
		return false;
	}

    @Override
    public void setOption(String opt, Boolean value) {
        throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
    }

    @Override
    public boolean isOptionEnabled(String opt) {
        throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
    }

	@Override
	public String getCurrentBrowserTabId() {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public List<String> getBrowserTabIds() {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public boolean closeBrowserTab(String tabId) {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public Screen getScreen(boolean asView) {
		// The asView flag is passed on as the full-screenshot flag of createScreenshot.
		return createScreenshot(asView);
	}

}
