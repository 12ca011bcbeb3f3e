/*
 * Holds a tree of image objects and nested zones read from XML "domain" files, and finds their
 * templates in screen images. The static helpers drive every search: processZones walks the points
 * an ImageScanner hands out, tests templates at each point and places matches in the scanner,
 * while findObject, findAll and findMatchIndex wrap it for single templates. load and
 * parseChildren build the tree recursively, sharing a cache keyed by file so an included file is
 * parsed once per cache. Instance methods turn a selection into absolute bounds using syncBounds
 * and fullWindow, then scan; placeDeviceObject or setScreen must run before findByText and
 * getDescription, which read the stored scanner. Name groups are rebuilt lazily whenever
 * getElements or setChildren marks them stale.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Screen;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ProgressListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageZone extends ContainerNode implements ObjectContainer, Zone{

	/**
	 * Only read and written through isChanged and setChanged.
	 */
	protected boolean changed;
	protected File file = null;
	protected ArrayList<ObjectContainer> children = new ArrayList<>();
	/**
	 * Offset and size of the zone relative to its match point; null in the constructor means the
	 * zone covers the whole window.
	 */
	protected Rectangle syncBounds;
	/**
	 * When true, placeDeviceObject keeps an existing scan unless it is forced.
	 */
	protected boolean fixed = false;
	/**
	 * Scanner holding the regions from the last placeDeviceObject; null until then.
	 */
	protected ImageScanner screen;
	/**
	 * Elapsed-time limit for the sequential scan loop in processZones; on expiry the matches
	 * placed so far remain in the scanner.
	 */
	public static final long searchTimeoutMs = 30000; // Accept up to 30 sec
	protected boolean fullWindow  = false;
	
	/**
	 * Object name to strip, ordered by the first appearance of each name in getAllObjects.
	 */
	protected LinkedHashMap<String, ObjectStrip> groupMap = new LinkedHashMap<>();
	/**
	 * Cleared whenever the live child list is handed out or replaced, so getGroups rebuilds before
	 * answering.
	 */
	protected boolean groupsValid;
	/**
	 * Set by load from whether any obj element lacked a version, and returned by
	 * hasUnsavedChanges.
	 */
	protected boolean loaded;
	
	private String oldName;
	private boolean nameChanged;
	
	private static Logger log = Logger.getLogger(ImageZone.class);
 	
	/**
	 * One reusable task per pool thread, indexed 0 to threadCount - 1 and shared by all zones; the
	 * parallel branch of processZones hands worker i the i-th point of a batch.
	 */
	static ArrayList<PointSearchTask> workers = new ArrayList<PointSearchTask>();
	private static int threadCount = 30;
	private static ExecutorService executor;
	static {
		for (int i = 0; i < threadCount ; i++) {
			workers.add(new PointSearchTask(null, null, false, null, i));
		}
		executor = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * rename runs before children is assigned, so naming sees the empty field list; when file is
	 * null and the name is valid, storeName makes a file in the open project's base directory. A
	 * null rect also sets fullWindow.
	 */
	public ImageZone(File file, String name, ArrayList<ObjectContainer> children, Rectangle rect) {
		super();
		this.file = file;
		rename(name, true, true);
		this.children = children;
		setSyncBounds(rect);
		if (rect == null) {
			this.fullWindow = true;
		}
	}

	/**
	 * Any failure while parsing, including a missing or malformed file, yields false instead of an
	 * exception.
	 */
	public static boolean isDomainFile(File file) {
		try {
			Document doc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
			Element element = doc.getDocumentElement();
			if (element.getTagName().equals("domain")){
				return true;
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Unlike isDomainFile, parse errors propagate; returns null when the root is not "domain" and
	 * an empty string when it has no name attribute.
	 */
	public static String readDomainName(File file) {
		Document doc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
		Element element = doc.getDocumentElement();
		if (element.getTagName().equals("domain")){
			return element.getAttribute("name");
		}
		return null;
	}
	
	/**
	 * Counts how many matches of the first template come before point, rescanning from just past
	 * each match. Example: width 20, point (50,10), matches at x 10, 30, 50 on row 10: x 10 and 30
	 * lie more than 2 px left, giving starts (30,10) then (50,10); the match at 50 stops the count
	 * at 2. Returns -1 when a scan finds nothing; p2 must not be empty.
	 */
	public static int findMatchIndex(BufferedImage img, ArrayList<TemplateImageApi> p2,
			Point point) {
		Point seachFrom = new Point(0, 0);
		int i = 0;
		// A target at the origin is taken to be the first match without scanning.
		if (seachFrom.equals(point)) {
			return 0;
		}
			
		while (true) {
			// A fresh scanner per pass, so earlier placements cannot block later ones; earlyExit
			// stops each pass at its first match.
			ImageScanner scanner = new ImageScanner(img, new Rectangle(img
					.getWidth(), img.getHeight()));
			processZones(p2, scanner, seachFrom, null, true, false);
			ImageRegion obj = scanner.findNthRegion(p2.get(0).getName(), 0);
			if (obj == null)
				return -1; // abort;
			// The 2 px slack tolerates small offsets between the found location and the given
			// point; a match on an earlier row counts even when its x is larger.
			if (obj.getLocation().y + 2 < point.y
					|| obj.getLocation().x + 2 < point.x) {
				seachFrom = new Point(obj.getLocation().x
						+ p2.get(0).getWidth(), obj.getLocation().y);
				i++;
			} else
				return i;
		}
	}

	public static void processZones(ArrayList<TemplateImageApi> p2, ImageScanner scanner,
			Point from, final ProgressListener listener, boolean earlyExit, boolean fullZone) {
		log.debug("Zone process screen");
		// The scan starts at from rather than at the scanner's origin, which lets callers continue
		// past an earlier match.
		scanner.setScanX(from.x);
		scanner.setScanY(from.y);
		ArrayList<TemplateImageApi> toCompare = new ArrayList<>();
		// Variant children are tested right after their parent, so the parent wins when both fit
		// at one point.
		for (TemplateImageApi templ : p2) {
			// getChildren is called once before hasVariants, apparently so the variants are
			// resolved before the check. The returned list is then fetched again and may still be
			// null.
			templ.getChildren();
			if (templ.hasVariants()) {
				toCompare.add(templ);
				ArrayList<TemplateImageApi> list = templ.getChildren();
				if (list != null)
					toCompare.addAll(list);
			} else
				toCompare.add(templ);
		}
		boolean compareGrid = true; // Scan sequentially; the worker pool is used when cleared
		// Marking the scanner's points is requested only for full-zone scans.
		if (fullZone) {
			scanner.markPoints(toCompare);
		}
		if (listener != null) {
			// Progress runs over width × height points; count grows once per point taken,
			// including skipped ones.
			listener.setMinMaxBounds(0, scanner.getWidth() * scanner.getHeight());
		}
		long start = System.currentTimeMillis();
		int count = 0;
		if (compareGrid) {
			while (true) {
				if (listener != null){
					if (listener.isCancled())
						return;
					listener.setProgressStat(count);
				}

				if (System.currentTimeMillis() - start > searchTimeoutMs) {
					log.error("Image search timeout");
					break; // Bailout on error
				}
				Point next = scanner.nextPoint();
				count++;
				if (next == null) {
					break;
				}
				// Negative points are skipped without testing but still counted toward progress.
				if (next.x < 0 || next.y < 0) {
					continue;
				}
				// At a point, the first template in toCompare order that matches is placed and the
				// rest are skipped by the break.
				for (TemplateImageApi child : toCompare) {
					ImageMatcher pm = child.getFilterType();
					// Templates that would extend past the scanned area are not tested at this
					// point.
					if (scanner.isInside(next, child.getWidth(),
							child.getHeight())) {
						// Skips a template whose center would land on an occupied spot; a 20×10
						// template at (100,40) checks (110,45).
						if (scanner.isOccupied(new Point(
								next.x + child.getWidth() / 2, next.y
										+ child.getHeight() / 2)))
							continue;

						try {
							SearchResult sr = pm.match(scanner.getImage(),
									child, next);
							if (sr.found) {
								scanner
										.placeTemplate(sr.template, sr.location == null ? next
												: sr.location);
								if (earlyExit)
									return;
								break;
							}
						} catch (RuntimeException e) {
							Log4jConfig.getLogger(ImageZone.class).warn("Error processing " + child.getName() + " next point : " + next);
							throw e;
						}
					}
				}
			}
		} else {
			// Parallel path: takes up to threadCount points per batch, gives one to each worker,
			// waits for the batch, then applies results.
			boolean bailout = false;
			while (true) {
				if (listener != null){
					if (listener.isCancled())
						return;
					listener.setProgressStat(count);
				}
				int i = 0;
				TaskCounter counter = new TaskCounter();
				while (i < threadCount) {
					Point next = scanner.nextPoint();
					if (next == null) {
						bailout = true;
						break;
					}
					count++;
					// Negative points advance the scanner without using a worker, so a batch can
					// hold fewer than threadCount tasks.
					if (next.x < 0 || next.y < 0) {
						continue;
					}
					// Workers are reused by index, so each task is re-pointed at this batch's
					// counter, templates, point and scanner before it runs.
					final PointSearchTask task = workers.get(i);
					task.counter = counter;
					task.init();
					task.points = toCompare;
					task.offset = next;
					task.enabled = earlyExit;
					task.searchContext = scanner;

					executor.execute(task);
					i++;
				}
				// The batch size is added only after submission, under the scanner's monitor,
				// which the wait loop below also holds.
				synchronized (scanner) {
					counter.count += i;
				}
				if (i > 0) {
					// Await workers
					while (true) {
						synchronized (scanner) {
							if (counter.count == 0)
								break;
							try {
								scanner.wait(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
					// Results are applied in worker order, which is the order the points were
					// taken; the first recorded failure is rethrown.
					for (int j = 0; j < i; j++) {
						PointSearchTask task = workers.get(j);
						if (task.failure != null) {
							Log4jConfig.getLogger(ImageZone.class).warn("Error processing " + task.failedPoint.getName() + " next point : " + task.offset);
							throw task.failure;
						}
						for (SearchResult sr : task.results) {
							if (sr.found) {
								scanner.placeTemplate(sr.template,
										sr.location == null ? task.offset
												: sr.location);
								if (earlyExit)
									return;
							}
						}
					}
				} else
					return;
				// The last partial batch has been applied, so the scan ends here.
				if (bailout)
					return;
			}
		}
	}

	/**
	 * Scans one template and returns its index-th match from region, or null.
	 */
	public static ImageRegion findObject(TemplateImageApi p, BufferedImage img, int index, Rectangle region, Point offset, boolean zoneMode) {

		ImageScanner scanner = new ImageScanner(img, region);
		ArrayList<TemplateImageApi> list = new ArrayList<TemplateImageApi>();
		list.add(p);
		boolean tempTemplate = false;
		String backName = p.getName();
		// findNthRegion looks up by name, so a blank template is named "temp" for the scan;
		// afterwards its blank name is restored and its file cleared.
		if (backName == null || backName.isEmpty()){
			p.setName("temp");
			tempTemplate = true;
		}
		// Only index 0 can stop at the first match; any other index needs a full scan, and zone
		// marking is requested only for index 0 in zone mode.
		processZones(list, scanner, offset, null, index == 0, (index == 0) & zoneMode);
		ImageRegion ret = scanner.findNthRegion(p.getName(), index);
		if (tempTemplate){
			p.setName(backName);
			p.setFile(null);
		}
		return ret;
	}
	
	/**
	 * Scans all given templates in one pass but returns only regions named after the first; p2
	 * must not be empty.
	 */
	public static ArrayList<ImageRegion> findAll(BufferedImage img, Rectangle region, Point offset, final ProgressListener listener, 
			TemplateImageApi... p2) {
		ImageScanner scanner = new ImageScanner(img, region);
		ArrayList<TemplateImageApi> list = new ArrayList<TemplateImageApi>();
		list.addAll(Arrays.asList(p2));
		processZones(list, scanner, offset, listener, false, false);
		return scanner.findAllRegionsByName(p2[0].getName());
	}

	/**
	 * A cached zone is returned without reading the file again, so edits on disk are not seen
	 * through the same cache.
	 */
	public static ImageZone load(File file, String zoneName, HashMap<File, ImageZone> cache) {
		if (cache != null && cache.containsKey(file)) {
			return cache.get(file);
		}
		Document doc = null;
		try {
			doc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
			System.out.println(file.getAbsolutePath());
		}
		Element element = doc.getDocumentElement();
		File dir = file.getParentFile();
		Rectangle rect = null;
		// fullWindow comes from the attribute when present but is forced true below when no sync
		// offset exists.
		String str = element.getAttribute("fullWindow");
		boolean fullWindow = false;
		if (str != null && !str.isEmpty()) {
			fullWindow = Boolean.parseBoolean(str);
		}
		// With synchOffsetX present, synchOffsetY, width and height must also parse as integers or
		// a NumberFormatException ends the load.
		if (!element.getAttribute("synchOffsetX").isEmpty()) {
			rect = new Rectangle(Integer.parseInt(element
					.getAttribute("synchOffsetX")), Integer.parseInt(element
					.getAttribute("synchOffsetY")), Integer.parseInt(element
					.getAttribute("width")), Integer.parseInt(element
					.getAttribute("height")));
		} else {
			fullWindow = true;
		}
		// A non-empty name attribute overrides the caller's zoneName; includes pass null and
		// depend on it or on the file name.
		if (!element.getAttribute("name").isEmpty()) {
			zoneName = element.getAttribute("name");
		}
		// Only the exact lower-case text "true" turns fixed on.
		boolean fixed = "true".equals(element.getAttribute("fixed")); 
		ArrayList<ObjectContainer> children = new ArrayList<>();
		boolean versionMissing = false;
		versionMissing = parseChildren(children, element, dir, cache);
		ImageZone zone = new ImageZone(file, zoneName, children, rect);
		zone.setLoaded(versionMissing);
		zone.setFile(file);
		zone.setFullWindow(fullWindow);
		zone.setFixed(fixed);
		// The zone is cached only after its children are parsed.
		if (cache != null) {
			cache.put(file, zone);
		}
		return zone;
	}

	/**
	 * Builds children in document order and reports whether any obj element lacked a version; text
	 * and other nodes are ignored.
	 */
	private static boolean parseChildren(ArrayList<ObjectContainer> children, Element elem, File dir, HashMap<File, ImageZone> cache) {
		boolean versionMissing = false;
		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node item = nl.item(i);
			if (item instanceof Element) {
				Element element2 = (Element) item;
				if (element2.getNodeName().equals("obj")) {
					try {
						// The version check runs before fromXml, so a missing version is reported
						// even when the object then fails to load.
						if (VersionChecker.isVersionMissing(element2)) {
							versionMissing = true;
						}
						children.add(ImageObject.fromXml(element2, dir));
					} catch (Throwable e){
						ErrorReporter.getInstance().logException(e);
					}
				} else if (element2.getNodeName().equals("include")) {
					// Both separator styles are turned into the platform one so include paths
					// written on either OS resolve against the zone's directory.
					String rootDir = element2.getAttribute("file").replace(
							"\\", File.separator).replace("/", File.separator);
					children.add(load(new File(dir, rootDir), null, cache));
				}
			}
		}
		return versionMissing;
	}
	
	/**
	 * Reads only top-level obj elements of this file, without following includes, and returns
	 * their text attributes; onlyClickable keeps those whose clickable is exactly "true".
	 */
	public static List<String> getAllImages(File file, boolean onlyClickable){
		Document doc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
		Element element = doc.getDocumentElement();
		ArrayList<String> list = new ArrayList<String>();
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node item = nl.item(i);
			if (item instanceof Element) {
				Element element2 = (Element) item;
				if (element2.getNodeName().equals("obj")) {
					if (!onlyClickable || "true".equals(element2.getAttribute("clickable"))){
						list.add(element2.getAttribute("text"));
					}
				}
			}
		}
		return list;
	}
	
	
	/**
	 * True when zone is this zone or is nested at any depth below it; parents are not searched.
	 */
	@Override
	public synchronized boolean isCompatibleWith(Zone zone) {
		if (zone.equals(this))
			return true;
		for (ObjectContainer w : children) {
			if (w instanceof ImageZone) {
				if (w.equals(zone))
					return true;
				if (((ImageZone) w).isCompatibleWith(zone))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares only the bare file name of each pattern, so equal names in different directories
	 * count as a match.
	 */
	public boolean hasFileNamed(String name) {
		for (ImageElement w : getAllObjects()) {
			for (TemplateImageApi t : w.getPatterns()) {
				if (t.getFile().getName().equals(name))
					return true;
			}
		}
		return false;
	}

	/**
	 * Lists direct child zones only, not deeper ones.
	 */
	@Override
	public ArrayList<Zone> getZones() {
		ArrayList<Zone> zones = new ArrayList<Zone>();
		for (ObjectContainer w : children) {
			if (w instanceof ImageZone) {
				zones.add((ImageZone)w);
			}
		}
		return zones;
	}

	/**
	 * Reports whether name can be split entirely into object names, spaces and backslashes;
	 * nothing is renamed.
	 */
	@Override
	public boolean renameTo(String name, boolean alternate){
		ArrayList<ImageElement> objects = getAllObjects();
		return matchAt(name, 0, alternate, objects);
	}
	
	/**
	 * Recursive tokenizer from pos. Spaces are skipped; a backslash is first tried as skippable,
	 * and if that fails the character is matched against names. The first object whose name
	 * matches at pos is committed to with no retry: names "ab" and "abc" against "abc" consume
	 * "ab", fail on "c" and return false. alternate compares case-sensitively, otherwise case is
	 * ignored. An empty object list rejects any non-empty text.
	 */
	private boolean matchAt(String text, int pos, boolean alternate, ArrayList<ImageElement> toCompare){
		if (pos == text.length()){
			return true;
		}
		for (ImageElement s : toCompare) {
			if (text.startsWith(" ", pos)){
				return matchAt(text, pos + 1, alternate, toCompare);
			}
			if (text.startsWith("\\", pos) && matchAt(text, pos + 1, alternate, toCompare)){
				return true;
			}
			if (alternate){
				if (text.startsWith(s.getName(), pos)){
					return matchAt(text, pos + s.getName().length(), alternate, toCompare);
				}
			} else {
				if (text.toLowerCase().startsWith(s.getName().toLowerCase(), pos)){
					return matchAt(text, pos + s.getName().length(), alternate, toCompare);
				}
			}
		}
		return false;
	}
	
	/**
	 * Zones overlap when either is compatible with the other, or when any direct child of one is
	 * compatible with any direct child of the other, in either direction.
	 */
	@Override
	public boolean containsZone(Zone zone) {
		if (zone.isCompatibleWith(this))
				return true;
		if (isCompatibleWith(zone))
			return true;
		ArrayList<Zone> zones = getZones();
		ArrayList<Zone> zones2 = zone.getZones();
		for (Zone cz : zones) {
			for (Zone cz2 : zones2) {
				if (cz.isCompatibleWith(cz2))
					return true;
				if (cz2.isCompatibleWith(cz))
					return true;
			}
		}
		return false;
	}

	@Override
	public void placeDeviceObject(Screen device, boolean force, final Rectangle selection) {
		// A fixed zone keeps its first scan until force is passed.
		if (screen != null && !force && fixed) // If we need to keep previous
			return;
		// findLocation gives (0,0), so the bounds are the selection shifted by syncBounds, or the
		// selection itself for a full window.
		Rectangle bounds = toAbsolute(selection, findLocation(device.getImage(), selection));
		screen = new ImageScanner(device.getImage(), bounds);
		// Scans all templates of the zone without early exit, so every match is placed.
		processZones(getImages(), screen, new Point(0, 0), null, false, false);
	}
	
	public void setScreen(ImageScanner screen) {
		this.screen = screen;
	}
	
	public boolean containsPoint(Point point, Rectangle bounds, Point match) {
		if (fullWindow)
			return bounds.contains(point);
		// Point is tested against the zone's absolute rectangle at match, not against bounds
		// itself.
		return toAbsolute(bounds, match).contains(point);
	}
	
	/**
	 * Origin is syncBounds plus bounds plus match, size comes from syncBounds: syncBounds
	 * (10,20,100,50), bounds (5,5,…) and match (0,0) give (15,25,100,50).
	 */
	private Rectangle toAbsolute(Rectangle bounds, Point match) {
		if (fullWindow)
			return bounds;
		return new Rectangle(this.syncBounds.x + bounds.x + match.x, this.syncBounds.y
				+ bounds.y + match.y, this.syncBounds.width, this.syncBounds.height);
	}
	
	/**
	 * Reads the stored scanner, so placeDeviceObject or setScreen must run first.
	 */
	public ImageRegion findByText(String text, int i) {
		return screen.findNthRegion(text, i);
	}

	@Deprecated
	public 
	ImageRegion findTextWithin(String text, BufferedImage img, boolean alternate,
			final Rectangle bounds, ImageRegion previous, ArrayList<TemplateImageApi> allZones) {

		Point p = findLocation(img, bounds);
		Rectangle absoluteBounds = toAbsolute(bounds, p);
		
		// Collects templates whose name occurs in text, and the widest width for the window;
		// alternate makes this case-insensitive.
		ArrayList<TemplateImageApi> list = new ArrayList<TemplateImageApi>();
		int width = 0;
		for (TemplateImageApi t : allZones) {
			if (alternate) {
				if (text.toLowerCase().contains(t.getName().toLowerCase())) {
					list.add(t);
					if (t.getWidth() > width)
						width = t.getWidth();
				}
			} else {
				if (text.contains(t.getName())) {
					list.add(t);
					if (t.getWidth() > width)
						width = t.getWidth();
				}
			}
		}

		// Anchor templates are those that text starts with, optionally after one backslash.
		ArrayList<TemplateImageApi> prefix = new ArrayList<TemplateImageApi>();
		for (TemplateImageApi t : allZones) {
			if (alternate){
				if (text.toLowerCase().startsWith(t.getName().toLowerCase())){
					prefix.add(t);
				} else if (text.toLowerCase().startsWith("\\" + t.getName().toLowerCase())){
					prefix.add(t);
				}
			} else {
				if (text.startsWith(t.getName())){
					prefix.add(t);
				} else if (text.startsWith("\\" + t.getName())){
					prefix.add(t);
				}
			}
		}

		for (TemplateImageApi temp : prefix) {
			do {
				Point start;
				if (previous == null)
					start = new Point(0, 0);
				else {
					// Resumes one pixel before the right edge of the previous hit, made relative
					// to bounds and p; previous at (120,40) width 10 with bounds at (100,30) gives
					// (29,10).
					start = new Point(previous.getLocation().x
							+ previous.getWidth() - 1
							- (bounds.x + p.x), previous.getLocation().y
							- (bounds.y + p.y));
				}

				// Index 0 stops at the first anchor past start; the loop ends when no further
				// anchor is found.
				previous = findObject(temp, img, 0, absoluteBounds, start, false);
				if (previous == null)
					break;
				// The text window starts one match height above the hit and is three heights tall.
				// Its width is widest template × text length × 2, clipped to absoluteBounds. For example,
				// width 8 and 5 characters give 80 px.
				int y = previous.getLocation().y - previous.getHeight();
				if (y < absoluteBounds.y) {
					y = absoluteBounds.y;
				}
				int cy = previous.getHeight() * 3;
				if (y + cy > absoluteBounds.y + absoluteBounds.height) {
					cy = (absoluteBounds.y + absoluteBounds.height) - y;
				}
				int cx = width * text.length() * 2;
				if (previous.getLocation().x + cx > absoluteBounds.x + absoluteBounds.width) {
					cx = (absoluteBounds.x + absoluteBounds.width) - previous.getLocation().x;
				}
				Rectangle b2 = new Rectangle(previous.getLocation().x, y, cx, cy);
				ImageScanner scanner = new ImageScanner(img, b2);
				processZones(list, scanner, new Point(0, 0), null, false, false);
				// Region matching the whole text, as reported by the scanner for the window.
				ImageRegion obj = scanner.findRegion(text, alternate);
				if (obj != null) {
					return obj;
				}
			} while (previous != null);
		}
		return null;
	}

	/**
	 * Same anchor-then-window search as findTextWithin, but over this zone's templates and
	 * continuing from an ObjectReference; it returns the region found and stores nothing.
	 */
	@Override
	public ImageRegion addObjectAt(String text,
			BufferedImage img,
			boolean alternate,
			final Rectangle bounds, ObjectReference previous) {
		Point p = findLocation(img, bounds);
		Rectangle absoluteBounds = toAbsolute(bounds, p);
		ArrayList<TemplateImageApi> list = new ArrayList<TemplateImageApi>();
		ArrayList<TemplateImageApi> allZones = getImages();
		int width = 0;
		for (TemplateImageApi t : allZones) {
			if (alternate) {
				if (text.toLowerCase().contains(t.getName().toLowerCase())) {
					list.add(t);
					if (t.getWidth() > width)
						width = t.getWidth();
				}
			} else {
				if (text.contains(t.getName())) {
					list.add(t);
					if (t.getWidth() > width)
						width = t.getWidth();
				}
			}
		}
		ArrayList<TemplateImageApi> prefix = new ArrayList<TemplateImageApi>();
		for (TemplateImageApi t : allZones) {
			if (alternate){
				if (text.toLowerCase().startsWith(t.getName().toLowerCase())){
					prefix.add(t);
				} else if (text.toLowerCase().startsWith("\\" + t.getName().toLowerCase())){
					prefix.add(t);
				}
			} else {
				if (text.startsWith(t.getName())){
					prefix.add(t);
				} else if (text.startsWith("\\" + t.getName())){
					prefix.add(t);
				}
			}
		}

		// previous is null after an anchor template runs out, so the next anchor template starts
		// again at (0,0).
		for (TemplateImageApi temp : prefix) {
			do {
				Point start;
				if (previous == null)
					start = new Point(0, 0);
				else {
					start = new Point(previous.getLocation().x
							+ previous.getWidth() - 1
							- (bounds.x + p.x), previous.getLocation().y
							- (bounds.y + p.y));
				}

				previous = findObject(temp, img, 0, absoluteBounds, start, false);
				if (previous == null)
					break;
				// Window starts one hit-height above the hit: height 12 at y 40 gives y 28 and
				// height 36, both clipped to absoluteBounds.
				int y = previous.getLocation().y - previous.getHeight();
				if (y < absoluteBounds.y) {
					y = absoluteBounds.y;
				}
				int cy = previous.getHeight() * 3;
				if (y + cy > absoluteBounds.y + absoluteBounds.height) {
					cy = (absoluteBounds.y + absoluteBounds.height) - y;
				}
				int cx = width * text.length() * 2;
				if (previous.getLocation().x + cx > absoluteBounds.x + absoluteBounds.width) {
					cx = (absoluteBounds.x + absoluteBounds.width) - previous.getLocation().x;
				}
				Rectangle b2 = new Rectangle(previous.getLocation().x, y, cx, cy);
				ImageScanner scanner = new ImageScanner(img, b2);
				processZones(list, scanner, new Point(0, 0), null, false, false);
				ImageRegion obj = scanner.findRegion(text, alternate);
				if (obj != null) {
					return obj;
				}
			} while (previous != null);
		}
		return null;
	}
	/**
	 * Scans the patterns of every object named exactly text, inside bounds as given, without
	 * making them absolute.
	 */
	@Override
	public ImageRegion addImageObject(String text, BufferedImage img,
			int index, 
			Rectangle bounds, Point seachFrom, boolean zoneMode) {
		
		ArrayList<TemplateImageApi> list = new ArrayList<TemplateImageApi>();
		for (ImageElement e : getAllObjects()) {
			if (text.equals(e.getName()))
				list.addAll(e.getPatterns());
		}
		if (list.size() == 0)
			return null; // Nothing to apply;
		ImageScanner scanner = new ImageScanner(img, bounds);
		// With index 0 the scan stops at the first match, so only that region exists.
		processZones(list, scanner, seachFrom, null, index == 0, (index == 0) & zoneMode);
		// Regions of all collected patterns are indexed together, in the order the scanner holds
		// them.
		if (index >= scanner.getAllRegions().size())
			return null;
		return scanner.getAllRegions().get(index);
	}


	@Override
	public ImageRegion createObject(TemplateImageApi template, BufferedImage img,
			int index, Rectangle bounds) {
		Point p = findLocation(img, bounds);
		// bounds are made absolute before searching, and zone marking is requested for index 0.
		return ImageZone.findObject(template, img, index, toAbsolute(bounds, p), new Point(0, 0), true);
	}

	@Override
	public ImageRegion addDeviceObject(Screen device, Rectangle selection) {
		// The region keeps the absolute corner and height of the selection; no width is set on it.
		Rectangle b = toAbsolute(selection, findLocation(device.getImage(), selection));
		return ImageRegion.builder()
				.setDevice(device)
				.setLocation(new Point(b.x, b.y)).setHeight(b.height)
				.build();
	}
	
	@Override
	public Point findLocation(BufferedImage img, Rectangle region){
		// Fixed origin, so absolute positions come only from syncBounds and the rectangles passed
		// in.
		return new Point(0,0);
	}
	@Override
	public String getDescription(){
		// Needs the scanner set by placeDeviceObject or setScreen.
		return screen.getText();
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	@Override
	public synchronized ArrayList<ImageElement> getAllObjects() {
		ArrayList<ImageElement> ret = new ArrayList<>();
		if (children != null){
			for (ObjectContainer w: children){
				ret.addAll(w.getObjects());
			}
		}
		return ret;
	}

	@Override
	public synchronized ArrayList<TemplateImageApi> getImages() {
		ArrayList<ImageElement> objects = new ArrayList<>();
		if (children != null){
			for (ObjectContainer w: children){
				objects.addAll(w.getObjects());
			}
		}
		ArrayList<TemplateImageApi> ret = new ArrayList<>();
		for (ImageElement e: objects){
			ret.addAll(e.getPatterns());
		}
		return ret;
	}

	@Override
	public String[] getFieldNames() {
		ArrayList<ImageElement> objects = new ArrayList<>();
		for (ObjectContainer w: children){
			objects.addAll(w.getObjects());
		}
		LinkedHashSet<String> answer = new LinkedHashSet<>();

		for (int i = 0; i < objects.size(); i++) {
			answer.add(objects.get(i).getName());
		}
		return answer.toArray(new String[0]);
	}

	@Override
	public Rectangle getBounds() {
		return syncBounds;
	}

	public void setSyncBounds(Rectangle syncBounds) {
		this.syncBounds = syncBounds;
	}

	@Override
	public String getName() {
		// Without a stored name, drops the last four characters of the file name: "menu.xml" gives
		// "menu".
		if ((name == null || name.isEmpty()) && file != null) {
			String fileName = file.getName();
			return fileName.substring(0, fileName.length() - 4);
		}
		return name;
	}
	
	public String getBaseName(){
		return name;
	}

	public String getFileExtension() {
		return ".xml";
	}

	@Override
	public boolean isChanged() {
		return changed;
	}
	
	@Override
	public void setChanged(boolean b) {
		changed = b;
	}

	@Override
	public synchronized ArrayList<ObjectContainer> getElements() {
		groupsValid = false;
		return children;
	}

	public synchronized void setChildren(ArrayList<ObjectContainer> children) {
		this.children = children;
		groupsValid = false;
	}
	
	@Override
	public synchronized int indexOf(ImageElement obj) {
		for (int i = 0; i < children.size(); i++){
			if (children.get(i) instanceof ImageElement){
				if (children.get(i).equals(obj))
					return i;
			} else {
				ImageZone zone = (ImageZone) children.get(i);
				if (zone.containsLeaf(obj))
					return i;
			}
		}
		return -1;
	}
	
	@Override
	public int lastIndexOf(ImageElement obj) {
		ArrayList<ImageElement> objects = getAllObjects();
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).equals(obj))
				return i;
		}
		return -1;
	}
	
	/**
	 * Recursive containment test through nested zones.
	 */
	public synchronized boolean containsLeaf(ImageElement element) {
		for (int i = 0; i < children.size(); i++){
			if (children.get(i) instanceof ImageElement){
				if (element.equals(children.get(i)))
					return true;
			} else {
				ImageZone zone = (ImageZone) children.get(i);
				if (zone.containsLeaf(element))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns a copy of the strips, so callers cannot reorder the map.
	 */
	public List<ObjectStrip> getGroups() {
		if (!groupsValid)
			rebuildGroups();
		return new ArrayList<>(groupMap.values());
	}
	
	@Override
	public String toString(){
		return getName();
	}
	
	public boolean isFullWindow() {
		return fullWindow;
	}

	public void setFullWindow(boolean fullWindow) {
		this.fullWindow = fullWindow;
	}

	@Override
	public boolean rename(String newName, boolean zones, boolean force) {
		return applyName(newName, zones, force, false);
	}
	
	/**
	 * An invalid name is sanitized unless ignoreCurrent is set; if the result is still invalid,
	 * false is returned and the name is kept.
	 */
	public boolean applyName(String newName, boolean zones, boolean force2, boolean ignoreCurrent){
		String newName2 = newName;
		if ((!isValidName(newName)) && !ignoreCurrent){
			newName2 = sanitizeName(newName);
			if (!isValidName(newName2))
				return false;
		}
		return storeName(newName2, zones, force2, false);
	}

	public boolean isNameChanged() {
		return nameChanged;
	}
	public void setNameChanged(boolean nameChanged) {
		this.nameChanged = nameChanged;
	}

	/**
	 * oldName records the prior name. nameChanged becomes true only when a non-null name changes,
	 * and nothing here clears it, so later calls keep returning true until setNameChanged(false).
	 * A missing file is created with a unique name in the project's base directory.
	 */
	private boolean storeName(String newName, boolean zones, boolean force2, boolean ignoreCurrent) {
		oldName = name;
		if (name != null && !name.equals(newName)){
			nameChanged = true;
		}
		name = newName;
		if (file == null && newName != null){
			 file = FileUtils.getUniqueFile(ProjectModel.getInstance().getProject().getBaseDirectory(), newName + ".xml");
		}
		return nameChanged;
	}

	public String getOldName() {
		return oldName;
	}

	/**
	 * A null name yields null, while a name with no matches yields an empty list.
	 */
	public List<ImageElement> findByName(String name) {
		if (name == null)
			return null;
		ArrayList<ImageElement> ret = new ArrayList<>();
		for (ImageElement domainElement : getAllObjects()) {
			if (name.equals(domainElement.getName())){
				ret.add(domainElement);
			}
		}
		return ret;
	}

	/**
	 * Strips already in use are reused and emptied, so references held elsewhere stay valid; names
	 * no longer present are dropped with the old map.
	 */
	public void rebuildGroups() {
		LinkedHashMap<String, ObjectStrip> oldMap = groupMap;
		groupMap = new LinkedHashMap<String, ObjectStrip>();
		ArrayList<ImageElement> objects = getAllObjects();
		for (ImageElement o: objects){
			if (!groupMap.containsKey(o.getName())){
				if (oldMap.containsKey(o.getName())){
					ObjectStrip strip = oldMap.get(o.getName());
					strip.getObjects().clear();
					groupMap.put(o.getName(), strip);
				} else {
					groupMap.put(o.getName(), new ObjectStrip(o.getName()));
				}
			}
			groupMap.get(o.getName()).addObject(o);
		}
		groupsValid = true;
	}

	@Override
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public boolean hasUnsavedChanges() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	@Override
	public void reset() {
		for (TemplateImageApi t : getImages()) {
			t.setExtra(null);
		}
	}

	@Override
	public List getObjects() {
		return getAllObjects();
	}

}
