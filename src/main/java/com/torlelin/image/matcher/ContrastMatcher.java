/*
 * Matches a template by the layout of its key-color pixels rather than by their color. The key
 * positions come from the template cache, and the target color under the first of them becomes the
 * key. Every other key position must show that key color, and no other pixel of the template area
 * may. getAnchors picks up to four positions once and stores them in the template's extra slot, so
 * many wrong locations fail after a few reads.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.SearchResult;
import com.torlelin.image.TemplateImageApi;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;

public class ContrastMatcher extends AbstractMatcher {

    static private ContrastMatcher instance = null;

    static public ContrastMatcher getInstance() {
        if (instance == null) instance = new ContrastMatcher();
        return instance;
    }

    private ContrastMatcher() {
    }

    @Override
    public SearchResult match(BufferedImage target,
                              TemplateImageApi pattern,
                              Point imageLocation) {
        // Keys are the Point.toString strings of template coordinates. An empty map has no key
        // pixel to read, so the location is rejected before any target access.
        Map<String, Point> points = (Map<String, Point>) pattern.getCache();
        if (points.size() == 0) {
            return SearchResult.NOT_FOUND;
        }
        if (!ImageUtils.fitsAt(pattern.getImage(), imageLocation, target)) {
            return SearchResult.NOT_FOUND;
        }
        // the anchor points are computed once and cached on the template
        ContrastPoints refPoints = getAnchors(pattern);
        // The key is read from the target, so a template with red key pixels still matches a
        // region where they are all blue, as long as no other pixel of that region is blue.
        int key_argb = target.getRGB(refPoints.origin.x + imageLocation.x,
                refPoints.origin.y + imageLocation.y);

        // first the anchors, to quickly reject an invalid location
        if (refPoints.secondAlt != null && ImageUtils.isSameRgb(target.getRGB(refPoints.secondAlt.x + imageLocation.x,
                refPoints.secondAlt.y + imageLocation.y), key_argb)) {
            return SearchResult.NOT_FOUND;
        }

        // firstAlt is itself a key position and must share the key; secondAlt and thirdAlt lie
        // outside the key set and must differ from it.
        if (refPoints.firstAlt != null && !ImageUtils.isSameRgb(
                target.getRGB(refPoints.firstAlt.x + imageLocation.x,
                        refPoints.firstAlt.y + imageLocation.y), key_argb)) {
            return SearchResult.NOT_FOUND;
        }

        if (refPoints.thirdAlt != null && ImageUtils.isSameRgb(
                target.getRGB(refPoints.thirdAlt.x + imageLocation.x,
                        refPoints.thirdAlt.y + imageLocation.y), key_argb)) {
            return SearchResult.NOT_FOUND;
        }

        int rowLimit = Integer.MAX_VALUE;
        int rowStart = 0;
        int colStart = Integer.MAX_VALUE;
        int colLimit = 0;


        // now let's compare all key color points we have.
        for (Point adjustedPoint : points.values()) {

            if (adjustedPoint.x < rowLimit) {
                rowLimit = adjustedPoint.x;
            }
            if (adjustedPoint.x > rowStart) {
                rowStart = adjustedPoint.x;
            }
            if (adjustedPoint.y < colStart) {
                colStart = adjustedPoint.y;
            }
            if (adjustedPoint.y > colLimit) {
                colLimit = adjustedPoint.y;
            }
            // if the key color is not present at this position
            if (!ImageUtils.isSameRgb(target.getRGB(
                    adjustedPoint.x + imageLocation.x,
                    adjustedPoint.y + imageLocation.y), key_argb)) {
                return SearchResult.NOT_FOUND;
            }
        }

        // Now check all other points of the template.
        for (int y = 0; y < pattern.getHeight(); y++) {
            for (int x = 0; x < pattern.getWidth(); x++) {
                // calculate position in target image
                int x1 = imageLocation.x + x;
                int y1 = imageLocation.y + y;
                // the key color must not appear outside the key color points
                Point oldPoint = new Point(x, y);
                // Key positions are skipped by the same string key that the map uses; any other
                // pixel equal to the key rejects the location.
                if ((!points.containsKey(oldPoint.toString())) &&
                        ImageUtils.isSameRgb(target.getRGB(x1, y1), key_argb)) {
                    return SearchResult.NOT_FOUND;
                }
                // This counts every pixel that passes, key or not, so a full match adds width
                // times height.
                comparisonCount++;
            }
        }

        SearchResult result = new SearchResult();
        result.found = true;
        result.template = pattern;
        result.location = imageLocation;

        return result;
    }

    /**
     * origin and firstAlt are the first two values in the map's iteration order; secondAlt and
     * thirdAlt are the first two non-key positions of a row-major scan. E.g. for a 3x2 template
     * whose keys (0,0) and (1,0) iterate in that order, the anchors are (0,0), (1,0), (2,0) and
     * (0,1).
     */
    private ContrastPoints getAnchors(TemplateImageApi pattern) {
        if ((pattern.getExtra() != null) && (pattern.getExtra() instanceof ContrastPoints)) {
            return (ContrastPoints) pattern.getExtra();
        }
        Iterator<Point> points = ((Map<String, Point>) pattern.getCache()).values().iterator();
        ContrastPoints result = new ContrastPoints();

        if (points.hasNext()) {
            result.origin = points.next();
            if (points.hasNext()) {
                result.firstAlt = points.next();
            }
        }
        // The object is stored before the scan fills it in, so the stored one also ends up with
        // the alternates. A template with fewer than two non-key pixels leaves the missing
        // alternates null, and match skips their checks.
        pattern.setExtra(result);

        // find the first two points that are not of the key color
        boolean secondAltFound = false;
        for (int y = 0; y < pattern.getHeight(); y++) {
            for (int x = 0; x < pattern.getWidth(); x++) {
                Point point = new Point(x, y);
                if (!((Map<String, Point>) pattern.getCache()).containsKey(new Point(x, y).toString())) {
                    if (secondAltFound) {
                        result.thirdAlt = point;
                        return result;
                    } else {
                        result.secondAlt = point;
                        secondAltFound = true;
                    }
                }
            }
        }
        // fewer than two such points may exist
        return result;
    }

    @Override
    public String getName() {
        return "Contrast";
    }
}
