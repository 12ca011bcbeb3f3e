/*
 * Converts a recorded array of mouse, key, swipe, wheel and launch events into commands added to
 * the shared ScriptBuilder. buildCommands walks recorded with the currentIndex cursor and hands
 * each labelled event to the launch, swipe, click, wheel and typed-text handlers, which append
 * RecordedAction entries and may move the cursor past events they consume. Clicks are resolved
 * either from UI dump attributes or by detecting a region on the screenshot and reusing or
 * creating a template image for it, with the related screenshots kept as scenes. After the scan,
 * scenes are saved, new image objects are registered with the zone, neighbouring text and pinch
 * actions are merged, and each remaining action is emitted as a factory command, with waits after
 * long pauses. Title, context id and modifier-key state carry over between handler calls within
 * the run.
 */
package com.torlelin.recorder;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.DeviceKey;
import com.torlelin.device.DeviceType;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.AbstractNode;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.ImageZone;
import com.torlelin.image.ObjectReference;
import com.torlelin.image.TemplateImage;
import com.torlelin.image.TemplateImageApi;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.ElementClassifier;
import com.torlelin.image.deviceactions.analyzer.ViewSelector;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.AttributeSpec;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.matcher.StrictMatcher;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.ImageRegionDetector;
import com.torlelin.imagestudio.commands.ScriptCommandFactory;
import com.torlelin.imagestudio.commands.Parameter;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.imagestudio.model.ObjectsTableModel;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.utils.ProgressListener;
import com.google.gson.Gson;

import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Turns a recorded stream of low-level input events into script commands. First it collects
 * intermediate RecordedAction entries in order, then it merges and emits them. The instance is
 * stateful: currentIndex, the modifier flags and the current title all advance while recording, so
 * each instance is meant for a single buildCommands run.
 */
public class CommandRecorder {

	private static Logger log = Logger.getLogger(CommandRecorder.class.getName());

	/**
	 * A button held longer than this many milliseconds counts as a long press: detectClick
	 * compares MouseUp minus MouseDown time against it and fill compares the event duration, both
	 * setting the action's dragging flag, which buildCommands turns into a longClick command.
	 */
	public static final long longPressMs = 700L;
	/**
	 * Intermediate actions in the order the handlers created them; buildCommands later copies only
	 * those with the animated flag set, merges neighbours and emits one command per survivor.
	 */
	ArrayList<RecordedAction> actions = new ArrayList<>();
	ProgressListener progressListener = null;
	/**
	 * Counts the actions visited by the emit loop, including those that end up producing no
	 * command; it is the value buildCommands returns.
	 */
	int addCount = 0;
	/**
	 * Set while addTypedText is consuming key events and cleared before it returns.
	 */
	boolean typing = false;
	/**
	 * The events being converted; every index used by the handlers and by findIndex points into
	 * this array, which is held as given.
	 */
	private RecordedEvent recorded[] = null;
	/**
	 * Read cursor into recorded. Handlers that consume several events move it forward themselves
	 * (a double click jumps onto the MouseDoubleClick event, typed text past its key events), and
	 * buildCommands then adds one more step.
	 */
	private int currentIndex = 0;
	/**
	 * Screen position of the most recent MouseDown, stored by buildCommands before the handlers
	 * run so detectClick measures the click from it; -1 until the first MouseDown.
	 */
	private int x = -1;
	private int y = -1;

	/**
	 * Title of the last SET_TITLE action added; null until one is added, and it stays null in
	 * manual mode because updateTitle returns before assigning it there.
	 */
	private String currentTitle = null;

	/**
	 * The delay value of the event that set currentTitle; a title change from an event with the
	 * same delay, other than -1, is ignored. After a title set by an event with delay 7, another
	 * event with delay 7 and a different label adds no SET_TITLE.
	 */
	private long currentTitleId = -1;
	/**
	 * Template images created during this run; they are appended to the zone's image list before
	 * matching, so a later click on the same spot can match the object made by an earlier one.
	 */
	private ArrayList<TemplateImageApi> objects = new ArrayList<>();
	/**
	 * Existing objects that a click matched and reused instead of creating a new template.
	 */
	private ArrayList<TemplateImageApi> newObjects = new ArrayList<>();
	/**
	 * Scenes created for clicked screenshots; buildCommands saves each one through SceneManager
	 * after the scan.
	 */
	private ArrayList<Scene> zoneImages = new ArrayList<>();
	/**
	 * Timing, tolerance and size thresholds for region detection, taken from ScreenMetrics for the
	 * originating device kind.
	 */
	private ScreenMetrics settings;
	private DeviceKind originator = DeviceKind.UNKNOWN;
	/**
	 * Becomes true once updateTitle adds a SET_TITLE; buildCommands reports progress only after
	 * that.
	 */
	private boolean titleChanged = false;

	/**
	 * Scene index last returned by findTargetIndex as an earlier scene; when the same scene would
	 * be chosen again, the click's own index is returned instead.
	 */
	private int lastIndex = -1;
	/**
	 * Modifier state kept across calls to nextKey: updateModifyerKey sets and clears these from
	 * KeyDown and KeyUp events of the left and right shift, control and menu keys, and nextKey
	 * turns them into the +, ^ and % prefixes of the next token.
	 */
	private boolean shiftDown;
	private boolean ctrlDown;
	private boolean altDown;

	/**
	 * Context ids sent with setContext in only mode when emitted commands switch between web and
	 * native elements.
	 */
	private static String WEB_ID = "WEBVIEW_1";
	private static String NATIVE_ID = "NATIVE_APP";

	/**
	 * Context id of the commands emitted so far; setContext is added only when it changes, and a
	 * launch whose activity starts with safari: or chrome: switches it to the web id.
	 */
	private String currentId = NATIVE_ID;

	/**
	 * Screen size used to measure swipe distances when a swipe run is turned into a
	 * swipe-until-found command.
	 */
	private final Rectangle bounds;

	/**
	 * Widens a rectangle sideways across neighbouring text: it first grows to the right, then from
	 * that result to the left, each step asking ImageRegionDetector for a region in an area
	 * extended by viewSize and keeping it only while it reads as text. marked is true only when at
	 * least one widening step was accepted. The listener is polled on every step, so a cancel
	 * aborts with CommandCancelException.
	 */
	public static RecordedRegion findRegion(Rectangle start, BufferedImage image, ScreenMetrics settings, ProgressListener pl) {
		boolean changed = false;
		Rectangle recorded = start;

		// Step width for each widening try: the gesture count, raised to the rectangle's width
		// when it is taller than wide or when integer width divided by height equals 1. For a
		// 30x20 rectangle 30/20 is 1, so the step is at least 30 pixels; for 50x20 it is 2 and the
		// step stays at the gesture count.
		int viewSize = settings.getGestureCount();

		if (recorded.height > recorded.width) {
			viewSize = Math.max(viewSize, recorded.width);
		}

		if (recorded.width / recorded.height == 1) {
			viewSize = Math.max(viewSize, recorded.width);
		}

		Rectangle region = null;

		// grow the region to the right
		for (;;) {

			if (pl != null && pl.isCancled()) {
				throw new CommandCancelException();
			}
			// Probe area: the current rectangle plus one step to the right; the detector runs with
			// ten times the usual timeout.
			Rectangle area = new Rectangle(recorded.x, recorded.y, recorded.width + viewSize, recorded.height);
			ImageRegionDetector matcher = new ImageRegionDetector(image, area, settings.getTimeout() * 10, settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			boolean flag = matcher.findRegion(true);

			// No region in the probe ends the rightward growth with the rectangle as it stands.
			if (!flag) {
				break;
			}
			region = matcher.getRegion();

			// A wider region is kept only if it looks like text; a region that is not wider
			// replaces the rectangle and ends this pass.
			if (region.width > recorded.width) {
				if (region.equals(recorded)) {
					break;
				}

				Rectangle test2 = new Rectangle(region.x, region.y, region.width, region.height);
				// For a region whose x times y exceeds a fifth of the timeout and which is more
				// than 4 pixels high, only a 2-pixel strip through its middle is tested for text.
				// A region at y 100 with height 20 is tested as a strip at y 109 of height 2.
				if (test2.x * test2.y > settings.getTimeout() / 5 && test2.height > 4) {
					test2.y = test2.y + test2.height / 2 - 1;
					test2.height = 2;
				}

				boolean textRegion = ImageUtils.isTextRegion(image, test2);

				if (textRegion) {
					recorded = region;
					changed = true;

				} else {
					break;
				}

			} else {
				recorded = region;
				break;
			}

		}

		// grow the region to the left
		Rectangle leftBound = new Rectangle(recorded.x, recorded.y, recorded.width, recorded.height);
		// The leftward pass starts from the rectangle the right pass produced and moves its left
		// edge out by one step each time; it stops as soon as the probe would begin left of the
		// image.
		for (;;) {
			if (pl != null && pl.isCancled()) {
				throw new CommandCancelException();
			}
			Rectangle test = new Rectangle(leftBound.x - viewSize, leftBound.y, leftBound.width + viewSize, leftBound.height);

			if (test.x < 0) {
				break;
			}

			ImageRegionDetector matcher = new ImageRegionDetector(image, test, settings.getTimeout() * 10, settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			boolean flag = matcher.findRegion(true);

			if (!flag) {
				break;
			}
			region = matcher.getRegion();

			if (region.width > leftBound.width) {
				if (region.equals(leftBound)) {
					break;
				}

				Rectangle test2 = new Rectangle(region.x, region.y, region.width, region.height);
				if (test2.x * test2.y > settings.getTimeout() / 5 && test2.height > 4) {
					test2.y = test2.y + test2.height / 2 - 1;
					test2.height = 2;
				}

				boolean textRegion = ImageUtils.isTextRegion(image, test2);

				if (textRegion) {
					leftBound = region;
					changed = true;

				} else {
					break;
				}

			} else {
				leftBound = region;
				break;
			}

		}

		// Only the left-pass rectangle is returned; it already contains the rightward growth
		// because that pass started from it.
		RecordedRegion rec = new RecordedRegion(leftBound, true);
		rec.marked = changed;
		return rec;

	}

	/**
	 * Holds the event array as given, derives ScreenMetrics from the device kind with -1 for both
	 * size arguments, and keeps bounds for swipe distance calculations.
	 */
	public CommandRecorder(RecordedEvent recorded[], DeviceKind originator, Rectangle bounds) {
		this.recorded = recorded;
		settings = ScreenMetrics.forDevice(originator, -1, -1);
		this.originator = originator;
		this.bounds = bounds;
	}

	/**
	 * Returns p unchanged when no object has that name ignoring case, otherwise the first free
	 * p_1, p_2 and so on. The scan restarts from the first object after each collision, so with
	 * names "ok" and "OK_1" the candidate "ok" becomes "ok_1", collides again and ends as "ok_2".
	 */
	public static String uniqueName(ArrayList<TemplateImageApi> objects, String p) {
		int i = 1;
		String initial = p;
		outer: for (;;) {
			for (TemplateImageApi obj : objects) {
				if (p.equalsIgnoreCase(obj.getName())) {
					p = initial + "_" + i;
					i++;
					continue outer;
				}
			}
			break;
		}
		return p;

	}

	/**
	 * Returns the first object the zone finds in a window of twice the object's size centred on
	 * (x, y), clipped to the image, provided the match covers (x, y). For a 20x10 object and the
	 * point (5, 50) the window is x 0 to 25 and y 40 to 60, the rectangle (0, 40, 25, 20). Null
	 * when none matches.
	 */
	public static TemplateImageApi matchImage(ArrayList<TemplateImageApi> objects, Zone zone, BufferedImage image, int x,
			int y) {
		for (TemplateImageApi obj : objects) {

			int x1 = x - obj.getWidth();
			if (x1 < 0) {
				x1 = 0;
			}
			int y1 = y - obj.getHeight();
			if (y1 < 0) {
				y1 = 0;
			}

			int x2 = x + obj.getWidth();
			if (x2 >= image.getWidth()) {
				x2 = image.getWidth() - 1;
			}
			int y2 = y + obj.getHeight();
			if (y2 >= image.getHeight()) {
				y2 = image.getHeight() - 1;
			}

			ObjectReference match = (zone.createObject(obj, image, 0, new Rectangle(x1, y1, x2 - x1, y2 - y1)));

			if (match != null) {
				// The match counts only if the point lies inside the matched object's box, left
				// and top edges inclusive, right and bottom exclusive.
				if (match.getLocation().x <= x && match.getLocation().x + obj.getWidth() > x) {
					if (match.getLocation().y <= y && match.getLocation().y + obj.getHeight() > y) {
						return obj;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Crops twice the object's size starting at (x, y), so the point is the crop's top-left corner
	 * rather than its centre, and returns the first object the zone finds anywhere in that crop;
	 * null when none does.
	 */
	public static TemplateImage matchTemplateImage(ArrayList<TemplateImage> objects, ImageZone zone, BufferedImage image, int x,
			int y) {

		for (TemplateImage obj : objects) {

			int width = obj.getWidth() * 2;
			int height = obj.getHeight() * 2;

			BufferedImage imageCropped = ImageUtils.crop(image, new java.awt.Rectangle(x, y, width, height));

			if (zone.createObject(obj, imageCropped, 0,
					new Rectangle(0, 0, imageCropped.getWidth(), imageCropped.getHeight())) != null) {
				return obj;
			}

		}
		return null;
	}

	/**
	 * Like matchTemplateImage but crops exactly the object's size and collects every object found,
	 * in list order; an empty list when none is found.
	 */
	public static List<TemplateImage> matchAllImages(ArrayList<TemplateImage> objects, ImageZone zone, BufferedImage image, int x,
			int y) {

		List<TemplateImage> r = new ArrayList<>();

		for (TemplateImage obj : objects) {

			int width = obj.getWidth();
			int height = obj.getHeight();

			BufferedImage imageCropped = ImageUtils.crop(image, new java.awt.Rectangle(x, y, width, height));

			if (zone.createObject(obj, imageCropped, 0,
					new Rectangle(0, 0, imageCropped.getWidth(), imageCropped.getHeight())) != null) {
				r.add(obj);
			}

		}
		return r;
	}

	/**
	 * Converts an AWT key code to a script token. The key name {power} wins over the code. Named
	 * keys become braced tokens; F12 is written as {CloseKeyboard}, which buildCommands turns into
	 * a closeKeyboard command. Other codes up to 31 return the raw key without the second flag;
	 * any higher code returns it with the flag set, and nextKey then adds no shift prefix to it.
	 */
	public static KeyEntry mapKeyCode(int code, String key) {
		if (key != null && key.equalsIgnoreCase("{power}")) {
			return new KeyEntry("{power}");
		}

		switch (code) {
			case KeyEvent.VK_BACK_SPACE:
				return new KeyEntry("{BKSP}");
			case KeyEvent.VK_TAB:
				return new KeyEntry("{TAB}");
			case KeyEvent.VK_ENTER:
				return new KeyEntry("{ENTER}");
			case KeyEvent.VK_ESCAPE:
				return new KeyEntry("{ESC}");
			case KeyEvent.VK_PAGE_UP:
				return new KeyEntry("{PGUP}");
			case KeyEvent.VK_PAGE_DOWN:
				return new KeyEntry("{PGDN}");
			case KeyEvent.VK_HOME:
				return new KeyEntry("{HOME}");
			case KeyEvent.VK_LEFT:
				return new KeyEntry("{LEFT}");
			case KeyEvent.VK_UP:
				return new KeyEntry("{UP}");
			case KeyEvent.VK_RIGHT:
				return new KeyEntry("{RIGHT}");
			case KeyEvent.VK_DOWN:
				return new KeyEntry("{DOWN}");
			case KeyEvent.VK_F1:
				return new KeyEntry("{F1}");
			case KeyEvent.VK_F2:
				return new KeyEntry("{F2}");
			case KeyEvent.VK_F3:
				return new KeyEntry("{F3}");
			case KeyEvent.VK_F4:
				return new KeyEntry("{F4}");
			case KeyEvent.VK_F5:
				return new KeyEntry("{F5}");
			case KeyEvent.VK_F6:
				return new KeyEntry("{F6}");
			case KeyEvent.VK_F7:
				return new KeyEntry("{F7}");
			case KeyEvent.VK_F8:
				return new KeyEntry("{F8}");
			case KeyEvent.VK_F9:
				return new KeyEntry("{F9}");
			case KeyEvent.VK_F10:
				return new KeyEntry("{F10}");
			case KeyEvent.VK_F11:
				return new KeyEntry("{F11}");
			case KeyEvent.VK_F12:
				return new KeyEntry("{CloseKeyboard}");
			case KeyEvent.VK_DELETE:
				return new KeyEntry("{DEL}");
			default:
				if (code <= 31) {
					return new KeyEntry(key);
				}
				return new KeyEntry(key, true);
		}
	}

	// adds a wait for the element when the user paused for more than seven seconds before acting on it
	private void addWaitCommand(long lastTime, RecordedAction q, String context, String element) {
		// Nothing is added without an element locator or before the first emitted command, when
		// lastTime is -1.
		if (element == null) {
			return;
		}

		// The timeout grows with the pause: over 7 s gives 10 s, over 10 s gives 30 s, over 30 s
		// gives 60 s and over 60 s gives 120 s. A 12000 ms gap passes only the 10000 check after
		// the first, so the wait uses 30000 ms.
		if (lastTime != -1 && q.deadline - lastTime > 7000) {
			int timeout = 10000;
			if (q.deadline - lastTime > 10000) {
				timeout = 30000;
			}
			if (q.deadline - lastTime > 30000) {
				timeout = 60000;
			}
			if (q.deadline - lastTime > 60000) {
				timeout = 120000;
			}

			// Native text locators are loosened to partial matching, so "text=OK" becomes
			// "partial_text=OK".
			if ("NATIVE".equals(context) && element.startsWith("text=")) {
				element = "partial_" + element;
			}

			ScriptBuilder.getInstance().addCommand(ScriptCommandFactory.getInstance().waitForElement(context, element, q.index, timeout));
		}
	}

	/**
	 * Runs both phases and returns addCount. The first phase moves currentIndex over recorded and
	 * fills actions; the second turns actions into ScriptBuilder commands, ending with an empty
	 * command when any action survived. A cancel noticed at the top of the scan loop returns at
	 * once, and the current zone is reset on every exit outside manual and only modes.
	 */
	public int buildCommands(ProgressListener progressListener) {
		this.progressListener = progressListener;

		try {

			// Progress runs over event indexes; setProgressStat later reports currentIndex.
			if (progressListener != null) {
				progressListener.setMinMaxBounds(0, recorded.length);
			}

			while (currentIndex < recorded.length) {
				if (progressListener != null && progressListener.isCancled()) {
					return addCount;
				}
				RecordedEvent event = recorded[currentIndex];

				// The MouseDown position is stored before the handlers run because detectClick,
				// called in this same step, measures the click from x and y.
				if (event.type.equals(EventType.MouseDown)) {
					x = event.x;
					y = event.y;
				}

				// Only labelled events are handled. All five handlers run in this order on each
				// one; each looks at recorded[currentIndex] and adds nothing unless the event fits
				// it. addClick and addTypedText may move currentIndex, so a handler later in the
				// same step already sees the moved position.
				if (event.label != null) {

					try {

						addLaunchCommand();

						addSwipeCommand();

						addClick();

						addWheelAsPinch();

						addTypedText();

						// Progress is reported only after some title change was recorded and not
						// while the product's own window is in front.
						if (!event.label.startsWith(ProductConfig.pname) && titleChanged == true) {
							if (progressListener != null) {
								progressListener.setProgressStat(currentIndex);
							}
						}

					} catch (Throwable e) {
						ErrorReporter.getInstance().logException(e);
						break;
					}

				}
				currentIndex++;
			}

			// The image objects and coordinate clicks refer to these scene files by name, so each
			// scene is written before SceneManager releases them all.
			for (Scene r : this.zoneImages) {
				SceneManager.getInstance().saveScene(r);
			}

			SceneManager.getInstance().releaseAllScenes();

			// Registers with ZoneManager the screenshot objects of actions that created them in
			// this run (inverted false); reused objects are left alone. A screenshot with no
			// element, or whose element is still named tmp as detectClick leaves it, is wrapped in
			// a new ImageObject first, and the screenshot's element link is cleared afterwards.
			HashSet<ImageElement> used = new HashSet<>();
			for (RecordedAction act : actions) {
				if (act.screenshot != null && act.animated && !act.inverted) {
					if (used.contains(act.screenshot)) {
						continue;
					}
					ImageElement obj = act.screenshot.getElement();
					if (obj == null || "tmp".equals(obj.getName())) {
						obj = new ImageObject(act.screenshot);
					}
					ZoneManager.getInstance().addObject(obj);
					used.add(obj);
					act.screenshot.setElement(null);
				}
			}

			System.gc();

			ObjectsTableModel.getInstance().fireTableDataChanged();

			// Only actions with the animated flag set take part in merging and emission.
			ArrayList<RecordedAction> r2 = new ArrayList<>();
			for (RecordedAction q : actions) {
				if (q.animated) {
					r2.add(q);
				}
			}

			// Merges neighbours until a full pass changes nothing; each pass merges at most one
			// pair and then drops the absorbed action. Two adjacent SEND_TEXT actions with no
			// closing brace are joined, so "ab" and "cd" become "abcd" while "{ENTER}" is never
			// joined here. A following PINCH at the same x and y with the same active flag adds
			// its radius, so radii 3 and 2 become 5.
			boolean change;
			do {
				change = false;
				for (int i = 0; i < r2.size(); i++) {
					RecordedAction q = r2.get(i);
					if (q.target == ActionTarget.SEND_TEXT && i != r2.size() - 1) {
						RecordedAction q2 = r2.get(i + 1);

						if (q2.target == ActionTarget.SEND_TEXT && q.text != null && q2 != null
								&& !q.text.contains("}") && !q2.text.contains("}")) {
							// combine the events to new one
							q.text += q2.text;
							change = true;
							q2.animated = false;
							break;
						}

					}

					if (r2.size() > i + 1) {
						RecordedAction x = r2.get(i + 1);
						if (r2.get(i + 1).target == ActionTarget.PINCH) {
							if (q.active == x.active && q.x == x.x && q.y == x.y) {
								q.radius += x.radius;
								x.animated = false;
								change = true;
								break;
							}
						}
					}

				}
				// Absorbed actions were flagged non-animated above; removing them here makes index
				// i + 1 point at the real neighbour on the next pass.
				Iterator<RecordedAction> iter = r2.iterator();
				while (iter.hasNext()) {
					if (!iter.next().animated) {
						iter.remove();
					}
				}

			} while (change);

			// Deadline of the last action that reached addCommand, -1 before the first;
			// addWaitCommand measures pauses from it, and actions skipped with continue do not
			// move it.
			long currTime = -1;

			for (int i = 0; i < r2.size(); i++) {

				// Counted before any continue, so skipped actions are included in the returned
				// count.
				addCount++;

				ScriptCommand command = null;
				String context = null;
				// In manual and only modes the context stays null unless the locator choice below
				// sets one.
				if (!ProductConfig.manualMode && !ProductConfig.onlyMode) {
					context = ProjectModel.getInstance().getCurrentZone().getName();
				}

				RecordedAction q = r2.get(i);

				String commandParamater = null;
				// Picks the locator: released actions send their text in the TEXT context;
				// multiTouch actions use elementId in the WEB context when shiftDown (the event
				// had a web tag) or NATIVE otherwise, with a setContext command in only mode
				// whenever the context id changes; other actions use the screenshot object's name.
				if (q.released) {
					context = "TEXT";
					commandParamater = q.text;
				} else if (q.multiTouch) {

					if (q.shiftDown) {
						context = "WEB";

						if (ProductConfig.onlyMode && !currentId.equals(WEB_ID)) {
							currentId = WEB_ID;
							ScriptBuilder.getInstance().addCommand(ScriptCommandFactory.getInstance().setContext(currentId));
						}

					} else {
						context = "NATIVE";

						if (ProductConfig.onlyMode && !currentId.equals(NATIVE_ID)) {
							currentId = NATIVE_ID;
							ScriptBuilder.getInstance().addCommand(ScriptCommandFactory.getInstance().setContext(currentId));
						}

					}

					commandParamater = q.elementId;
				} else if (q.screenshot != null) {
					commandParamater = q.screenshot.getName();
				}

				// A title is emitted only when a next action exists and is not another title, so a
				// run of titles keeps just its last one and a title at the very end is dropped. It
				// is also skipped when it equals the script's own title, and every title is
				// skipped in only mode.
				if (q.target.equals(ActionTarget.SET_TITLE)) {

					if (ProductConfig.onlyMode) {
						continue;
					}

					if (i != r2.size() - 1 && !r2.get(i + 1).target.equals(ActionTarget.SET_TITLE)) {
						command = ScriptCommandFactory.getInstance().setApplicationTitle(q.elementName);
						if (q.elementName.equals(ScriptBuilder.getInstance().getScriptTitle())) {
							continue;
						}

					} else {
						continue;
					}

				} else if (q.target.equals(ActionTarget.CLICK)) {
					addWaitCommand(currTime, q, context, commandParamater);

					// Clicks with an offset, which createRegion sets when it finds text left of a
					// uniform spot, become clickElementAt only when showCursor is set; otherwise
					// no command is made.
					if (q.xOffset > 0 || q.yOffset > 0) {

						if (q.showCursor) {

							command = ScriptCommandFactory.getInstance().clickElementAt(context, commandParamater, q.index, q.clickCount, q.xOffset,
									q.yOffset, q.showCursor);

						} else {
							continue;
						}

					} else {

						// a click followed by typed text may be combined into one SendText command
						boolean combine = false;

						// Combining needs ctrlDown, which fill sets for analyzed clicks, and a
						// following SEND_TEXT whose text does not start with a brace. On Android a
						// click with neither scrolling nor a web tag is not combined unless it is
						// hovering, which collectNodeProperties sets when the dump prefers xpath;
						// on other devices it always combines.
						if (q.ctrlDown) {
							if (r2.size() > i + 1) {
								if (r2.get(i + 1).target == ActionTarget.SEND_TEXT) {
									if (r2.get(i + 1).text != null) {
										if (!r2.get(i + 1).text.startsWith("{")) {
											if (originator == DeviceKind.ANDROID && r2.get(i).scrolling == false && !q.shiftDown) {
												combine = false;
											} else {
												combine = true;
											}

											if (originator == DeviceKind.ANDROID) {
												if (q.hovering) {
													combine = true;
												}
											}
										}
									}
								}
							}
						}

						if (combine) {

							// Combined Android text locators become partial matches, "text=Name"
							// turning into "partial_text=Name".
							if (commandParamater != null && commandParamater.startsWith("text=")
									&& originator == DeviceKind.ANDROID) {
								commandParamater = "partial_" + commandParamater;
							}
							if (originator == DeviceKind.ANDROID) {
								// For an object created in this run (inverted false), an Android
								// text method is loosened to partial_text and the iOS method is
								// set to placeholder.
								if (q.inverted == false) {

									if ("text".equals(q.screenshot.getElement().getNativeMethodFor(DeviceType.ANDROID))) {
										q.screenshot.getElement().setNativeMethodFor("partial_text", DeviceType.ANDROID);
										q.screenshot.getElement().setIosNativeMethod("placeholder");
									}
								}
							}

							command = ScriptCommandFactory.getInstance().elementSendText(context, commandParamater, q.index,
									r2.get(i + 1).text);
							// Skips the text action that was folded into this command.
							i++;

						} else if (q.dragging) {
							// Long presses become longClick; otherwise a click is emitted only
							// with showCursor set and dropped without it.
							command = ScriptCommandFactory.getInstance().longClick(context, commandParamater, q.index, q.clickCount);
						} else if (q.showCursor) {
							command = ScriptCommandFactory.getInstance().clickElementCount(context, commandParamater, q.index, q.clickCount,
									q.showCursor);
						} else {
							continue;
						}
					}
				} else if (q.target.equals(ActionTarget.DRAG)) {
					// For drags, delay and repeatCount carry the x and y movement measured in
					// detectClick, not a time or a count.
					addWaitCommand(currTime, q, context, commandParamater);
					command = ScriptCommandFactory.getInstance().drag(context, commandParamater, q.index, q.delay,
							q.repeatCount);
				} else if (q.target.equals(ActionTarget.CLICK_COOR)) {
					// annotation holds the file name of the scene saved for this coordinate click.
					command = ScriptCommandFactory.getInstance().clickCoordinate(q.x, q.y, q.clickCount, q.annotation, null);
				} else if (q.target.equals(ActionTarget.LAUNCH)) {

					if (ProductConfig.onlyMode) {
						continue;
					}

					// A launch is clean unless its activity contains "http".
					boolean clean = true;
					if (q.activityName != null) {
						if (q.activityName.contains("http")) {
							clean = false;
						}
					}
					command = ScriptCommandFactory.getInstance().launch(q.activityName, clean);
				} else if (q.target.equals(ActionTarget.PINCH)) {
					command = ScriptCommandFactory.getInstance().pinch(q.active, q.x, q.y, q.radius);
				} else if (q.target.equals(ActionTarget.SWIPE)) {

					addWaitCommand(currTime, q, context, commandParamater);
					// z moves to the last swipe of a run of consecutive swipes on the same axis,
					// and q2 is the action right after that run.
					int z = i;
					while (findSwipeAxis(r2, z)) {
						z++;
					}

					RecordedAction q2 = null;
					if (r2.size() > z + 1) {
						q2 = r2.get(z + 1);
					}

					// Outside only mode, when that action is a click or analyze on an Android,
					// iPhone or Windows phone recording, the run becomes a command selecting that
					// element from a list.
					if (!ProductConfig.onlyMode
							&& (q2 != null && (q2.target == ActionTarget.CLICK || q2.target == ActionTarget.ANALYZE)
									&& (originator == DeviceKind.ANDROID || originator == DeviceKind.IPHONE
											|| originator == DeviceKind.WINDOWS_PHONE))) {

						if (!q2.shiftDown) {

							// i jumps to the end of the run, so the loop's next step also emits
							// the target action as its own command.
							i = z;

							// Locator attributes are read for this device type; Windows phone
							// overrides the Android or iOS app choice.
							DeviceType type = originator == DeviceKind.ANDROID ? DeviceType.ANDROID : DeviceType.IOS_APP;

							if (originator == DeviceKind.WINDOWS_PHONE) {
								type = DeviceType.WP8;
							}

							RecordedAction swipe = q;

							q = r2.get(i + 1);

							String locator = null;

							// Image-based targets build the locator from the element's native
							// method and value, so method text and value OK give "text=OK"; native
							// targets use elementId and their list keys.
							if (!q.multiTouch) {
								locator = q.screenshot.getElement().getNativeMethodFor(type) + "="
										+ q.screenshot.getElement().getNativeValueFor(type);

								command = ScriptCommandFactory.getInstance().elementListSelect("", locator, 0, false);
							} else {

								locator = q.elementId;

								// An xpath locator is replaced by the first platform property the
								// action holds, in the order getPlatformProperties returns them.
								if (q.elementId.startsWith("xpath=")) {
									for (String p1 : ElementClassifier.getPlatformProperties(originator)) {
										if (q.properties.containsKey(p1)) {
											locator = p1 + "=" + q.properties.get(p1);
											break;

										}
									}
								}

								command = ScriptCommandFactory.getInstance().elementListSelect(q.keys, locator, q.index, false);
							}

							// Swipes are measured along the width, or along the height for
							// vertical directions.
							int swipeDimension = bounds.width;
							if (Direction.valueOf(swipe.direction).isVertical()) {
								swipeDimension = bounds.height;
							}

							// When recording outside the app, the list select is replaced by a
							// swipe-until-found command preceded by a one-second sleep. Walking
							// back from i over swipe actions, each adds the absolute difference
							// between the screen dimension and its direction's vectorized value,
							// times its waitTime, to distance; the smallest waitTime becomes the
							// step delay, raised to at least 100.
							if (RecordingController.getInstance().isOutsideApp()) {

								int distance = 0;
								int sameTimeDiff = Integer.MAX_VALUE;

								int z2 = i;

								while (i > 0 && ActionTarget.SWIPE.equals(r2.get(z2).target)) {
									int current = Math.abs(swipeDimension - Direction.valueOf(r2.get(z2).direction).getVertorizedValue())
											* r2.get(z2).waitTime;
									distance += current;

									sameTimeDiff = Math.min(sameTimeDiff, r2.get(z2).waitTime);

									z2--;
								}

								if (sameTimeDiff < 100) {
									sameTimeDiff = 100;
								}

								ScriptBuilder.getInstance().addCommand(ScriptCommandFactory.getInstance().sleep(1000));

								command = ScriptCommandFactory.getInstance().swipeWhileNotFound(Direction
										.getBydirectionAndAxis(distance, Direction.valueOf(swipe.direction).isVertical()).toString(),
										sameTimeDiff, swipe.timestamp, !q.elementId.startsWith("xpath") ? context : "NATIVE", q.elementId, 0, 0, (i - z2) + 1);
							}

						} else {

							// For a web target, the run is skipped without any command when the
							// action before i has shiftDown; otherwise a plain swipe is emitted.
							if (i - 1 > 0 && q2 != null && r2.get(i - 1).shiftDown) {
								i = z;
								continue;
							}

							command = ScriptCommandFactory.getInstance().swipe(q.direction, q.waitTime, q.timestamp);

						}

					} else if (!ProductConfig.onlyMode) {

						// Other swipes use direction and edge distance outside only mode, and the
						// raw start and end points in only mode.
						command = ScriptCommandFactory.getInstance().swipe(q.direction, q.waitTime, q.timestamp);

					} else {

						command = ScriptCommandFactory.getInstance().dragCoordinates(q.startPoint, q.endPoint, q.timestamp);
					}

				} else if (q.target.equals(ActionTarget.SEND_TEXT)) {

					// An ENTER first lets insertWebId put a click on the web field before the
					// preceding send-text command.
					if ("{ENTER}".equalsIgnoreCase(q.text)) {
						insertWebId();
					}

					// Text followed by more plain text is carried into the next action instead of
					// being emitted, so "ab" then "cd" leaves "abcd" for the next step; special
					// keys are never carried.
					if (q.text.toLowerCase().equalsIgnoreCase("{closekeyboard}")) {
						command = ScriptCommandFactory.getInstance().closeKeyboard();
					} else if (i < r2.size() - 1 && r2.get(i + 1).target.equals(ActionTarget.SEND_TEXT)
							&& !isSpecialKey(r2.get(i + 1).text) && !isSpecialKey(q.text)) {
						r2.get(i + 1).text = (q.text + r2.get(i + 1).text);
						continue;
					} else {
						command = ScriptCommandFactory.getInstance().sendText(q.text);
					}

				} else if (q.target.equals(ActionTarget.DEVICE_ACTION)) {
					command = ScriptCommandFactory.getInstance().deviceAction(q.text);
				} else if (q.target.equals(ActionTarget.ANALYZE)) {

					// On Android, text locators of scrolling actions are matched partially.
					if (originator == DeviceKind.ANDROID) {
						if (commandParamater != null) {
							if (r2.get(i).scrolling) {
								if (commandParamater.startsWith("text=")) {
									commandParamater = "partial_" + commandParamater;
								}
							}
						}
					}

					command = ScriptCommandFactory.getInstance().analyze(context, commandParamater, q.index);
				}

				// Coordinates are attached only when both are positive, so a point on the top or
				// left edge is not recorded.
				if (q.x > 0 && q.y > 0) {
					command.setX(q.x);
					command.setY(q.y);
				}

				ScriptBuilder.getInstance().addCommand(command);
				currTime = q.deadline;
			}

			if (r2.size() > 0) {
				ScriptBuilder.getInstance().addEndEmptyCommand();
			}

		} catch (CommandCancelException e) {
			// A cancel raised during emission returns the count reached so far.
			return addCount;
		} finally {
			// Runs on every exit, including cancel, to reset the zone used for matching outside
			// manual and only modes.
			if (!ProductConfig.manualMode && !ProductConfig.onlyMode) {
				ProjectModel.getInstance().getCurrentZone().reset();
			}

		}

		return addCount;
	}

	// true when the event at i and the next one are swipes along the same axis
	private boolean findSwipeAxis(List<RecordedAction> list, int i) {
		if (list.size() <= i + 1) {
			return false;
		}

		if (list.get(i) == null || list.get(i + 1) == null) {
			return false;
		}

		// The negated XOR is true when both swipes are vertical or both horizontal. A direction
		// that does not parse is logged and treated as a different axis, which ends the run.
		if (list.get(i).target == ActionTarget.SWIPE && list.get(i + 1).target == ActionTarget.SWIPE) {
			boolean sameAxis = false;
			try {
				sameAxis = !(Direction.valueOf(list.get(i).direction).isVertical()
						^ Direction.valueOf(list.get(i + 1).direction).isVertical());
			} catch (NullPointerException | IllegalArgumentException exception) {
				log.warn("Failed to parse SwipeDirection enum value", exception);
			}

			return sameAxis;
		}

		return false;
	}

	// inserts a click on the web element before a SendText that ends with ENTER
	private void insertWebId() {
		// The last command of the current scenario is recognised as send-text by comparing its
		// method with that of a throwaway elementSendText. Its first three parameters are read as
		// context, locator and index; only a WEB context gets a single click with cursor, inserted
		// just before it, and an unparsable index becomes 0.
		List<ScriptCommand> commands = ScriptBuilder.getInstance().getCurrentScenario().getCommands();

		if (commands.isEmpty()) {
			return;
		}

		ScriptCommand lastCommand = commands.get(commands.size() - 1);

		ScriptCommand test = ScriptCommandFactory.getInstance().elementSendText("", "", 0, "");

		if (!lastCommand.getMethod().equals(test.getMethod())) {
			return;
		}

		String id = lastCommand.getParameters().get(0).getValue();

		if ("WEB".equalsIgnoreCase(id)) {
			String type = lastCommand.getParameters().get(1).getValue();
			String queryPath = lastCommand.getParameters().get(2).getValue();
			int index = parseIntSafe(queryPath);
			ScriptCommand clickCommand = ScriptCommandFactory.getInstance().clickElementCount(id, type, index, 1, true);
			commands.add(commands.size() - 1, clickCommand);
		}

	}

	/**
	 * Returns 0 and logs a warning for null or non-numeric input, so a bad index never stops
	 * command generation.
	 */
	private int parseIntSafe(String str) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			log.warn("Failed to convert " + str + " into integer");
			return 0;
		}
	}

	/**
	 * A wheel event becomes a PINCH action at the wheel position; its radius and active flag come
	 * from the event, and buildCommands later sums the radii of neighbouring pinches at the same
	 * spot.
	 */
	private void addWheelAsPinch() {
		RecordedEvent event = recorded[currentIndex];
		if (event.type == EventType.MouseWheel) {
			RecordedAction q = new RecordedAction();
			q.target = ActionTarget.PINCH;
			q.deadline = event.time;
			q.x = event.x;
			q.y = event.y;
			q.radius = event.radius;
			q.active = event.finished;

			actions.add(q);
		}
	}

	/**
	 * In manual mode a launch adds nothing. The title is updated first, so any SET_TITLE action
	 * precedes the LAUNCH in actions. Activities beginning with safari: or chrome:, in any case,
	 * switch the context id to web, which later only-mode clicks compare against.
	 */
	private void addLaunchCommand() {
		RecordedEvent event = recorded[currentIndex];
		if (event.type == EventType.Launch) {
			if (event.activityName != null) {

				if (ProductConfig.manualMode) {
					return;
				}

				updateTitle(event);

				RecordedAction e = new RecordedAction();
				e.target = ActionTarget.LAUNCH;
				e.activityName = event.activityName;

				if (event.activityName != null) {
					if (event.activityName.toLowerCase().startsWith("safari:")
							|| event.activityName.toLowerCase().startsWith("chrome:")) {
						currentId = WEB_ID;
					}
				}

				e.deadline = event.time;
				actions.add(e);
			}
		}
	}

	private void addSwipeCommand() {
		RecordedEvent event = recorded[currentIndex];
		if (event.type == EventType.Swipe) {

			updateTitle(event);

			RecordedAction e = new RecordedAction();
			e.target = ActionTarget.SWIPE;
			e.deadline = event.time;
			e.startPoint = event.startPoint;
			e.endPoint = event.endPoint;

			int startx = event.startPoint.x;
			int endx = event.endPoint.x;
			int starty = event.startPoint.y;
			int endy = event.endPoint.y;

			// The dominant axis decides the direction, and a tie counts as vertical. waitTime
			// holds the distance from the start point to the image edge on the side named: on a
			// 1080-wide image a swipe from x 900 to x 100 is labelled Right with 180, one from 100
			// to 900 Left with 100.
			if (Math.abs(startx - endx) > Math.abs(starty - endy)) {
				if (startx > endx) {
					e.direction = "Right";
					e.waitTime = event.image.getImage().getWidth() - startx;
				} else {
					e.direction = "Left";
					e.waitTime = startx;
				}
			} else {
				if (starty > endy) {
					e.direction = "Down";
					e.waitTime = event.image.getImage().getHeight() - starty;
				} else {
					e.direction = "Up";
					e.waitTime = starty;
				}
			}
			// timestamp takes the event's offset.
			e.timestamp = event.offset;
			actions.add(e);
		}
	}

	private void updateTitle(RecordedEvent event) {
		String title = event.label;

		// An event with delay 0 is always treated as the desktop.
		if (event.delay == 0) {
			title = "desktop";
		}

		if (title == null || title.isEmpty()) {
			return;
		}

		// Windows of the product itself never change the title.
		if (title.startsWith(ProductConfig.pname)) {
			return;
		}

		// Browser titles are reduced to the browser name, so moving between pages in one browser
		// produces no new title.
		if (title.contains("Windows Internet Explorer")) {
			title = "Windows Internet Explorer";
		} else if (title.contains("Mozilla Firefox")) {
			title = "Mozilla Firefox";
		} else if (title.contains("Google Chrome")) {
			title = "Google Chrome";
		}

		// A new title needs different text and either no source id (-1) or a source id other than
		// the last one. Task Switching is ignored; an event area of zero width or height, the
		// start menu and the program manager all count as the desktop.
		if (!title.equals(currentTitle)) {

			if (event.delay == -1 || currentTitleId != event.delay) {

				String p = title;

				if ("Task Switching".equals(p)) {
					return;
				}

				if (title.isEmpty() || (event.area != null && (event.area.width == 0 || event.area.height == 0))
						|| "start menu".equals(title.toLowerCase()) || "program manager".equals(title.toLowerCase())) {
					p = "desktop";
				}

				if (p.equals(currentTitle)) {
					return;
				}

				if (ProductConfig.manualMode) {
					return;
				}

				// The title and its source id are stored, then a SET_TITLE action is queued;
				// buildCommands decides later whether it is emitted.
				currentTitle = p;
				currentTitleId = event.delay;
				RecordedAction e = new RecordedAction();
				e.target = ActionTarget.SET_TITLE;
				e.elementName = currentTitle;
				actions.add(e);
				titleChanged = true;
			}
		}
	}

	// walks back through earlier scenes and returns the one that best shows the clicked element
	public int findTargetIndex(int i, int j, int x, int y, Rectangle r, int recordingDistance, boolean flagged) {

		int k = i;
		// pointy starts as the nearest Scene before i, found by a backward search that steps over
		// every event type, and moves to each earlier scene the walk accepts.
		int pointy = findIndex(false, -1, k - 1, EventType.Scene, -1, 0, EventType.values());

		for (;;) {

			if (progressListener != null && progressListener.isCancled()) {
				throw new CommandCancelException();
			}

			k = findIndex(false, -1, k - 1, EventType.Scene, -1, 0, EventType.values());
			if (k == -1 || recorded[k] == null || recorded[k].area == null) {
				break;
			}

			// The click position stored in scene k, made relative to that scene's area, is tested
			// against r.
			int x1 = recorded[k].x - recorded[k].area.x;
			int y1 = recorded[k].y - recorded[k].area.y;

			boolean outsideFrame = true;
			if (r != null) {
				try {
					// With flagged set, the walk stops at the first scene where the detector finds
					// nothing in a square of drag-distance side around (x, y); an exception from
					// this check is ignored and the scene passes.
					if (flagged && !new ImageRegionDetector(
							recorded[k].image.getImage(),
							new Rectangle(x - settings.getHalfDragDistance(), y - settings.getHalfDragDistance(),
									settings.getDragDistance(), settings.getDragDistance()),
							settings.getTimeout(), settings.getDelayShort(), settings.getDelayMedium(),
							settings.getDelayLong()).start()) {
						break;
					}
				} catch (Exception e) {
				}

				outsideFrame = false;
				if (x1 < r.x || x1 > r.x + r.width || y1 < r.y || y1 > r.y + r.height) {
					outsideFrame = true;
				}

			}

			double distance = Math.sqrt(Math.pow((x - recorded[k].x), 2) + Math.pow((y - recorded[k].y), 2));

			// A scene ends the walk only when its recorded point is more than recordingDistance
			// from (x, y) and also outside r; a near point or a point inside r keeps the walk
			// going.
			if (distance > recordingDistance && outsideFrame) {
				break;
			}
			pointy = k;
		}

		// Running off the start returns the farthest accepted scene. Otherwise k is the scene that
		// stopped the walk: it is returned if it differs from lastIndex and its point is at least
		// recordingDistance from event i on either axis, else i is returned. With
		// recordingDistance 15, points (100, 40) and (110, 60) differ by 20 in y, so k is used.
		if (k == -1) {
			lastIndex = pointy;
			return pointy;
		} else if (lastIndex != k) {

			if (Math.abs(recorded[i].x - recorded[k].x) >= recordingDistance
					|| Math.abs(recorded[i].y - recorded[k].y) >= recordingDistance) {
				lastIndex = k;
				return k;
			} else {
				return i;
			}
		} else {
			return i;
		}
	}

	public Rectangle getArea(int startx, BufferedImage image) {
		Rectangle r;

		int x1 = recorded[startx].area.x;
		int y1 = recorded[startx].area.y;
		int width = recorded[startx].area.width;
		int height = recorded[startx].area.height;
		// An area with no width or height means the whole image. The rectangle is then clipped: x
		// and y raised to 0, width and height cut at the image edge. Area (-5, 10, 100, 50) on an
		// 80x200 image gives x 0 and width 80, since 0 + 100 exceeds 80, while the height stays
		// 50.
		if (recorded[startx].area.width <= 0 || recorded[startx].area.height <= 0) {
			x1 = 0;
			y1 = 0;
			width = image.getWidth();
			height = image.getHeight();
		}

		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}

		if (x1 + width > image.getWidth()) {
			width = image.getWidth() - x1;
		}
		if (y1 + height > image.getHeight()) {
			height = image.getHeight() - y1;
		}

		r = new Rectangle(x1, y1, width, height);

		return r;
	}

	/**
	 * Finds the element's rectangle around (x, y). The search area is a dragDistance square
	 * centred on the point, its top-left clipped at 0 and its bottom-right adjusted by the image's
	 * resize methods. A detected region counts only with more than 10 pixels; when nothing is
	 * found the padded search area is returned with false as second argument, where every other
	 * return passes true.
	 */
	private RecordedRegion createRegion(int x, int y, ImageCrop image, int dragDistance, boolean checkArea) {

		int half = dragDistance / 2;
		int x1 = x - half;
		int y1 = y - half;
		int x2 = x + half;
		int y2 = y + half;

		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		x2 = image.resizeWidth(x2, 20);
		y2 = image.resizeHeight(y2, 20);

		Rectangle area = null;

		// With checkArea, a 24 by 6 probe centred on the point is tested first; if it is uniform,
		// text to the left of the point is searched for.
		if (checkArea) {
			area = new Rectangle(x - 12, y - 3, 12 * 2, 3 * 2);

			if (area.x < 0) {
				area.x = 0;
			}
			if (area.y < 0) {
				area.y = 0;
			}

			if (area.x + area.width >= image.getWidth()) {
				area.width = image.getWidth() - (area.x + 1);
			}

			if (area.y + area.height >= image.getHeight()) {
				area.height = image.getHeight() - (area.y + 1);
			}

			if (ImageUtils.isUniform(image.getImage(), area)) {
				// look for text to the left of the click point
				int previousOffset = -1;
				area.width = 8;

				Rectangle rx = area;
				RecordedRegion r = null;
				// The 8-pixel-wide probe moves left by the tolerance each step for up to 250
				// pixels, clamped so it never passes x 0; a repeated offset ends the search. A
				// flagged, text-widened region that ends at or before the probe's start ends it
				// early.
				for (int i = 0; i < 250; i += settings.getTolerance()) {
					if (i > area.x) {
						i = area.x;
					}

					if (i == previousOffset) {
						break;
					}
					previousOffset = i;

					rx = new Rectangle(area.x - i, area.y, area.width, area.height);
					r = findRegion(rx, image.getImage(), settings, progressListener);

					if (r != null && r.rec.x + r.rec.width <= area.x && r.flagged && r.marked) {
						break;
					}
				}

				// Accepted text regions record how far the click lies right of them: with probe x
				// 100, region x 40 and width 30, xOffset is 100 - 40 + 30 = 90.
				if (r != null && r.flagged && r.marked) {
					r.xOffset = rx.x - r.rec.x + r.rec.width;
					return r;
				}
			}

		}

		area = new Rectangle(x1, y1, x2 - x1, y2 - y1);

		ImageRegionDetector matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
				settings.getDelayMedium(), settings.getDelayLong());

		try {

			boolean fl = matcher.start();
			Rectangle rec = matcher.getRegion();

			// A small text-like region (area under a fifth of the timeout) found with checkArea is
			// widened through findRegion; other regions are returned as found. Both tests are
			// evaluated, since the operator is the non-short-circuit &.
			if (fl && rec.width * rec.height > 10) {
				Rectangle r2 = new Rectangle(rec.x, rec.y, rec.width, rec.height);

				if (!checkArea || !(rec.getWidth() * rec.getHeight() < settings.getTimeout() / 5
						& ImageUtils.isTextRegion(image.getImage(), rec))) {
					return new RecordedRegion(rec, true);
				}

				RecordedRegion found = findRegion(r2, image.getImage(), settings, progressListener);
				if (found != null) {
					return found;
				}
			} else {

				// The retry multiplies the three delays by 1.5, truncated to int.
				matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(),
						(int) (settings.getDelayShort() * 1.5), (int) (settings.getDelayMedium() * 1.5),
						(int) (settings.getDelayLong() * 1.5));

				fl = matcher.start();
				rec = matcher.getRegion();

				if (fl && rec.width * rec.height > 10) {
					Rectangle r2 = matcher.getRegion();
					Rectangle r3 = new Rectangle(r2.x, r2.y, r2.width, r2.height);

					if (!checkArea || !(r2.getWidth() * r2.getHeight() < settings.getTimeout() / 5
							& ImageUtils.isTextRegion(image.getImage(), r2))) {
						return new RecordedRegion(r2, true);
					}

					RecordedRegion found = findRegion(r3, image.getImage(), settings, progressListener);
					if (found != null) {
						return found;
					}
				}
			}

		} catch (Exception e) {
			// Detection errors are logged and the shifted retries still run.
			ErrorReporter.getInstance().logException(e);
		}

		// retry with the area shifted around the click point
		try {
			// Eight more probes follow, each moving the area cumulatively by the tolerance t;
			// offsets from the start are (-t, 0), (-t, -t), (-t, +t), (+t, +t), (+t, -t), (+t,
			// -3t), (0, -3t) and (0, -t). The first probe with a region over 10 pixels wins.
			area.x = area.x - settings.getTolerance();
			matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			boolean fl = matcher.start();

			Rectangle rec = matcher.getRegion();
			if (fl && rec.width * rec.height > 10) {
				return new RecordedRegion(matcher.getRegion(), true);
			}

			area.y = area.y - settings.getTolerance();
			matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			fl = matcher.start();

			rec = matcher.getRegion();
			if (fl && rec.width * rec.height > 10) {
				return new RecordedRegion(matcher.getRegion(), true);
			}

			area.y = area.y + settings.getTolerance() * 2;
			matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			fl = matcher.start();

			rec = matcher.getRegion();
			if (fl && rec.width * rec.height > 10) {
				return new RecordedRegion(matcher.getRegion(), true);
			}

			area.x = area.x + settings.getTolerance() * 2;
			matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			fl = matcher.start();

			rec = matcher.getRegion();
			if (fl && rec.width * rec.height > 10) {
				return new RecordedRegion(matcher.getRegion(), true);
			}

			area.y = area.y - settings.getTolerance() * 2;
			matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			fl = matcher.start();

			rec = matcher.getRegion();
			if (fl && rec.width * rec.height > 10) {
				return new RecordedRegion(matcher.getRegion(), true);
			}

			area.y = area.y - settings.getTolerance() * 2;
			matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			fl = matcher.start();

			rec = matcher.getRegion();
			if (fl && rec.width * rec.height > 10) {
				return new RecordedRegion(matcher.getRegion(), true);
			}

			area.x = area.x - settings.getTolerance();
			matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			fl = matcher.start();

			rec = matcher.getRegion();
			if (fl && rec.width * rec.height > 10) {
				return new RecordedRegion(matcher.getRegion(), true);
			}

			area.y = area.y + settings.getTolerance() * 2;
			matcher = new ImageRegionDetector(image.getImage(), area, settings.getTimeout(), settings.getDelayShort(),
					settings.getDelayMedium(), settings.getDelayLong());

			fl = matcher.start();

			rec = matcher.getRegion();
			if (fl && rec.width * rec.height > 10) {
				return new RecordedRegion(matcher.getRegion(), true);
			}

		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
		}

		// Fallback: the original area grown by 3 pixels on each side that stays inside the image.
		// An area at x1 0 keeps its left edge and grows 3 pixels only on the right.
		area = new Rectangle(x1, y1, x2 - x1, y2 - y1);

		if (x1 - 3 >= 0) {
			area.x = x1 - 3;
			area.width += 3;
		}
		if (y1 - 3 >= 0) {
			area.y = y1 - 3;
			area.height += 3;
		}

		if (x2 + 3 < image.getWidth()) {
			area.width += 3;
		}
		if (y2 + 3 < image.getHeight()) {
			area.height += 3;
		}

		return new RecordedRegion(area, false);

	}

	/**
	 * Returns the nearest screenshot at or before index i, or null when no earlier event carries
	 * one.
	 */
	private BufferedImage getPic(int i) {
		for (int k = i; k >= 0; k--) {
			if (recorded[k].image != null) {
				return recorded[k].image.getImage();
			}
		}
		return null;
	}

	/**
	 * True when an object enabled for that device already uses the same native method and value;
	 * applyElementAttributes then disables iOS lookup on the new element.
	 */
	private boolean isNativeIdentifierTaken(ArrayList<TemplateImageApi> list, String property, String value, DeviceType type) {
		for (TemplateImageApi obj : list) {

			ImageElement imageObj = obj.getElement();
			if (imageObj != null) {
				if (imageObj.isEnabledFor(type)) {
					if (property.equals(imageObj.getNativeMethodFor(type))) {
						if (value.equals(imageObj.getNativeValueFor(type))) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Builds a template image for an analyzed click from the event's own screenshot. A Scene of
	 * that screenshot is queued for saving and the template keeps its file name; the template's
	 * position comes from the crop, it matches with AdvanceSimilarityMatcher at 99, and image
	 * matching is turned off on its element. Null when the event has no image.
	 */
	public TemplateImage createImageObject(RecordedEvent recordedEvent, RecordedAction event, BufferedImage image,
			ArrayList<TemplateImageApi> list) {

		BufferedImage img = null;

		img = recordedEvent.image.getImage();

		if (img == null) {
			return null;
		}

		Scene zoneImage = new Scene(recordedEvent.image, SceneManager.getInstance().createSceneFile(), originator, img.getWidth(),
				img.getHeight());

		zoneImage.setScreenView(recordedEvent.screenView);
		zoneImages.add(zoneImage);

		TemplateImage imageObject = new TemplateImage();
		new ImageObject(imageObject);

		int startX = recordedEvent.area.x;
		int startY = recordedEvent.area.y;
		int width = recordedEvent.area.width;
		int height = recordedEvent.area.height;

		Rectangle cropArea = new Rectangle(startX, startY, width, height);

		// create template image object

		ScreenMetrics sm = ScreenMetrics.forDevice(originator, -1, -1);

		ImageRegionDetector matcher = new ImageRegionDetector(recordedEvent.image.getImage(),
				new Rectangle(startX, startY, width, height), sm.getTimeout(), sm.getDelayShort(), sm.getDelayMedium(),
				sm.getDelayLong());

		// When the detector finds a region smaller than the event area but larger than 25 pixels,
		// the crop shrinks to it; otherwise the event area is cropped, and if detection fails the
		// image passed in by the caller is kept.
		if (matcher.findRegion(true)) {
			Rectangle region = matcher.getRegion();

			if (region.width * region.height < cropArea.width * cropArea.height && (region.width * region.height) > 25) {
				cropArea = region;
			}

			image = ImageUtils.crop(recordedEvent.image.getImage(), cropArea);

		}

		imageObject.setImage(image);
		imageObject.setFilterType(AdvanceSimilarityMatcher.getInstance());
		imageObject.setMinSimilarity(99);

		imageObject.setX(cropArea.x);
		imageObject.setY(cropArea.y);

		imageObject.setOriginatorFilePath(zoneImage.getFile().getName());

		imageObject.getElement().setImagesEnabled(false);

		// Web events fill web identifiers from the dump tag; native events fill native attributes,
		// join objects for later matching and get inverted false so buildCommands registers the
		// object at the end.
		if (event.shiftDown) {
			applyWebDumpAttributes(WebDumpElement.deserialize(recordedEvent.tag), imageObject.getElement());
		} else {

			ImageElement element = imageObject.getElement();
			if (element == null) {
				element = new ImageObject();
			}

			applyElementAttributes(recordedEvent, element, list);

			this.objects.add(imageObject);

			event.inverted = false;
		}

		return imageObject;
	}

	/**
	 * Analyzed events (enabled) always yield an action; other events go through image-based
	 * detection, which may reject them. Returns whether an action was added.
	 */
	public boolean addClick() {
		RecordedEvent event = recorded[currentIndex];

		RecordedAction e = new RecordedAction();

		if (event.enabled) {
			addAnalyzedClick(event, e);
		} else if (!detectClick(event, e)) {
			return false;
		}

		actions.add(e);
		return true;

	}

	private boolean detectClick(RecordedEvent event, RecordedAction e) {
		if (!event.type.equals(EventType.MouseDown)) {
			return false;
		}

		// A click is the sequence MouseDown, MouseClicked, MouseUp, MouseClicked, each looked up
		// forward from the one before, stepping over Scene and MouseMoved events; any other event
		// in between rejects the click.
		int firstMouseUp = findIndex(true, -1, currentIndex + 1, EventType.MouseClicked, 1000, event.time, EventType.Scene,
				EventType.MouseMoved);
		if (firstMouseUp == -1) {
			System.err.println("ID: " + currentIndex + " Mouse Click wasn't found");
			return false;
		}

		int mouseUp = findIndex(true, -1, firstMouseUp + 1, EventType.MouseUp, 1000, event.time, EventType.Scene,
				EventType.MouseMoved);
		if (mouseUp == -1) {
			System.err.println("ID: " + currentIndex + " Mouse Up wasn't found");
			return false;
		}

		int secondMouseUp = findIndex(true, -1, mouseUp + 1, EventType.MouseClicked, 1000, event.time,
				EventType.Scene, EventType.MouseMoved);
		if (secondMouseUp == -1) {
			System.err.println("ID: " + currentIndex + " 2'nd Mouse Click wasn't found");
			return false;
		}

		// Clicks that land in the product's own window are ignored.
		if (recorded[secondMouseUp].label.startsWith(ProductConfig.pname)) {
			System.err.println("ID: " + currentIndex + " Application is " + ProductConfig.pname + " ignore");
			return false;
		}

		boolean drag = false;
		int x2 = recorded[secondMouseUp].x - event.x;
		int y2 = recorded[secondMouseUp].y - event.y;

		// Movement beyond the tolerance between MouseDown and the last click event makes it a
		// drag; a move of 3 by 4 pixels measures 5, a drag when the tolerance is below 5.
		if (Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2)) > settings.getTolerance()) {
			drag = true;
		}

		// A MouseDoubleClick within the next five events, stepping over other mouse and scene
		// events, makes it a double click and moves currentIndex onto it so the scan resumes after
		// it.
		int doubleclick = findIndex(true, 5, secondMouseUp + 1, EventType.MouseDoubleClick, -1, 0,
				EventType.MouseDown, EventType.MouseUp, EventType.MouseClicked, EventType.MouseMoved, EventType.Scene);

		int count = 1;

		if (doubleclick != -1) {
			count = 2;
			currentIndex = doubleclick;
		}

		String button = recorded[secondMouseUp].button;

		int clickIndex = secondMouseUp;

		ImageCrop sceneImage1 = new ImageCrop();

		BufferedImage image = getPic(clickIndex);

		if (image == null) {
			System.out.println("recording image found null unexpected");
			return false;
		}

		sceneImage1.setImage(image);
		sceneImage1.setRegion(getArea(clickIndex, image));

		// Click point relative to the click event's area, taken from the stored MouseDown
		// position.
		int x1 = x - recorded[clickIndex].area.x;
		int y1 = y - recorded[clickIndex].area.y;

		int targetIndex = -1;

		boolean isWeb = false;

		// Events that name a device kind use their own scene; for the others a rough region around
		// the point, grown by 15 pixels on every side, guides findTargetIndex to an earlier scene.
		if (recorded[clickIndex].originator != null && recorded[clickIndex].originator != DeviceKind.UNKNOWN) {
			targetIndex = clickIndex;
			isWeb = true;
		}

		if (isWeb == false) {
			RecordedRegion region = createRegion(x1, y1, sceneImage1, settings.getDragDistance() * 2,
					false);
			region.rec.x -= 15;
			if (region.rec.x < 0)
				region.rec.x = 0;
			region.rec.y -= 15;
			if (region.rec.y < 0)
				region.rec.y = 0;
			region.rec.width += (2 * 15);
			region.rec.height += (2 * 15);
			targetIndex = findTargetIndex(clickIndex, secondMouseUp, recorded[secondMouseUp].x, recorded[secondMouseUp].y, region.rec,
					15, region.flagged);

		}

		if (targetIndex == -1) {
			System.err.println("ID: " + currentIndex + " Image is missing in scene");
			return false;
		}

		ImageCrop sceneImage2 = new ImageCrop();

		BufferedImage targetImage = getPic(targetIndex);

		if (targetImage == null) {
			System.out.println("recording image found null unexpected");
			return false;
		}

		sceneImage2.setImage(targetImage);

		// The area still comes from the click event, applied to the target scene's image.
		Rectangle currentRegion = getArea(clickIndex, targetImage);

		sceneImage2.setRegion(currentRegion);

		// This second search enables the uniform-spot text lookup that can set xOffset.
		RecordedRegion region = createRegion(x1, y1, sceneImage2, settings.getDragDistance() * 2, true);

		Zone zone = ProjectModel.getInstance().getCurrentZone();
		// Candidate objects for reuse: the zone's images followed by those created during this
		// run.
		ArrayList<TemplateImageApi> zoneObjects = zone.getImages();
		zoneObjects.addAll(objects);

		updateTitle(recorded[secondMouseUp]);

		if (drag) {
			e.target = ActionTarget.DRAG;
			e.delay = x2;
			e.repeatCount = y2;
		} else {
			e.target = ActionTarget.CLICK;
			// A hold longer than longPressMs between MouseDown and MouseUp marks a long press.
			if (recorded[mouseUp].time - event.time > longPressMs) {
				e.dragging = true;
			}
		}

		e.deadline = event.time;
		e.index = 0;
		e.clickCount = count;
		e.xOffset = region.xOffset;
		e.yOffset = 0;
		e.x = x1;
		e.y = y1;

		// Right-button clicks clear showCursor, which later makes them ANALYZE actions on Android
		// and iPhone.
		if ("Right".equals(button)) {
			e.showCursor = false;
		}

		boolean usedClickPatch = false;

		// no region found: use a small area around the click if it is unique enough on the screen
		if (!region.flagged) {
			// The patch spans 10 pixels on each side of the point, at most 20 by 20 after
			// clipping. It is used when it is not uniform and occurs fewer than 10 times on the
			// whole screen at 99 similarity.
			int tolerance = 10;
			BufferedImage targetSceneImage = sceneImage2.getImage();
			int fromX = x1 - tolerance;
			int fromY = y1 - tolerance;
			int toX = x1 + tolerance;
			int toY = y1 + tolerance;

			if (fromX < 0) {
				fromX = 0;
			}

			if (fromY < 0) {
				fromY = 0;
			}

			if (toX >= targetSceneImage.getWidth()) {
				toX = targetSceneImage.getWidth() - 1;
			}

			if (toY >= targetSceneImage.getHeight()) {
				toY = targetSceneImage.getHeight() - 1;
			}

			Rectangle candidateArea = new Rectangle(fromX, fromY, toX - fromX, toY - fromY);

			if (!ImageUtils.isUniform(targetSceneImage, candidateArea)) {

				TemplateImage template = new TemplateImage();
				template.setImage(ImageUtils.crop(targetSceneImage, candidateArea));
				template.setFilterType(AdvanceSimilarityMatcher.getInstance());
				template.setName("tmp");
				template.setMinSimilarity(99);

				if (ImageZone.findAll(targetSceneImage, new Rectangle(targetSceneImage.getWidth(), targetSceneImage.getHeight()), new Point(0, 0), null, template)
						.size() < 10) {
					region.flagged = true;
					region.rec = candidateArea;
					region.marked = false;
					usedClickPatch = true;
				}

			}
		}

		// A region first tries to reuse a known object whose match covers its top-left corner; a
		// hit marks the action inverted so buildCommands does not register it again.
		if (region.flagged) {

			TemplateImageApi obj = matchImage(zoneObjects, zone, sceneImage2.getImage(), region.rec.x, region.rec.y);

			if (obj != null) {
				e.inverted = true;

				newObjects.add(obj);

			} else {

				if (region.rec.x + region.rec.width >= sceneImage2.getWidth()) {
					region.rec.width = sceneImage2.getWidth() - region.rec.x;
				}
				if (region.rec.y + region.rec.height >= sceneImage2.getHeight()) {
					region.rec.height = sceneImage2.getHeight() - region.rec.y;
				}

				BufferedImage regionImage = null;

				try {
					regionImage = ImageUtils.crop(sceneImage2.getImage(), region.rec);
				} catch (Exception e1) {
					ErrorReporter.getInstance().logException(e1);
				}

				// New templates: text-widened regions match at 99, the click patch strictly at
				// 100, and other regions at the default similarity, raised to 99 when smaller than
				// 100 pixels.
				if (region.marked) {
					obj = new TemplateImage();
					obj.setImage(regionImage);
					obj.setFilterType(AdvanceSimilarityMatcher.getInstance());
					obj.setMinSimilarity(99);
				} else if (usedClickPatch) {
					obj = new TemplateImage();
					obj.setImage(regionImage);
					obj.setFilterType(StrictMatcher.getInstance());
					obj.setMinSimilarity(100);
				} else {
					obj = new TemplateImage();
					obj.setImage(regionImage);
					obj.setFilterType(AdvanceSimilarityMatcher.getInstance());

					if (obj.getWidth() * obj.getHeight() < 100) {
						obj.setMinSimilarity(99);
					}
				}

				// Titles starting with adb: or with four digits and a colon, such as
				// "1234:device", lower the similarity to 95 except for the click patch.
				if (currentTitle != null && (currentTitle.startsWith("adb:") || currentTitle.matches("\\d\\d\\d\\d\\:.*")) && !usedClickPatch) {
					obj.setMinSimilarity(95);
				}

				obj.setX(region.rec.x);
				obj.setY(region.rec.y);

				if (region.label != null) {
					obj.setName(region.label);
				}

				// create file for image
				Scene scene = new Scene(sceneImage2.getImage(), SceneManager.getInstance().createSceneFile(), originator,
						sceneImage2.getImage().getWidth(), sceneImage2.getImage().getHeight());
				zoneImages.add(scene);

				obj.setOriginatorFilePath(scene.getFile().getName());

				// The wrapper names the element tmp, which makes buildCommands wrap the screenshot
				// in a fresh ImageObject when registering it.
				ImageObject zoneObject = new ImageObject(obj);

				zoneObject.rename("tmp", false, true);

				objects.add(obj);

				e.inverted = false;

			}
			e.screenshot = obj;

			System.gc();
		} else {

			Scene scene = new Scene(sceneImage2.getImage(), SceneManager.getInstance().createSceneFile(), originator,
					sceneImage2.getImage().getWidth(), sceneImage2.getImage().getHeight());
			zoneImages.add(scene);

			// Without any region the click falls back to coordinates, annotated with the saved
			// scene's file name.
			e.target = ActionTarget.CLICK_COOR;
			e.clickCount = count;
			e.x = x1;
			e.y = y1;
			e.annotation = scene.getFile().getName();

		}

		// On Android and iPhone a click without cursor becomes an ANALYZE action.
		if ((e.target == ActionTarget.CLICK && e.showCursor == false)
				&& (originator == DeviceKind.ANDROID || originator == DeviceKind.IPHONE)) {
			e.target = ActionTarget.ANALYZE;
		}

		return true;
	}

	private void addAnalyzedClick(RecordedEvent event, RecordedAction e) {

		// fill does not touch elementId, so on a fresh action the choice rests on event.selected:
		// selected events get a native locator, the others an image object. Any action left
		// without showCursor becomes ANALYZE.
		fill(event, e);

		if (event.selected && !(e.elementId != null && e.elementId.startsWith("xpath="))) {
			addNativeClick(event, e);
		} else {
			addObjectClick(event, e);
		}

		if (e.showCursor != true) {
			e.target = ActionTarget.ANALYZE;
		}

	}

	private void addObjectClick(RecordedEvent event, RecordedAction e) {

		BufferedImage image = event.image.getImage();

		// Web actions skip the UI dump; native ones first get their attributes from it, which
		// isAttributesEqaul then compares.
		if (!e.shiftDown) {
			collectNodeProperties(event, e);
		}

		Zone zone = ProjectModel.getInstance().getCurrentZone();
		ArrayList<TemplateImageApi> zoneObjects = zone.getImages();
		zoneObjects.addAll(objects);

		int startX = 0;
		int endX = 1;

		int startY = 0;
		int endY = 1;

		// A missing area is replaced on the event itself by a 1 by 1 rectangle at the origin;
		// otherwise the crop is clipped to the image.
		if (event.area == null) {
			event.area = new Rectangle(0, 0, 1, 1);

		} else {

			startX = event.area.x;
			if (startX < 0) {
				startX = 0;
			}
			startY = event.area.y;
			if (startY < 0) {
				startY = 0;
			}

			endX = event.area.x + event.area.width;
			if (endX > image.getWidth()) {
				endX = image.getWidth() - 1;
			}
			endY = event.area.y + event.area.height;
			if (endY > image.getHeight()) {
				endY = image.getHeight() - 1;
			}
		}

		BufferedImage image2 = ImageUtils.crop(image,
				new java.awt.Rectangle(startX, startY, endX - startX, endY - startY));

		TemplateImageApi obj = null;

		DeviceType deviceType = getDeviceType(event);

		boolean found = false;

		// The first zone object whose attributes match this event for its device is reused,
		// gaining this device's native attributes if it was not enabled for it; otherwise a new
		// template is created.
		for (TemplateImageApi obj2 : zoneObjects) {

			if (obj2.getElement() == null) {
				continue;
			}
			found = isAttributesEqaul(obj2.getElement(), event);
			if (found) {
				obj = obj2;
				break;
			}
		}

		if (!found) {

			obj = createImageObject(event, e, image2, zoneObjects);

		} else if (obj != null) {

			if (!obj.getElement().isEnabledFor(deviceType)) {
				applyElementAttributes(event, obj.getElement(), zoneObjects);
			}

			e.inverted = true;

			newObjects.add(obj);

		} else {
			obj = createImageObject(event, e, image2, zoneObjects);
		}

		e.screenshot = obj;

	}

	private void addNativeClick(RecordedEvent event, RecordedAction e) {

		// multiTouch makes buildCommands use elementId as the locator; inverted keeps the action
		// out of the final object registration.
		e.multiTouch = true;
		e.inverted = true;

		if (!e.shiftDown) {
			collectNodeProperties(event, e);
		}

		// Web actions take their locator from the dump tag through addWeb.
		if (e.shiftDown) {
			e.elementId = addWeb(WebDumpElement.deserialize(event.tag));
		}

		e.properties = event.attributes;
		if (e.elementId == null) {
			if (event.attributes.size() > 0) {

				String p = event.attributes.keySet().iterator().next();

				if (ProductConfig.onlyMode && !"xpath".equals(p)) {
					e.elementId = "xpath=//*[@" + p + "='" + event.attributes.get(p) + "']";
				} else {
					e.elementId = p + "=" + event.attributes.get(p);
				}

				String index = event.attributes.get("indexBy" + Character.toUpperCase(p.charAt(0)) + p.substring(1));
				if (null != index && !index.isEmpty()) {
					e.index = Integer.parseInt(index);
				}

				// fromX, fromY, toX and toY are reused to hold the text, content, name and class
				// indexes.
				String tile = event.attributes.get("indexByText");
				if (null != tile && !tile.isEmpty()) {
					e.fromX = Integer.parseInt(tile);
				}

				String xx = event.attributes.get("indexByContent");
				if (null != xx && !xx.isEmpty()) {
					e.fromY = Integer.parseInt(xx);
				}

				String yy = event.attributes.get("indexByName");
				if (null != yy && !yy.isEmpty()) {
					e.toX = Integer.parseInt(yy);
				}

				String cc = event.attributes.get("indexByClass");
				if (null != cc && !cc.isEmpty()) {
					e.toY = Integer.parseInt(cc);
				}

				// List keys become "name=" or "class=" locators, or an empty string, and serve as
				// the list locator in elementListSelect.
				e.keys = event.attributes.get("listName");
				if (null != e.keys && !e.keys.isEmpty()) {
					e.keys = "name=" + e.keys;
				} else {

					e.keys = event.attributes.get("listClass");

					if (null != e.keys && !e.keys.isEmpty()) {
						e.keys = "class=" + e.keys;
					} else {
						e.keys = "";
					}
				}
			}
		}

		// The tag is parsed as JSON; Gson reads numbers into a plain Map as doubles, hence
		// parseDouble. Any failure sets both indexes to 0.
		if (e.elementId != null) {
			Gson gson = new Gson();
			Map<String, Object> tagMap = new HashMap<>();
			tagMap = gson.fromJson(event.tag, tagMap.getClass());

			try {
				e.fromX = (int) Double.parseDouble(tagMap.get("indexByText").toString());
				e.toY = (int) Double.parseDouble(tagMap.get("indexByClass").toString());
			} catch (Exception exception) {
				e.fromX = 0;
				e.toY = 0;
			}

		}

		genIndex(e);

	}

	/**
	 * Analyzer command classes per action type, keyed by element class name; findAnalyzedObject
	 * uses them to find the nearest handled ancestor.
	 */
	private static Map<ActionType, Map<String, Class<? extends AnalyzerCommand>>> commandTypesByOrigin = new AnalyzerMaps();

	private void fill(RecordedEvent event, RecordedAction e) {
		updateTitle(event);

		// ctrlDown marks an analyzed click, which buildCommands requires before combining a click
		// with typed text.
		e.ctrlDown = true;
		e.deadline = event.time;
		e.shiftDown = false;

		// A dump tag marks a web element.
		if (event.tag != null) {
			e.shiftDown = true;
		}

		e.index = 0;
		e.clickCount = 1;
		e.xOffset = 0;
		e.yOffset = 0;
		// Without an area, x and y keep their defaults.
		if (event.area != null) {
			e.x = event.area.x;
			e.y = event.area.y;
		}

		e.target = ActionTarget.CLICK;

		e.dragging = event.duration > longPressMs;

		// The event's ignored flag becomes scrolling, which buildCommands uses to loosen Android
		// text locators.
		e.scrolling = event.ignored;

		if ("Right".equals(event.button)) {
			e.showCursor = false;
		}

	}

	/**
	 * Two nulls are equal; a null first argument never equals a non-null second one, and a null
	 * second one makes String.equals false.
	 */
	public static boolean equalsNullSafe(String str1, String str2) {
		if ((str1 == null) && (str2 == null)) {
			return true;
		} else if (str1 == null) {
			return false;
		}
		return str1.equals(str2);
	}

	/**
	 * For web actions the index is picked by locator kind: text locators take the text index in
	 * fromX, class locators the class index in toY; other actions keep their index. The return
	 * value equals e.index.
	 */
	private int genIndex(RecordedAction e) {
		if (e.shiftDown) {

			String p = e.elementId.split("\\=", 2)[0];
			if ("text".equalsIgnoreCase(p)) {
				e.index = e.fromX;
			}

			if ("class".equalsIgnoreCase(p)) {
				e.index = e.toY;
			}

		}

		return e.index;
	}

	// reads the locator properties of the element under the click point from the recorded UI dump
	private void collectNodeProperties(RecordedEvent event, RecordedAction e) {
		// Actions that already hold an xpath locator and events without a dump are left alone, as
		// is the action when the point lookup throws.
		if (e.multiTouch && e.elementId != null && e.elementId.startsWith("xpath=")) {
			return;
		}

		if (event.node == null) {
			return;
		}

		Point point = new Point(event.x, event.y);
		UiNode[] nodes;
		try {
			nodes = ElementFinder.getInstance().findAtPoint(point, event.node, true, true);
		} catch (Exception exception) {
			return;
		}

		if (nodes.length < 1) {
			return;
		}

		// The view at the point is replaced by its nearest ancestor that has an analyzer command
		// for a mouse click.
		UiNode node = findAnalyzedObject(ViewSelector.findViewAt(nodes, point, null), ActionType.MouseClick,
				new HashMap<ActionParameter, Object>());

		if (node != null) {
			List<AttributeSpec> properties = ElementClassifier.DEFAULT.getAttributes(node);
			// For native locators, unless the dump prefers xpath, the first listed property other
			// than class with a value becomes the locator and the method returns; if none
			// qualifies, or the dump prefers xpath (which also sets hovering), a generated xpath
			// is used.
			if (e.multiTouch) {
				if (!event.node.prefersXpath()) {
					if (properties != null) {
						for (AttributeSpec property : properties) {
							if ("class".equals(property._name) || (node.getPropertyValue(property._name) == null
									|| node.getPropertyValue(property._name).isEmpty())) {
								continue;
							}

							if (ProductConfig.onlyMode && !"xpath".equals(property._name)) {
								e.elementId = "xpath=//*[@" + property._name + "='" + node.getPropertyValue(property._name) + "']";
							} else {
								e.elementId = property._name + "=" + node.getPropertyValue(property._name);
							}
							return;
						}
					}
				} else {
					e.hovering = true;
				}

				e.elementId = "xpath=" + XPathService.getInstance().newGenerator(node, 1000).getXPath();
			} else {
				// Otherwise the non-empty properties are copied in listed order into
				// event.attributes. If class is the only one, or the dump prefers xpath and class
				// is present, they are replaced by the node text from XPathService under xpath,
				// plus the class.
				LinkedHashMap<String, String> map = new LinkedHashMap<>();
				if (properties != null) {
					for (AttributeSpec property : properties) {
						if (node.getPropertyValue(property._name) != null && !node.getPropertyValue(property._name).isEmpty()) {
							map.put(property._name, node.getPropertyValue(property._name));
						}
					}
				}

				if (!map.isEmpty()) {
					event.attributes = map;
				}

				if (map.size() == 1 && map.containsKey("class")
						|| event.node != null && event.node.prefersXpath() && map.containsKey("class")) {
					String cls = map.get("class");
					String xpath = XPathService.getInstance().getNodeText(node, false, false);
					event.attributes.clear();
					event.attributes.put("xpath", xpath);
					event.attributes.put("class", cls);
				}
			}
		}
	}

	/**
	 * Web nodes are returned as they are. Otherwise the walk climbs the parent chain and returns
	 * the first node whose class, or failing that its known super class, has a command class for
	 * this action, storing that class under COMMAND_TYPE; null when no node qualifies or the
	 * action has no map.
	 */
	public static UiNode findAnalyzedObject(UiNode node, ActionType command, Map<ActionParameter, Object> parameters) {
		if (node instanceof WebElementNode) {
			return node;
		}

		UiNode current = node;

		while (current != null) {
			if (commandTypesByOrigin.get(command) != null) {
				if (commandTypesByOrigin.get(command).containsKey(current.getPropertyValue("class"))) {
					Class<? extends AnalyzerCommand> commandClass = commandTypesByOrigin.get(command)
							.get(current.getPropertyValue("class"));

					parameters.put(ActionParameter.COMMAND_TYPE, commandClass);
					return current;
				} else if (current.getKnownSuperClass() != null) {
					if (commandTypesByOrigin.get(command).containsKey(current.getKnownSuperClass())) {
						Class<? extends AnalyzerCommand> commandClass = commandTypesByOrigin.get(command)
								.get(current.getKnownSuperClass());
						parameters.put(ActionParameter.COMMAND_TYPE, commandClass);
						return current;
					}

				}
			}
			current = current.getParent();

		}
		return current;
	}

	/**
	 * Later assignments override earlier ones, so the locator prefers id, then name, then text,
	 * then css, then xpath. The css form is the tag name followed by the class names joined with
	 * dots: tag "button" with classes "btn  primary" gives "button.btn.primary". An iframe suffix,
	 * id winning over name, is appended; null when no locator field is filled.
	 */
	private String addWeb(WebDumpElement element) {

		String modifier = null;

		if (element == null) {
			return modifier;
		}

		String iframe = "";

		if (element.xpath != null && !element.xpath.isEmpty()) {
			modifier = "xpath=" + element.xpath;
		}

		if (element.parentIframeName != null && !element.parentIframeName.trim().isEmpty()) {
			iframe = ";__iframe_name=" + element.parentIframeName;
		}

		if (element.parentIframeId != null && !element.parentIframeId.trim().isEmpty()) {
			iframe = ";__iframe_id=" + element.parentIframeId;
		}

		if (element.cN != null && !element.cN.trim().isEmpty()) {
			if (element.tagName != null && !element.tagName.trim().isEmpty()) {
				modifier = "css=" + element.tagName + element.cN.replaceAll("^ *| +(?= *\\S)", ".");
			}
		}

		if (element.text != null && !element.text.trim().isEmpty()) {
			modifier = "text=" + element.text;

		}

		if (element.name != null && !element.name.trim().isEmpty()) {
			modifier = "name=" + element.name;

		}

		if (element.id != null && !element.id.trim().isEmpty()) {
			modifier = "id=" + element.id;

		}

		if (modifier == null) {
			return modifier;
		}

		modifier += (iframe);

		return modifier;

	}

	private boolean hasEvent(int i) {
		return recorded.length > i;
	}

	/**
	 * Searches from i, forward or backward, for the first event of the given type. Types in ignore
	 * are stepped over; any other type ends the search with -1, as do the array ends, a positive
	 * range once that many events were passed, and, for a positive delay, an event more than delay
	 * older than startTime. Passing every EventType as ignore finds the nearest event of that
	 * type.
	 */
	private int findIndex(boolean forward, int range, int i, EventType event, long delay, long startTime,
			EventType... ignore) {
		if (!hasEvent(i)) {
			return -1;
		}

		int movement = 1;

		if (!forward) {
			movement = -1;
		}

		boolean check = false;
		int rangeCount = 0;

		for (int z1 = i; z1 < recorded.length; z1 += movement) {
			if (z1 < 0) {
				return -1;
			}

			if (progressListener != null && progressListener.isCancled()) {
				throw new CommandCancelException();
			}

			if (delay > 0) {
				if (startTime - recorded[z1].time > delay) {
					return -1;
				}
			}

			if (range > 0 && rangeCount >= range) {
				return -1;
			}

			if (event.equals(recorded[z1].type)) {
				return z1;
			} else {

				check = false;
				if (ignore != null) {
					for (EventType e : ignore) {
						if (e.equals(recorded[z1].type)) {
							check = true;
							break;
						}
					}

				}

				if (check) {
				} else {
					return -1;
				}
			}
			rangeCount++;
		}

		return -1;
	}

	/**
	 * Collects the keys typed from currentIndex into one text action, moving currentIndex past the
	 * consumed events; returns false when nothing was typed.
	 */
	public boolean addTypedText() {
		typing = false;
		int i = currentIndex;
		String p2 = null;

		StringBuffer b = new StringBuffer();

		String token = null;

		while ((token = nextKey(token)) != null) {
			if (progressListener != null && progressListener.isCancled()) {
				throw new CommandCancelException();
			}

			// A backspace removes the last typed character unless that closes a braced token;
			// currentIndex then skips three events, one more token is read, and the index moves
			// one further unless that token is another backspace. The token read there serves only
			// that test.
			if (b.length() > 0 && "{BKSP}".equalsIgnoreCase(token) && b.charAt(b.length() - 1) != '}') {
				b.deleteCharAt(b.length() - 1);
				typing = true;
				currentIndex++;
				currentIndex += 1;
				currentIndex += 1;
				token = nextKey(token);

				if (progressListener != null && progressListener.isCancled()) {
					throw new CommandCancelException();
				}

				if (!"{BKSP}".equalsIgnoreCase(token)) {
					currentIndex += 1;
				}
				continue;

			} else {

				// A special key after text, or text that is itself a special key, ends the action,
				// so "abc" and "{ENTER}" become separate actions; nextKey leaves currentIndex
				// before that key.
				if (isSpecialKey(token) && b.length() != 0 || isSpecialKey(b.toString())) {
					log.debug("break append " + token);
					break;
				}

				p2 = token;

				b.append(p2);

				typing = true;

				currentIndex++;
			}
		}

		if (b.toString().isEmpty()) {
			return false;
		}

		boolean add = false;
		// When no title was known before, a lone TAB or shift-TAB is dropped, though its key
		// events are still consumed.
		if (currentTitle == null) {
			add = true;
		}

		updateTitle(recorded[i]);

		// The action's time is that of the event where consumption stopped.
		RecordedEvent event = recorded[currentIndex];

		RecordedAction e = new RecordedAction();

		// Text naming a device action becomes DEVICE_ACTION; everything else is SEND_TEXT.
		String s = toAction(b.toString());
		if (s != null) {
			e.target = ActionTarget.DEVICE_ACTION;
			e.text = s;

		} else {
			e.target = ActionTarget.SEND_TEXT;
			e.text = b.toString();
		}

		e.deadline = event.time;

		if (add && ("{TAB}".equalsIgnoreCase(e.text) || "+{TAB}".equalsIgnoreCase(e.text))) {
			typing = false;
			return true;
		}

		actions.add(e);

		typing = false;
		return true;
	}

	/**
	 * Returns the next key as a token, "" when the current event is a modifier change (the flag is
	 * updated), and null at the end or at the first event that is not a key event. A KeyDown must
	 * be followed, after any Scene events, by KeyPress or KeyUp, whose key code or, when the code
	 * is -1, whose key names are mapped.
	 */
	private String nextKey(String prev) {

		if (updateModifyerKey()) {
			return "";
		}

		int current = currentIndex;
		if (current >= recorded.length) {
			return null;
		}

		do {
			if (!recorded[current].type.equals(EventType.KeyUp) && !recorded[current].type.equals(EventType.Scene)) {
				if (recorded[current].type.equals(EventType.KeyDown)) {
					int i = current + 1;
					if (i >= recorded.length) {
						return null;
					}

					while (recorded[i].type.equals(EventType.Scene)) {
						i++;
					}

					if (recorded[i].type.equals(EventType.KeyPress) || recorded[i].type.equals(EventType.KeyUp)) {

						StringBuffer b = new StringBuffer();

						KeyEntry p = null;

						if (recorded[i].index != -1) {
							p = (mapKeyCode(recorded[i].index, recorded[i].keyName));
						} else {
							p = (mapKeyName(recorded[i].keyName, recorded[current].keyName));
						}

						// Alt+Tab yields an empty token. At most one prefix is added: + for shift
						// unless the key is marked required, else ^ for control, else % for alt,
						// so control held with "a" gives "^a".
						if (!"{TAB}".equals(p.key) || !altDown) {

							if (shiftDown && !p.required) {
								b.append("+");
							} else if (ctrlDown) {
								b.append("^");
							} else if (altDown) {
								b.append("%");
							}

							b.append(p.key);

						}

						// At a boundary between text and a special key the token is returned
						// without moving currentIndex, so the caller stops before it.
						if (prev != null && !prev.isEmpty() && isSpecialKey(p.key) || isSpecialKey(prev)) {
							return b.toString();
						}

						// Otherwise the index moves onto the consumed key event.
						currentIndex = i;

						return b.toString();
					}
				}
				return null;
			}

			current++;
			if (current >= recorded.length) {
				return null;
			}

		} while (!updateModifyerKey());

		return "";
	}

	/**
	 * Normalizes old spellings with DeviceKey.parseOldAction and returns the name of the first
	 * DeviceKey that matches; null for empty text or no match.
	 */
	private String toAction(String i) {

		if (i == null || i.isEmpty()) {
			return null;
		}

		i = DeviceKey.parseOldAction(i);

		for (DeviceKey action : DeviceKey.values()) {
			if (action.matchString(i)) {
				return action.getName();
			}
		}
		return null;
	}

	/**
	 * Compares against each SpecialKey event name ignoring case, once with all braces removed and
	 * once as given, so "{X}" and "X" both match a key whose event name is X. Null and empty are
	 * not special.
	 */
	private boolean isSpecialKey(String key) {

		if (key == null || key.isEmpty()) {
			return false;
		}

		for (SpecialKey p : SpecialKey.values()) {
			if (p.getSpecialEvent().equalsIgnoreCase(key.replaceAll("\\{|\\}", "")) || key.equalsIgnoreCase(p.getSpecialEvent())) {
				return true;

			}
		}

		return false;
	}

	/**
	 * iPhone maps to IOS here, while buildCommands uses IOS_APP for list selects; anything but the
	 * three phone kinds is UNKNOWN, which the attribute comparison never accepts.
	 */
	private DeviceType getDeviceType(RecordedEvent event) {
		DeviceType type;
		if (event.originator == DeviceKind.ANDROID) {
			type = DeviceType.ANDROID;
		} else if (event.originator == DeviceKind.IPHONE) {
			type = DeviceType.IOS;
		} else if (event.originator == DeviceKind.WINDOWS_PHONE) {
			type = DeviceType.WP8;
		} else {
			type = DeviceType.UNKNOWN;
		}
		return type;
	}

	/**
	 * An element counts as equal only if it is enabled for the event's device type and the
	 * per-platform comparison agrees.
	 */
	private boolean isAttributesEqaul(ImageElement e, RecordedEvent event) {
		if (e == null) {
			return false;
		}

		DeviceType type = getDeviceType(event);

		if (e.isEnabledFor(type)) {
			return isAttributesEqaul(e, event, type);
		}

		return false;
	}

	private boolean isAttributesEqaul(ImageElement e, RecordedEvent event, DeviceType type) {
		if (type == DeviceType.IOS_APP || type == DeviceType.IOS) {
			return isIosAttributesEqual(e, event);
		}
		if (type == DeviceType.ANDROID) {
			return isAndroidAttributesEqual(e, event);
		}
		if (type == DeviceType.BB) {
			return isBbAttributesEqual(e, event);
		}
		if (type == DeviceType.WP8) {
			return isWpAttributesEqual(e, event);
		}
		return false;
	}

	/**
	 * The event must be identifiable: a class plus at least one of text, hint, id or xpath. Then
	 * all five values must be equal, null matching null, so an element with text OK matches only
	 * an event whose text is OK and whose other four agree too.
	 */
	private boolean isAndroidAttributesEqual(ImageElement e, RecordedEvent event) {
		String cls = event.attributes.get("class");
		String text = event.attributes.get("text");
		String hint = event.attributes.get("hint");
		String id = event.attributes.get("id");
		String xpath = event.attributes.get("xpath");

		boolean identifiable = true;
		if (cls == null || cls.isEmpty()) {
			identifiable = false;
		}
		if ((text == null || text.isEmpty()) && (hint == null || hint.isEmpty()) && (xpath == null || xpath.isEmpty())
				&& (id == null || id.isEmpty())) {
			identifiable = false;
		}

		return identifiable && equalsNullSafe(e.getNativeText(), event.attributes.get("text"))
				&& equalsNullSafe(e.getNativeId(), event.attributes.get("id"))
				&& equalsNullSafe(e.getHint(), event.attributes.get("hint"))
				&& equalsNullSafe(e.getNativeClass(), event.attributes.get("class"))
				&& equalsNullSafe(e.getXpath(), event.attributes.get("xpath"));
	}

	/**
	 * Same rule with six values; identifiable needs a class and one of text, placeholder, label,
	 * xpath or identifier.
	 */
	private boolean isIosAttributesEqual(ImageElement e, RecordedEvent event) {
		String cls = event.attributes.get("class");
		String text = event.attributes.get("text");
		String placeholder = event.attributes.get("placeholder");
		String identifier = event.attributes.get("accessibilityIdentifier");
		String label = event.attributes.get("accessibilityLabel");
		String xpath = event.attributes.get("xpath");

		boolean identifiable = true;
		if (cls == null || cls.isEmpty()) {
			identifiable = false;
		}
		if ((text == null || text.isEmpty()) && (placeholder == null || placeholder.isEmpty())
				&& (label == null || label.isEmpty()) && (xpath == null || xpath.isEmpty())
				&& (identifier == null || identifier.isEmpty())) {
			identifiable = false;
		}

		return identifiable && equalsNullSafe(e.getIosAccessibilityIdentifier(), event.attributes.get("accessibilityIdentifier"))
				&& equalsNullSafe(e.getIosAccessibilityLabel(), event.attributes.get("accessibilityLabel"))
				&& equalsNullSafe(e.getIosClass(), event.attributes.get("class"))
				&& equalsNullSafe(e.getIosPlaceholder(), event.attributes.get("placeholder"))
				&& equalsNullSafe(e.getIosText(), event.attributes.get("text"))
				&& equalsNullSafe(e.getIosXpath(), event.attributes.get("xpath"));
	}

	/**
	 * Same rule with class, name, content, text and xpath; identifiable needs a class and one of
	 * text, name, xpath or content.
	 */
	private boolean isWpAttributesEqual(ImageElement e, RecordedEvent event) {
		String cls = event.attributes.get("class");
		String text = event.attributes.get("text");
		String name = event.attributes.get("name");
		String content = event.attributes.get("content");
		String xpath = event.attributes.get("xpath");

		boolean identifiable = true;
		if (cls == null || cls.isEmpty()) {
			identifiable = false;
		}
		if ((text == null || text.isEmpty()) && (name == null || name.isEmpty()) && (xpath == null || xpath.isEmpty())
				&& (content == null || content.isEmpty())) {
			identifiable = false;
		}

		return identifiable && equalsNullSafe(e.getWpClass(), event.attributes.get("class"))
				&& equalsNullSafe(e.getWpName(), event.attributes.get("name"))
				&& equalsNullSafe(e.getWpContent(), event.attributes.get("content"))
				&& equalsNullSafe(e.getWpText(), event.attributes.get("text"))
				&& equalsNullSafe(e.getWpXpath(), event.attributes.get("xpath"));
	}

	/**
	 * One stored value is compared with both the class and the text, so both must equal it.
	 */
	private boolean isBbAttributesEqual(ImageElement e, RecordedEvent event) {
		return equalsNullSafe(e.getBbValue(), event.attributes.get("class"))
				&& equalsNullSafe(e.getBbValue(), event.attributes.get("text"));
	}

	/**
	 * The element is renamed from the text. Each present field sets the web method in turn, so id
	 * wins over name and name over text, while every present field is also recorded as a web
	 * identifier.
	 */
	private void applyWebDumpAttributes(WebDumpElement dump, ImageElement imageElement) {
		if (dump == null) {
			return;
		}

		if (dump.text != null && !dump.text.isEmpty()) {
			imageElement.rename(AbstractNode.sanitizeName(dump.text), true, true);
		}

		if (dump.text != null && !dump.text.isEmpty()) {
			imageElement.setWebEnabled(true);
			imageElement.setWebMethod("text");
			imageElement.setWebValue(dump.text);

			imageElement.putWebIdentifier("text", dump.text);
		}

		if (dump.name != null && !dump.name.isEmpty()) {
			imageElement.setWebEnabled(true);
			imageElement.setWebMethod("name");
			imageElement.setWebValue(dump.name);
			imageElement.putWebIdentifier("name", dump.name);
		}

		if (dump.id != null && !dump.id.isEmpty()) {
			imageElement.setWebEnabled(true);
			imageElement.setWebMethod("id");
			imageElement.setWebValue(dump.id);
			imageElement.putWebIdentifier("id", dump.id);
		}

	}

	/**
	 * Fills native locator data from the event attributes for the recording device. Keys are
	 * visited in map order, and the first key, recognised or not, uses up the first slot: only it
	 * renames the element and sets the primary method and value.
	 */
	private void applyElementAttributes(RecordedEvent event, ImageElement imageObject,
			ArrayList<TemplateImageApi> zoneObjects) {
		// Android keys are mirrored onto iOS: hint to placeholder, contentDescription to text and
		// id to accessibilityLabel, with text mirrored (only the part before "::", so "Save::1"
		// gives "Save") only when it is the first key. xpath and class set only Android data and
		// never rename.
		if (originator == DeviceKind.ANDROID) {
			boolean first = true;
			for (String p : event.attributes.keySet()) {
				if ("text".equalsIgnoreCase(p)) {

					imageObject.setNativeEnabled(true);

					String val = event.attributes.get(p);

					imageObject.setNativeText(val);
					String shortText = val.split("::")[0];

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, AbstractNode.sanitizeName(val)), true, true);
						imageObject.setNativeMethod("text");
						imageObject.setAndroidValue(val);

						imageObject.setIosEnabled(true);
						imageObject.setIosNativeMethod("text");
						imageObject.setValueFor(shortText, DeviceType.IOS_APP);
						imageObject.setIosText(shortText);
						imageObject.setIosPlaceholder(shortText);
					}

				} else if ("hint".equalsIgnoreCase(p)) {

					imageObject.setNativeEnabled(true);

					String val = event.attributes.get(p);

					imageObject.setHint(val);

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, AbstractNode.sanitizeName(val)), true, true);
						imageObject.setNativeMethod("hint");
						imageObject.setAndroidValue(val);

						imageObject.setIosEnabled(true);
						imageObject.setIosNativeMethod("placeholder");
						imageObject.setValueFor(val, DeviceType.IOS_APP);
					}

					imageObject.setIosPlaceholder(val);

				} else if ("contentDescription".equalsIgnoreCase(p)) {

					imageObject.setNativeEnabled(true);

					String val = event.attributes.get(p);

					imageObject.setContentDescription(val);

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, AbstractNode.sanitizeName(val)), true, true);
						imageObject.setNativeMethod("contentDescription");
						imageObject.setAndroidValue(val);

						imageObject.setIosEnabled(true);
						imageObject.setIosNativeMethod("text");
						imageObject.setValueFor(val, DeviceType.IOS_APP);
					}

					imageObject.setIosText(val);

				} else if ("id".equalsIgnoreCase(p)) {

					String val = event.attributes.get(p);
					imageObject.setNativeEnabled(true);

					imageObject.setNativeId(val);

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, val), true, true);
						imageObject.setNativeMethod("id");
						imageObject.setAndroidValue(val);

						imageObject.setIosEnabled(true);
						imageObject.setIosNativeMethod("accessibilityLabel");
						imageObject.setValueFor(val, DeviceType.IOS_APP);
					}

					imageObject.setIosAccessibilityLabel(val);

				} else if ("xpath".equalsIgnoreCase(p)) {

					String val = event.attributes.get(p);
					imageObject.setNativeEnabled(true);
					imageObject.setXpath(val);

					if (first) {
						imageObject.setNativeMethod("xpath");
						imageObject.setAndroidValue(val);
					}

				} else if ("class".equalsIgnoreCase(p)) {
					String val = event.attributes.get(p);

					imageObject.setNativeEnabled(true);

					imageObject.setNativeClass(val);
					if (first) {
						imageObject.setNativeMethod("class");
						imageObject.setAndroidValue(val);
					}
				}

				first = false;

			}

		} else if (originator == DeviceKind.IPHONE) {
			// iPhone keys are mirrored onto Android, as partial_text for text, label and
			// identifier and as hint for placeholder. A label, identifier, placeholder or class
			// already used by another object disables iOS lookup for this element.
			boolean first = true;

			for (String p : event.attributes.keySet()) {

				if ("text".equalsIgnoreCase(p)) {

					imageObject.setIosEnabled(true);

					String val = event.attributes.get(p);
					imageObject.setIosText(val);

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, val), true, true);
						imageObject.setIosNativeMethod("text");
						imageObject.setIosValue(val);
					}

					imageObject.setNativeMethod("partial_text");
					imageObject.setValueFor(val, DeviceType.ANDROID);
					imageObject.setNativeEnabled(true);

				} else if ("accessibilityLabel".equalsIgnoreCase(p)) {
					String val = event.attributes.get(p);
					if (isNativeIdentifierTaken(zoneObjects, "accessibilityLabel", val, DeviceType.IOS)) {
						imageObject.setIosEnabled(false);
					} else {
						imageObject.setIosEnabled(true);
					}

					imageObject.setIosAccessibilityLabel(val);

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, val), true, true);
						imageObject.setIosNativeMethod("accessibilityLabel");
						imageObject.setIosValue(val);
					}

					imageObject.setNativeMethod("partial_text");
					imageObject.setValueFor(val, DeviceType.ANDROID);
					imageObject.setNativeEnabled(true);

				} else if ("accessibilityIdentifier".equalsIgnoreCase(p)) {
					String val = event.attributes.get(p);
					if (isNativeIdentifierTaken(zoneObjects, "accessibilityIdentifier", val, DeviceType.IOS)) {
						imageObject.setIosEnabled(false);
					} else {
						imageObject.setIosEnabled(true);
					}
					imageObject.setIosAccessibilityIdentifier(val);

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, val), true, true);
						imageObject.setIosNativeMethod("accessibilityIdentifier");
						imageObject.setIosValue(val);
					}

					imageObject.setNativeMethod("partial_text");
					imageObject.setValueFor(val, DeviceType.ANDROID);
					imageObject.setNativeEnabled(true);

				} else if ("placeholder".equalsIgnoreCase(p)) {
					String val = event.attributes.get(p);
					if (isNativeIdentifierTaken(zoneObjects, "placeholder", val, DeviceType.IOS)) {
						imageObject.setIosEnabled(false);
					} else {
						imageObject.setIosEnabled(true);
					}
					imageObject.setIosPlaceholder(val);

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, val), true, true);
						imageObject.setIosNativeMethod("placeholder");
						imageObject.setIosValue(val);
					}

					imageObject.setNativeMethod("hint");
					imageObject.setValueFor(val, DeviceType.ANDROID);
					imageObject.setNativeEnabled(true);

				} else if ("xpath".equalsIgnoreCase(p)) {

					String val = event.attributes.get(p);

					imageObject.setIosEnabled(true);
					imageObject.setIosXpath(val);

					if (first) {
						imageObject.setIosNativeMethod("xpath");
						imageObject.setIosValue(val);
					}

					imageObject.setNativeEnabled(true);
				} else if ("class".equalsIgnoreCase(p)) {
					String val = event.attributes.get(p);
					if (isNativeIdentifierTaken(zoneObjects, "class", val, DeviceType.IOS)) {
						imageObject.setIosEnabled(false);
					} else {
						imageObject.setIosEnabled(true);
					}

					imageObject.setIosClass(val);

					if (first) {
						imageObject.rename(uniqueName(zoneObjects, val), true, true);
						imageObject.setIosNativeMethod("class");
						imageObject.setIosValue(val);
					}
				}

				first = false;
			}
		} else if (originator == DeviceKind.WINDOWS_PHONE) {

			// Windows phone keys are visited last to first and each of the five listed names
			// renames the element and sets its method, so the listed key that comes first in map
			// order is applied last and wins.
			List<String> list = new ArrayList<>();
			list.add("text");
			list.add("content");
			list.add("name");
			list.add("xpath");
			list.add("class");

			String[] wpProperties = event.attributes.keySet().toArray(new String[0]);
			for (int i = wpProperties.length - 1; i >= 0; i--) {
				String treeElement = wpProperties[i];
				for (String cmd : list) {
					if (cmd.equalsIgnoreCase(treeElement)) {
						String value = event.attributes.get(treeElement);
						imageObject.setWpEnabled(true);

						imageObject.rename(uniqueName(zoneObjects, value), true, true);
						imageObject.setNativeMethodFor(cmd, DeviceType.WP8);
						imageObject.setValueFor(value, DeviceType.WP8);
					}

				}
			}
		}

	}

	/**
	 * Maps a key by its lower-cased key name first; unlike mapKeyCode, F12 stays {F12}, and both
	 * next and pagedown give {PGDN}. The characters +, %, ^, { and } are wrapped in braces as
	 * required keys. A one-character key whose first byte is at most 31 is returned bare; other
	 * single characters are required and longer names are not.
	 */
	private KeyEntry mapKeyName(String key, String modifyer) {
		modifyer = modifyer.toLowerCase();
		if ("escape".equals(modifyer)) {
			return new KeyEntry("{ESC}");
		}

		if ("tab".equals(modifyer)) {
			return new KeyEntry("{TAB}");
		}

		if ("f1".equals(modifyer)) {
			return new KeyEntry("{F1}");
		}

		if ("f2".equals(modifyer)) {
			return new KeyEntry("{F2}");
		}

		if ("f3".equals(modifyer)) {
			return new KeyEntry("{F3}");
		}

		if ("f4".equals(modifyer)) {
			return new KeyEntry("{F4}");
		}

		if ("f5".equals(modifyer)) {
			return new KeyEntry("{F5}");
		}

		if ("f6".equals(modifyer)) {
			return new KeyEntry("{F6}");
		}

		if ("f7".equals(modifyer)) {
			return new KeyEntry("{F7}");
		}

		if ("f8".equals(modifyer)) {
			return new KeyEntry("{F8}");
		}

		if ("f9".equals(modifyer)) {
			return new KeyEntry("{F9}");
		}

		if ("f10".equals(modifyer)) {
			return new KeyEntry("{F10}");
		}

		if ("f11".equals(modifyer)) {
			return new KeyEntry("{F11}");
		}

		if ("f12".equals(modifyer)) {
			return new KeyEntry("{F12}");
		}

		if ("home".equals(modifyer)) {
			return new KeyEntry("{HOME}");
		}

		if ("return".equals(modifyer)) {
			return new KeyEntry("{ENTER}");
		}

		if ("back".equals(modifyer)) {
			return new KeyEntry("{BKSP}");
		}

		if ("delete".equals(modifyer)) {
			return new KeyEntry("{DEL}");
		}

		if ("up".equals(modifyer)) {
			return new KeyEntry("{UP}");
		}

		if ("down".equals(modifyer)) {
			return new KeyEntry("{DOWN}");
		}

		if ("left".equals(modifyer)) {
			return new KeyEntry("{LEFT}");
		}

		if ("right".equals(modifyer)) {
			return new KeyEntry("{RIGHT}");
		}

		if ("pageup".equals(modifyer)) {
			return new KeyEntry("{PGUP}");
		}

		if ("next".equals(modifyer) || "pagedown".equals(modifyer)) {
			return new KeyEntry("{PGDN}");
		}

		if ("+".equals(key)) {
			return new KeyEntry("{+}", true);
		}

		if ("%".equals(key)) {
			return new KeyEntry("{%}", true);
		}

		if ("^".equals(key)) {
			return new KeyEntry("{^}", true);
		}

		if ("{".equals(key)) {
			return new KeyEntry("{{}", true);
		}

		if ("}".equals(key)) {
			return new KeyEntry("{}}", true);
		}

		if (key != null && key.length() == 1 && key.getBytes()[0] <= 31) {
			return new KeyEntry(key);
		}

		return new KeyEntry(key, (key.length() == 1));
	}

	/**
	 * Returns true and updates one flag when the event at currentIndex is a KeyDown or KeyUp of a
	 * left or right shift, control or menu key; false for any other event or past the end. It
	 * reads currentIndex, not the position nextKey is scanning.
	 */
	private boolean updateModifyerKey() {

		if (currentIndex >= recorded.length) {
			return false;
		}

		if (recorded[currentIndex].type.equals(EventType.KeyUp)) {
			if ("LShiftKey".equals(recorded[currentIndex].keyName)) {
				shiftDown = false;
				return true;
			} else if ("RShiftKey".equals(recorded[currentIndex].keyName)) {
				shiftDown = false;
				return true;
			} else if ("LControlKey".equals(recorded[currentIndex].keyName)) {
				ctrlDown = false;
				return true;
			} else if ("RControlKey".equals(recorded[currentIndex].keyName)) {
				ctrlDown = false;
				return true;
			} else if ("LMenu".equals(recorded[currentIndex].keyName)) {
				altDown = false;
				return true;
			} else if ("RMenu".equals(recorded[currentIndex].keyName)) {
				altDown = false;
				return true;
			}
		} else if (recorded[currentIndex].type.equals(EventType.KeyDown)) {
			if ("LShiftKey".equals(recorded[currentIndex].keyName)) {
				shiftDown = true;
				return true;
			} else if ("RShiftKey".equals(recorded[currentIndex].keyName)) {
				shiftDown = true;
				return true;
			} else if ("LControlKey".equals(recorded[currentIndex].keyName)) {
				ctrlDown = true;
				return true;
			} else if ("RControlKey".equals(recorded[currentIndex].keyName)) {
				ctrlDown = true;
				return true;
			} else if ("LMenu".equals(recorded[currentIndex].keyName)) {
				altDown = true;
				return true;
			} else if ("RMenu".equals(recorded[currentIndex].keyName)) {
				altDown = true;
				return true;
			}
		}
		return false;

	}
}
