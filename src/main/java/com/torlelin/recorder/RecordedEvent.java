/*
 * Holds one recorded input event (key, mouse button, move or wheel) with its position, target
 * area, label, timing and optional screenshot, and converts it to and from text. toString writes
 * fourteen fields joined by ",,", ending with an image file name, and load reads that same layout
 * back, loading the image from a given directory. parse reads a different line format split on a
 * quoted marker. It fills the type-specific field plus delay, label and area, and clamps the area
 * to the screen size captured when the object was built.
 */
package com.torlelin.recorder;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.logging.Log4jConfig;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class RecordedEvent {
	/**
	 * Quoted so that the regex special characters in the marker are matched literally when parse
	 * splits on it.
	 */
	protected static String DELIMITER = Pattern.quote("%!#-?*");
	public EventType type;

	public RecordedEvent(EventType type) {
		this.type = type;
	}
	public RecordedEvent(){
	}
	public String keyName = null;
	public int index = -1;
	public int modifiers = 0;
	public int clickCount = 1;
	public int x = -1;
	public int y = -1;
	public String button = null;
	public int delta = -1;
	public CachedImage image;
	public String label;
	public Rectangle area;
	/**
	 * Defaults to the moment the object is created; load replaces it with the stored value.
	 */
	public long time = System.currentTimeMillis();
	public long delay = -1;
	public boolean repeat = false;
	public ScreenCaptureThread screenRecorder = null;
	public DeviceKind originator;
	public boolean enabled = false;
	public LinkedHashMap<String, String> attributes = null;
	public String activityName = null;
	public Point startPoint = null;
	public Point endPoint = null;
	public long offset = 0;
	public boolean selected = false;
	public boolean ignored = false;

	String tag = null;
	
	public long duration = -1; 
	
	public UiNode node;
	public int radius = -1;
	public boolean finished;
	/**
	 * Read once per instance from the default toolkit; parse uses it to clamp the right and bottom
	 * edges of the area.
	 */
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	public DumpTreeOverlay screenView = null;

	/**
	 * Field separator shared by toString and load, which must agree on the field order, with index
	 * 13 holding the image file name.
	 */
	private static String SEPARATOR = ",,";

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Writes the type, the key name (the text "null" when absent), x, y, button, label, the four
	 * area values (each -1 when there is no area), time, delay, repeat and the given file name, in
	 * the order load expects.
	 */
	public String toString(String file) {
		StringBuffer sb = new StringBuffer();

		sb.append(type.name());
		sb.append(SEPARATOR);
		sb.append(keyName == null ? "null" : keyName);
		sb.append(SEPARATOR);
		sb.append(Integer.toString(x));
		sb.append(SEPARATOR);
		sb.append(Integer.toString(y));
		sb.append(SEPARATOR);
		sb.append(button);
		sb.append(SEPARATOR);
		sb.append(label);
		sb.append(SEPARATOR);
		sb.append(area == null ? -1 : area.x);
		sb.append(SEPARATOR);
		sb.append(area == null ? -1 : area.y);
		sb.append(SEPARATOR);
		sb.append(area == null ? -1 : area.width);
		sb.append(SEPARATOR);
		sb.append(area == null ? -1 : area.height);
		sb.append(SEPARATOR);
		sb.append(time);
		sb.append(SEPARATOR);
		sb.append(delay);
		sb.append(SEPARATOR);
		sb.append(Boolean.toString(repeat));
		sb.append(SEPARATOR);
		sb.append(file);
		return sb.toString();
	}

	public boolean parse(String line) {
		try {
			// Expected fields are 0 event name, 1 type payload, 2 delay, 3 hex-encoded UTF-8 label
			// and 4 area corners as "x1,y1,x2,y2"; a missing field throws and is handled by the
			// outer catch.
			String[] st = line.split(DELIMITER);
			EventType type1 = null;
			
			if (st[0].equals("KeyDown")) {
				type1 = EventType.KeyDown;
				keyName = st[1];
			} else if (st[0].equals("KeyUp")) {
				type1 = EventType.KeyUp;
				keyName = st[1];
			} else if (st[0].equals("KeyPress")) {
				type1 = EventType.KeyPress;
				keyName = st[1];
			} else if (st[0].equals("MouseMove")) {
				type1 = EventType.MouseMoved;
				// The move payload is "x;y".
				String[] xy = st[1].split("\\;");
				x = Integer.parseInt(xy[0]);
				y = Integer.parseInt(xy[1]);
			} else if (st[0].equals("MouseClick")) {
				type1 = EventType.MouseClicked;
				button = st[1];
			} else if (st[0].equals("MouseUp")) {
				type1 = EventType.MouseUp;
				button = st[1];
			} else if (st[0].equals("MouseDown")) {
				type1 = EventType.MouseDown;
				button = st[1];
			} else if (st[0].equals("MouseDoubleClick")) {
				type1 = EventType.MouseDoubleClick;
				button = st[1];
			} else if (st[0].equals("Wheel")) {
				type1 = EventType.MouseWheel;
				delta = Integer.parseInt(st[1]);
			} else {
				// An unknown name leaves the type null, but the remaining fields are still read,
				// so the call can still return true.
				System.out.println("Unknown event type " + st[0]);
			}
			this.type = type1;
			try {
				// Only the encoding failure is handled here; any other exception from the
				// conversion reaches the outer catch.
				label = new String(WindowsDesktopDevice.hexToBytes(st[3]), "utf8");
			} catch (UnsupportedEncodingException e1) {
				ErrorReporter.getInstance().logException(e1);
			}
			delay = Long.parseLong(st[2]);
			String coor = st[4];
			String[] rs = coor.split("\\,");
			int x1 = Integer.parseInt(rs[0]);
			int y1 = Integer.parseInt(rs[1]);
			int x2 = Integer.parseInt(rs[2]);
			int y2 = Integer.parseInt(rs[3]);
			// Clamps the corners to the screen: with a 1920x1080 screen, "-5,10,2000,50" becomes
			// x1=0 and x2=1919, giving the area (0,10,1919,40).
			if (x1 < 0)
				x1 = 0;
			if (y1 < 0)
				y1 = 0;
			if (x2 >= screenSize.getWidth())
				x2 = (int) screenSize.getWidth() - 1;
			if (y2 >= screenSize.getHeight())
				y2 = (int) screenSize.getHeight() - 1;
			area = new Rectangle(x1, y1, x2 - x1, y2 - y1);
			// A "start menu" label, in any letter case, replaces the area with the whole screen.
			if ("start menu".equalsIgnoreCase(label)) {
				area = new Rectangle(screenSize);
			}
			return true;
		} catch (Exception e) {
			Log4jConfig.getLogger(this).warn("Failed to process line: " + line);
			ErrorReporter.getInstance().logException(e);
			return false;
		}
	}
	
	/**
	 * Reverses toString: a keyName of "null" becomes null, and an area x of -1 means no area. An
	 * image name other than "null" is read from dir, and a read error propagates as IOException.
	 */
	public static RecordedEvent load(String line, File dir) throws IOException {
		String[] split = line.split(SEPARATOR);
		RecordedEvent e = new RecordedEvent();
		
		e.type = EventType.valueOf(split[0]);
		e.keyName = split[1].equals("null") ? null : split[1];
		e.x = Integer.valueOf(split[2]);
		e.y = Integer.valueOf(split[3]);
		e.button = split[4];
		e.label = split[5];
		if (Integer.valueOf(split[6]) == -1) {
			e.area = null;
		} else {
			e.area = new Rectangle(Integer.valueOf(split[6]), Integer.valueOf(split[7]),
					Integer.valueOf(split[8]), Integer.valueOf(split[9]));
		}
		e.time = Long.parseLong(split[10]);
		e.delay = Integer.valueOf(split[11]);
		e.repeat = Boolean.parseBoolean(split[12]);
		if (!split[13].equals("null")) {
			e.image = new CachedImage(ImageIO.read(new File(dir, split[13])));
		}
		return e;
	}

}
