/*
 * Turns mouse, wheel and key input on a ScreenOverlay into RecordedEvent objects and hands each
 * one to every registered listener. In normal mode each press, move, drag, release or wheel turn
 * is published at once as a low-level event. In action mode a press only stores its time and a
 * drag only stores its first point; the release then decides between a swipe and a click. A click
 * takes its element data from the action DeviceActionManager is executing on the device. A static
 * pending web time, set when a click carries a web tag, is read and cleared by takePendingWebTime.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ScreenOverlay;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.MouseClickAction;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.UiNodeUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class MouseRecorder implements MouseListener, MouseMotionListener, MouseWheelListener {
	static Logger log = Logger.getLogger(MouseRecorder.class);
	EventListener listeners[];
	ScreenCaptureThread screenRecorder;
	String title;
	DeviceKind originator;
	boolean asciiOnly = false;
	boolean ignoreTab = false;
	boolean actionMode = false;
	boolean recordingPaused = false;
	AbstractDevice device;
	boolean forceRecord = false;
	/**
	 * Time of the last action-mode click that carried a web tag, or -1 for none; being static, it
	 * is shared by every recorder instance.
	 */
	private static long pendingWebTime = -1;

	public boolean isActionMode() {
		return actionMode;
	}

	/**
	 * Does nothing when no listeners were given; an event without a label gets the recorder's
	 * title before it reaches the listeners in array order.
	 */
	public void publishEvent(RecordedEvent event) {
		if (listeners == null) {
			return;
		}
		if (event.label == null) {
			event.label = title;
		}
		for (EventListener e : listeners) {
			e.onEvent(event);
		}
	}

	public MouseRecorder(EventListener[] listeners, ScreenCaptureThread screenRecorder, String title,
			boolean asciiOnly, boolean ignoreTab, DeviceKind originator, AbstractDevice device, boolean actionMode,
			boolean forceRecord, ScreenOverlay overlay) {
		this.listeners = listeners;
		this.screenRecorder = screenRecorder;
		this.title = title;
		this.asciiOnly = asciiOnly;
		this.ignoreTab = ignoreTab;
		this.originator = originator;
		this.device = device;
		this.actionMode = actionMode;
		this.forceRecord = forceRecord;
		this.overlay = overlay;
	}

	/**
	 * Publishes a KeyDown, KeyPress and KeyUp trio for one key, each stamped with its own current
	 * time and all sharing one full-screen area; with ignoreTab a Tab key publishes nothing.
	 */
	public void recordKey(int keyCode, String keyName) {
		RecordedEvent event;
		log.debug("Key is: " + keyCode);
		// With asciiOnly, a key whose name is not ASCII is dropped, except Home.
		if (asciiOnly && keyName != null && !isAscii(keyName) && keyCode != KeyEvent.VK_HOME) {
			return;
		}
		if (ignoreTab && keyCode == KeyEvent.VK_TAB) {
			return;
		}

		event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.label = title;
		event.originator = originator;
		event.time = System.currentTimeMillis();
		event.type = EventType.KeyDown;
		Rectangle area = new Rectangle(screenRecorder.getScreenProvider().getPhysicalScreenSize());
		event.area = area;
		event.index = keyCode;
		event.keyName = keyName;
		publishEvent(event);

		event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.label = title;
		event.originator = originator;
		event.time = System.currentTimeMillis();
		event.type = EventType.KeyPress;
		event.area = area;
		event.index = keyCode;
		event.keyName = keyName;
		publishEvent(event);

		event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.label = title;
		event.originator = originator;
		event.time = System.currentTimeMillis();
		event.type = EventType.KeyUp;
		event.area = area;
		event.index = keyCode;
		event.keyName = keyName;
		publishEvent(event);

	}

	/**
	 * Encodes with the platform default charset and strictly decodes as US-ASCII, so any byte
	 * above 127 throws and yields false; for example "é" under UTF-8 gives false and "Enter" gives
	 * true.
	 */
	public static boolean isAscii(String s) {
		byte bytes[] = s.getBytes();
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		CharsetDecoder decoder = Charset.forName("US-ASCII").newDecoder();
		try {
			CharBuffer chars = decoder.decode(bb);
			String decoded = chars.toString();
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}

	}

	/**
	 * Overlay used to draw swipe arrows, element rectangles and wheel arrows; it is set by the
	 * constructor.
	 */
	ScreenOverlay overlay = null;

	public void mouseReleased(MouseEvent e) {

		ScreenOverlay c = (ScreenOverlay) e.getComponent();
		if (c.isInObjectSpy()) {
			return;
		}
		Point p = c.getRawPoint(e.getPoint());
		// Action mode publishes at most one event per release and always clears the drag state
		// before returning.
		if (actionMode) {
			// Example: a drag from (100,100) to (120,125) gives sqrt(400+625) ≈ 32.0, above 30, so
			// it becomes a swipe; ending at (110,110) gives about 14.1 and is treated as a click.
			double dist = 0;
			if (dragStarted && dragStart != null) {
				dist = Math
						.sqrt(Math.pow(dragStart.x - p.x, 2) + Math.pow(dragStart.y - p.y, 2));
				log.debug("Drag start: " + dragStart + " end:" + p);
			}
			BufferedImage image = device.getScreen(false).getImage();
			if (dragStarted && dist > 30) {
				overlay.presentTempArrow(dragStart, p, false, false);
				RecordedEvent recordedEvent = new RecordedEvent();
				recordedEvent.screenRecorder = screenRecorder;
				recordedEvent.label = title;
				recordedEvent.originator = originator;
				recordedEvent.time = e.getWhen();
				recordedEvent.type = EventType.Swipe;
				recordedEvent.startPoint = dragStart;
				recordedEvent.endPoint = p;
				// Offset is the swipe's length in milliseconds, from the first drag event to the
				// release.
				recordedEvent.offset = e.getWhen() - dragStartTime;
				recordedEvent.image = new CachedImage(image);
				publishEvent(recordedEvent);

			} else {
				DeviceAction currentExecutingAction = DeviceActionManager.INSTANCE
						.getCurrentExecutingAction(device);
				ElementLocator element = null;
				UiNode pn = null;
				// For an input action the element data comes from the first action in its
				// containing list; for a right click it comes from the action itself.
				if (currentExecutingAction instanceof InputAction) {
					element = ((InputAction) ((InputAction) currentExecutingAction)
							.getContanningActionList().get(0)).getPreNativeData();
					pn = ((InputAction) ((InputAction) currentExecutingAction).getContanningActionList()
							.get(0)).getPreNativeSearchElement();
				} else if (currentExecutingAction != null && currentExecutingAction.getType()
						.equals(ActionType.MouseRightClick)) {
					element = ((MouseClickAction) currentExecutingAction).getPreNativeData();
					pn = ((MouseClickAction) currentExecutingAction).getPreNativeSearchElement();
				}

				// With neither a locator nor a node the click is not recorded at all.
				if (element == null && pn == null) {
					dragStarted = false;
					return;
				}
				// The node is searched for under the locator's root when a locator exists,
				// otherwise the search node itself is used.
				UiNode n = element == null ? pn : UiNodeUtils.findNode(element.getRoot(), pn);

				RecordedEvent recordedEvent = new RecordedEvent();
				recordedEvent.enabled = true;
				recordedEvent.selected = forceRecord;
				recordedEvent.screenRecorder = screenRecorder;
				recordedEvent.label = title;
				recordedEvent.originator = originator;
				recordedEvent.node = pn;
				// Clicks on elements with children are always marked selected, whatever
				// forceRecord says.
				if ((pn != null && pn.hasChildren())
						|| (element != null && element.getSearchElement() != null
								&& element.getSearchElement().hasChildren())) {
					recordedEvent.selected = true;
				}
				// Without a locator the area falls back to the screen size.
				recordedEvent.area = element != null ? element.getBounds()
						: new Rectangle(screenRecorder.getScreenProvider().getPhysicalScreenSize());
				if (element != null) {
					overlay.presentTemptRec(element.getBounds(), 3);
				}

				recordedEvent.image = new CachedImage(image);
				recordedEvent.x = p.x;
				recordedEvent.y = p.y;
				recordedEvent.ignored = element != null && element.isHintMatch();
				recordedEvent.type = EventType.MouseClicked;
				recordedEvent.time = e.getWhen();
				// Duration runs from the press time that mousePressed stored in action mode.
				recordedEvent.duration = e.getWhen() - clickStartTime;
				// Cleared before every click so a stale time never survives a click without a web
				// tag.
				pendingWebTime = -1;
				// Any exception while reading the web element from the executing action is logged,
				// and the tag is left unset.
				if (e.getButton() == MouseEvent.BUTTON1 && this instanceof WebMouseRecorder) {
					try {
						recordedEvent.tag = ((InputAction) ((InputAction) currentExecutingAction)
								.getContanningActionList().get(0)).getPreWebElement();
					} catch (Exception e1) {
						log.error("Can't record web element", e1);
					}
				} else {
					recordedEvent.tag = element != null ? new WebElementResolver(device).findWebElementAt(element, null)
							: null;
				}
				// An empty string or "{}" counts as no tag, so it neither sets the pending web
				// time nor gets parsed.
				if (recordedEvent.tag != null && (recordedEvent.tag.isEmpty() || recordedEvent.tag.equals("{}"))) {
					recordedEvent.tag = null;
				}
				if (recordedEvent.tag != null) {
					pendingWebTime = recordedEvent.time;
					WebDumpElement deserialize = WebDumpElement.deserialize(recordedEvent.tag);
					// A click on an input element of type text is published but marked ignored.
					if (deserialize != null && deserialize.tagName != null && deserialize.type != null) {
						if (deserialize.tagName.equalsIgnoreCase("input")
								&& deserialize.type.equalsIgnoreCase("text")) {
							recordedEvent.ignored = true;
						}
					}
				}

				recordedEvent.screenView = ScreenViews.createScreenView(device, n, false, null);
				// Only BUTTON1 is "Left"; every other button, the middle one included, is recorded
				// as "Right".
				if (e.getButton() == MouseEvent.BUTTON1) {
					recordedEvent.button = "Left";
				} else {
					recordedEvent.button = "Right";
				}
				recordedEvent.attributes = element != null ? element.getAttributes() : new LinkedHashMap<String, String>();
				publishEvent(recordedEvent);
			}
			dragStarted = false;
			return;
		}
		// Normal mode publishes three events per release, all with the event's time and a
		// full-screen area: a click (a double click when the count is 2), a MouseUp, then a plain
		// MouseClicked.
		log.debug("Record release " + p);
		log.debug("mouseClicked");
		RecordedEvent event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.label = title;
		event.originator = originator;
		event.time = e.getWhen();
		Rectangle area = new Rectangle(screenRecorder.getScreenProvider().getPhysicalScreenSize());
		event.area = area;
		event.x = p.x;
		event.y = p.y;
		if (e.getClickCount() == 2) {
			event.type = EventType.MouseDoubleClick;
		} else {
			event.type = EventType.MouseClicked;
		}

		if (e.getButton() == MouseEvent.BUTTON1) {
			event.button = "Left";
		} else {
			event.button = "Right";
		}
		publishEvent(event);

		log.debug("mouseReleased");
		event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.originator = originator;
		event.label = title;
		event.time = e.getWhen();
		area = new Rectangle(screenRecorder.getScreenProvider().getPhysicalScreenSize());
		event.area = area;
		event.x = p.x;
		event.y = p.y;
		event.type = EventType.MouseUp;
		if (e.getButton() == MouseEvent.BUTTON1) {
			event.button = "Left";
		} else {
			event.button = "Right";
		}
		publishEvent(event);

		log.debug("mouseClicked");
		event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.originator = originator;
		event.label = title;
		event.time = e.getWhen();
		area = new Rectangle(screenRecorder.getScreenProvider().getPhysicalScreenSize());
		event.area = area;
		event.x = p.x;
		event.y = p.y;
		event.type = EventType.MouseClicked;
		if (e.getButton() == MouseEvent.BUTTON1) {
			event.button = "Left";
		} else {
			event.button = "Right";
		}
		publishEvent(event);
	}

	/**
	 * Press time stored only in action mode and read on release to compute the click duration.
	 */
	private long clickStartTime;

	public void mousePressed(MouseEvent e) {
		ScreenOverlay c = (ScreenOverlay) e.getComponent();
		if (c.isInObjectSpy()) {
			return;
		}
		Point p = c.getRawPoint(e.getPoint());
		// In action mode the press is not published; only its time is kept.
		if (actionMode) {
			clickStartTime = e.getWhen();
			return;
		}
		log.debug("mousePressed");
		RecordedEvent event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.originator = originator;
		event.label = title;
		event.time = e.getWhen();
		event.x = p.x;
		event.y = p.y;
		event.type = EventType.MouseDown;
		if (e.getButton() == MouseEvent.BUTTON1) {
			event.button = "Left";
		} else {
			event.button = "Right";
		}
		event.clickCount = e.getClickCount();
		publishEvent(event);
	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Moves are dropped in action mode; unlike press and release there is no object-spy check
		// here.
		if (actionMode) {
			return;
		}
		ScreenOverlay c = (ScreenOverlay) e.getComponent();
		Point p = c.getRawPoint(e.getPoint());
		RecordedEvent event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.label = title;
		event.originator = originator;
		event.time = e.getWhen();
		event.x = p.x;
		event.y = p.y;
		event.type = EventType.MouseMoved;
		publishEvent(event);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		log.debug("mouseWheelMoved");
		ScreenOverlay c = (ScreenOverlay) e.getComponent();
		Point p = c.getRawPoint(e.getPoint());
		RecordedEvent event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.label = title;
		event.originator = originator;
		event.time = e.getWhen();
		event.x = p.x;
		event.y = p.y;
		event.type = EventType.MouseWheel;
		event.finished = (e.getWheelRotation() < 0);
		if (event.finished) {
			event.radius = 20 * Math.abs(e.getWheelRotation());
		} else {
			event.radius = 20 * Math.abs(e.getWheelRotation());
		}

		// vertical arrow through the wheel position; its direction follows the scroll direction
		Point p1 = new Point(p.x, p.y - 100);
		Point p2 = new Point(p.x, p.y + 100);
		overlay.presentTempArrow(p1, p2, true, !event.finished);
		publishEvent(event);
	}

	/**
	 * Drag state shared with mouseReleased: set on the first action-mode drag event and cleared
	 * after each action-mode release.
	 */
	boolean dragStarted = false;
	Point dragStart = null;
	long dragStartTime = 0;

	@Override
	public void mouseDragged(MouseEvent e) {
		ScreenOverlay c = (ScreenOverlay) e.getComponent();
		Point p = c.getRawPoint(e.getPoint());
		if (c.isInObjectSpy()) {
			return;
		}
		if (actionMode) {
			// Only the first drag event of a gesture records the start point and time; later ones
			// change nothing until the release.
			if (!dragStarted) {
				dragStarted = true;
				dragStart = c.getRawPoint(e.getPoint());
				dragStartTime = e.getWhen();
			}
			return;
		}

		RecordedEvent event = new RecordedEvent();
		event.screenRecorder = screenRecorder;
		event.label = title;
		event.originator = originator;
		event.time = e.getWhen();
		event.x = p.x;
		event.y = p.y;
		event.type = EventType.MouseMoved;
		publishEvent(event);

	}

	/**
	 * Returns the pending web time and resets it to -1, so each value is handed out once; -1 means
	 * none is pending.
	 */
	public static long takePendingWebTime() {
		long v = pendingWebTime;
		if (pendingWebTime != -1) {
			pendingWebTime = -1;
		}
		return v;
	}
}
