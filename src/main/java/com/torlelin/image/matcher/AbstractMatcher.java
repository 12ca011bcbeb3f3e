/*
 * Base for the matchers: it holds the comparison count that subclasses raise and that reset sets
 * back to zero. It also supplies default sample points, which are the template pixels whose RGB
 * equals the template's main color.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageMatcher;
import com.torlelin.image.TemplateImageApi;

import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractMatcher implements ImageMatcher {

    /**
     * Static, so the count that getComparisonCount reports is shared by all matchers and all threads.
     */
    protected static long comparisonCount = 0;

    @Override
    public long getComparisonCount() {
        return comparisonCount;
    }

    @Override
    public void reset() {
        comparisonCount = 0;
    }

    @Override
    public Object getSamplePoints(TemplateImageApi template) {
        // Insertion order keeps the points in row-major scan order, keyed by Point.toString so
        // callers can test a position by its string.
        Map<String, Point> result = new LinkedHashMap<>();
        // The alpha byte is masked off on both sides, so only the RGB bytes are compared.
        int keyColor = template.getMainColor() & 0xffffff;
        for (int y = 0; y < template.getImage().getHeight(); y++)
            for (int x = 0; x < template.getImage().getWidth(); x++) {
                if (keyColor == (template.getImage().getRGB(x, y) & 0xffffff)) {
                    Point p = new Point(x, y);
                    result.put(p.toString(), p);
                }
            }
        return result;
    }
}
