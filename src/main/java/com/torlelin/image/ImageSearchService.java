/*
 * Resolves zones through the ZoneProvider given at construction and runs image matching against
 * them. Static helpers scan a BufferedImage for an element's templates; instance methods resolve
 * zone and element names, search one zone or all, and place zone objects on screenshots to
 * describe them. Methods that take a fresh screenshot use the ScreenProvider from setScreenSource,
 * which starts null, so it must be set before captureZone, describeZone, describeZones, findInZone
 * or searchZoneRepeated.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Screen;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.utils.ProgressListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Searches image elements of the zones on the screen.
 */

public class ImageSearchService {

	private static Logger log = Logger.getLogger(ImageSearchService.class.getName());

	ZoneProvider zoneProvider;
	private ScreenProvider screenSource = null;

	public ImageSearchService(ZoneProvider zoneProvider) {
		this.zoneProvider = zoneProvider;
	}

	public static List<ImageRegion> searchRegions(ImageElement q, BufferedImage image, int index, Rectangle bnd,
			ProgressListener progressListener) {

		ArrayList<TemplateImageApi> l = new ArrayList<TemplateImageApi>();
		l.addAll(q.getPatterns());

		ImageScanner searchContext = new ImageScanner(image, bnd);
		// Both processZones flags are true only when index is 0.
		ImageZone.processZones(l, searchContext, new Point(0, 0), progressListener, (index == 0), (index == 0));

		// no match at the requested index
		if (index >= searchContext.getAllRegions().size())
			return null;
		// Returns every region found, not just the one at index; the caller picks entry index.
		return searchContext.getAllRegions();
	}

	public static int countMatches(BufferedImage image, ArrayList<TemplateImageApi> templates, Rectangle bnd) {
		if (templates.size() == 0)
			return 0;

		// toArray into a TemplateImage array requires every template to be a TemplateImage, or
		// Java throws ArrayStoreException.
		List<?> ll = ImageZone.findAll(image, bnd, new Point(0, 0), null, templates.toArray(new TemplateImage[0]));
		return ll.size();
	}

	/**
	 * @param name
	 * @return Returns list of zones where image is found
	 */
	public List<String> findZonesWithText(String name) {
		List<String> l = new ArrayList<String>();
		// Matches element names exactly through findObjectsNamed, not screen text; zone names come
		// back in getZoneNames order.
		for (String zoneName : zoneProvider.getZoneNames()) {
			if (findObjectsNamed(zoneName, name).size() > 0)
				l.add(zoneName);
		}
		return l;
	}

	/**
	 * Match displayed screen vs explicitly specified collection of image
	 * patterns
	 * 
	 * @param zoneName
	 * @param index
	 *            match result index
	 * @param zoneScreenBounds
	 *            bounds of zone , relative to the screen
	 */
	public ObjectReference search(String binding, String zoneName, int index, Rectangle zoneScreenBounds, BufferedImage image) {
		if (zoneName != null) {
			// "runtime", in any case, searches a throwaway ImageZone built over
			// ZoneManager.sharedElements instead of a named zone.
			if ("runtime".equalsIgnoreCase(zoneName))
				return searchZone(
						new ImageZone(null, "runtime", ZoneManager.sharedElements, null),
						binding, index,
						zoneScreenBounds, image);
			else
				return searchZone(zoneProvider.getZoneByName(zoneName), binding, index, zoneScreenBounds, image);
		}

		// search in all zones
		log.info("Search for '" + binding + "' in zone is " + null + ", win: " + zoneScreenBounds.toString());
		// With no zone name, zones are tried in getZones order and the first non-null reference is
		// returned.
		for (Zone z : zoneProvider.getZones()) {
			ObjectReference r = searchZone(z, binding, index, zoneScreenBounds, image);
			if (r != null) {
				if (r.getCenter() != null) {
					log.info("Position found: " + r.getCenter().toString());
				}
				return r;
			}
		}
		log.info("Element was not found");
		return null;
	}

	/**
	 * Clears match results cached for each image
	 */
	public void clearZoneMatches() {
		for (Zone z : zoneProvider.getZones()) {
			for (TemplateImageApi e : z.getImages()) {
				e.setExtra(null);
			}
		}
	}

	public int countObjectMatches(BufferedImage image, String iName, String zoneName, Rectangle zoneScreenBounds) {
		Zone z = zoneProvider.getZoneByName(zoneName);
		if (z == null)
			return 0;

		ArrayList<TemplateImageApi> ll = z.getImages();
		ArrayList<TemplateImageApi> l = new ArrayList<TemplateImageApi>();
		// Only templates whose name equals iName exactly are counted; if none match, countMatches
		// returns 0 without scanning.
		for (TemplateImageApi e : ll) {
			if (e.getName().equals(iName))
				l.add(e);
		}

		return countMatches(image, l, zoneScreenBounds);

	}

	public boolean renameZone(String origName, String newName, boolean forceRewriteGlobalRepo) {
		Zone z = zoneProvider.getZoneByName(origName);
		if (z == null)
			return false;
		return z.renameTo(newName, forceRewriteGlobalRepo);
	}

	public ImageElement findEnabledObject(String zoneBinding, String elementBinding) {
		for (ImageElement io : findObjectsNamed(zoneBinding, elementBinding)) {
			if (io.isAnyEnabled())
				return io;
		}
		return null;
	}

	public List<ImageElement> findObjectsNamed(String element, String value) {
		List<ImageElement> l = new ArrayList<ImageElement>();
		// Null names give an empty list, never null, so callers can iterate the result directly.
		if (value == null || element == null)
			return l;

		Zone z = zoneProvider.getZoneByName(element);
		if (z != null) {
			for (ImageElement io : z.getAllObjects()) {
				if (value.equals(io.getName()))
					l.add(io);
			}
		}
		return l;
	}

	public ObjectReference findInZone(String zoneName, java.awt.Rectangle bnd) {
		if (zoneName == null)
			return null;
		
		// These four names, compared ignoring case, return null without a zone lookup.
		if ("TEXT".equalsIgnoreCase(zoneName) || "NATIVE".equalsIgnoreCase(zoneName)
				|| "HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName))
			return null;

		Zone domain = zoneProvider.getZoneByName(zoneName);
		return domain.addDeviceObject(screenSource.getScreen(true), bnd);
	}

	public ObjectReference searchZone(Zone domain, String zoneElement, int index, Rectangle bnd, BufferedImage image) {
		// The offset is always (0, 0), and the last flag is true only for index 0.
		return domain.addImageObject(zoneElement, image, index, bnd, new Point(0, 0),
				(index == 0));
	}

	/**
	 * Finds repeated occurrences of the image, positions the image at rectangle
	 * on screen
	 */
	public ObjectReference searchZoneRepeated(Zone domain, String zoneElement, int index,
			boolean isTap, Rectangle bnd, ObjectReference prevLoc, BufferedImage image) {
		ObjectReference r = prevLoc;
		// Runs index + 1 passes, each on a new screenshot and fed the previous reference, starting
		// from prevLoc; index 2 gives the third hit. A null result stops the loop and is returned.
		for (int i = 0; i <= index; i++) {
			Screen screen = screenSource.getScreen(true);
			r = domain.addObjectAt(zoneElement, screen.getImage(), isTap, bnd, r);
			if (r == null)
				break;
		}
		return r;
	}

	public ObjectReference searchRepeated(String fromZone, String zoneElement, int index,
			boolean isTap, Rectangle bnd, ObjectReference prevLoc, BufferedImage image) {

		return searchZoneRepeated(zoneProvider.getZoneByName(fromZone), zoneElement, index, isTap, bnd, prevLoc,
				image);
	}

	protected void placeOnScreen(String zoneName, Screen screen, boolean noClear, java.awt.Rectangle bnd) {
		Zone z = zoneProvider.getZoneByName(zoneName);
		z.placeDeviceObject(screen, noClear, bnd);
	}

	/**
	 * place all image objects on screen
	 */
	public String describeZones(boolean freshScan, java.awt.Rectangle bnd) {
		// One screenshot serves every zone; the output holds each zone's name, then its
		// description, each on its own line. freshScan is passed as placeOnScreen's noClear.
		Screen screen = screenSource.getScreen(true);
		StringBuffer sb = new StringBuffer();
		for (String name : zoneProvider.getZoneNames()) {
			sb.append(name).append('\n');
			placeOnScreen(name, screen, freshScan, bnd);
			Zone z = zoneProvider.getZoneByName(name);
			sb.append(z.getDescription()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Takes a screenshot with the zone's objects placed on it.
	 */
	public Screen captureZone(String zoneName, java.awt.Rectangle bnd) {
		Screen screen = screenSource.getScreen(true);
		placeOnScreen(zoneName, screen, true, bnd);
		return screen;
	}

	public String describeZone(String name, java.awt.Rectangle bnd) {
		Screen screen = screenSource.getScreen(true);
		Zone z = zoneProvider.getZoneByName(name);
		z.placeDeviceObject(screen, true, bnd);
		return z.getDescription();
	}

	public ScreenProvider getScreenSource() {
		return screenSource;
	}

	public void setScreenSource(ScreenProvider screenSource) {
		this.screenSource = screenSource;
	}

	/**
	 * @param zoneName
	 * @return true if a zone with this name exists
	 */
	public boolean hasZone(String zoneName) {
		Zone zone = zoneProvider.getZoneByName(zoneName);
		return (zone != null);
	}

}
