package com.torlelin.image.matcher;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.SearchResult;
import com.torlelin.image.TemplateImageApi;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;

/**
 * Weighted color similarity in which pixels closer to the center
 * weigh more.
 */
public class AdvanceSimilarityMatcher extends AbstractMatcher {

    /**
     * Band size used when grouping pixels by rate.
     */
    private final static int MIN_COLOR_SAMPLE_RATE = 10;

    private double colorFloor = 0.3;
    private double distanceFloor = 0.2;

    static private AdvanceSimilarityMatcher instance = null;

    static public AdvanceSimilarityMatcher getInstance() {
        if (instance == null) instance = new AdvanceSimilarityMatcher();
        return instance;
    }

    private AdvanceSimilarityMatcher() {
    }

    @Override
    public SearchResult match(BufferedImage target, TemplateImageApi pattern, Point imageLocation) {
        // Tolerance in percent becomes a fraction. At 20, each band's limit is 80% of its
        // cumulative template score.
        double tolerance = pattern.getSimilarity() / 100.0;
        if (!ImageUtils.fitsAt(pattern.getImage(), imageLocation, target)) {
            return SearchResult.NOT_FOUND;
        }
        SimilarityModel m = (SimilarityModel) pattern.getCache();

        // accumulated weighted difference, checked against each band's limit
        double d0 = 0;
        int nl = 0;
        int background = pattern.getMainColor(pattern.getImage());
        // Pixels are consumed in rate order, and d0 is tested after every pixel against the limit
        // of the band that pixel falls in. High-weight pixels reject first.
        for (int i = 0; i < m.bands.size(); i++) {
            MatchStats ms = m.bands.get(i);
            double min = ms.score * (1 - tolerance);
            for (; nl < ms.count; nl++) {
                WeightedPixel p = m.pixels.get(nl);
                double a = getAlpha(pattern.getImage().getRGB(p.position.x, p.position.y));
                // Template pixels below 60% alpha are skipped when the target there differs from
                // the background by more than 0.16.
                if (a < 0.6 &&
                        SimilarityMatcher.colorSimilarity(target.getRGB(imageLocation.x + p.position.x,
                                        imageLocation.y + p.position.y),
                                background) > 0.16) {
                    // mostly transparent template pixel over a pixel unlike the background: skipped
                } else {
                    // d0 grows with colorSimilarity, so that value is used here as a difference: a
                    // larger sum moves toward rejection.
                    d0 += SimilarityMatcher.colorSimilarity(
                            pattern.getImage().getRGB(p.position.x, p.position.y),
                            target.getRGB(imageLocation.x + p.position.x, imageLocation.y + p.position.y)) * p.rate;
                    if (d0 > min) {
                        return SearchResult.NOT_FOUND;
                    }
                }
            }
        }
        // Cached data is cleared on every successful match.
        pattern.setExtra(null);
        SearchResult result = new SearchResult();
        result.found = true;
        result.template = pattern;
        result.location = imageLocation;

        return result;
    }

    /**
     * Alpha scaled to 0..1. Images without alpha report 255, so they give 1.0.
     */
    private static double getAlpha(int rgb) {
        return ((rgb >> 24) & 0xff) / 255.0;
    }

    @Override
    public String getName() {
        return "Advance Similarity";
    }

    /**
     * Weights every pixel by its color difference from the border color and
     * by its closeness to the center, sorts the pixels by weight and groups
     * them into bands holding the cumulative weight.
     *
     * @param pattern the target pattern
     * @return the similarity model of the pattern
     */
    @Override
    public Object getSamplePoints(TemplateImageApi pattern) {
        SimilarityModel result = new SimilarityModel();

        result.averageColor = ImageUtils.getBorderColor(pattern.getImage());

        // For a 10x6 template the center is (5,3) and maxDistance is √34 ≈ 5.83. A 1x1 template
        // gives 0, and dist/maxDistance is NaN.
        int centerX = pattern.getWidth() / 2;
        int centerY = pattern.getHeight() / 2;
        // distance from the center to a corner
        double maxDistance = Math.sqrt(Math.pow(centerX, 2) + Math.pow(centerY, 2));
        for (int y = 0; y < pattern.getImage().getHeight(); y++) {
            for (int x = 0; x < pattern.getImage().getWidth(); x++) {
                // compute color rate and distance rate
                double rateColor = colorFloor +
                        (SimilarityMatcher.colorSimilarity(result.averageColor, pattern.getImage().getRGB(x, y)) * (1 - colorFloor));

                // white pixels count half
                if ((pattern.getImage().getRGB(x, y) & 0xffffff) == 0xffffff) {
                    rateColor /= 2.0;
                }

                double dist = Math.sqrt(Math.pow(Math.abs(x - centerX), 2) + Math.pow(Math.abs(y - centerY), 2));
                // Linear from 1.0 at the center down to distanceFloor at the farthest corner; the
                // floor keeps edge pixels above zero.
                double rateDistance = distanceFloor + (1.0 - (dist / maxDistance)) * (1 - distanceFloor);
                WeightedPixel p = new WeightedPixel();
                p.position = new Point(x, y);
                p.rate = rateColor * rateDistance;
                result.pixels.add(p);
            }
        }
        // high scoring pixels first
        Collections.sort(result.pixels, new RateComparator(this));

        // bands of ten pixels, each scored with the cumulative rate up to its end
        int lastBandEnd = 0;
        double total = 0.0;
        // For 25 pixels the bands end at 10 and 20, and the tail band ends at 25. When the pixel
        // count is an exact multiple of 10, the last full band's pixels go into the tail instead,
        // so no band ever duplicates a count.
        for (int i = MIN_COLOR_SAMPLE_RATE; i < result.pixels.size(); i += MIN_COLOR_SAMPLE_RATE) {
            MatchStats ms = new MatchStats();
            ms.count = i;
            for (int j = i - MIN_COLOR_SAMPLE_RATE; j < i; j++) {
                total += result.pixels.get(j).rate;
                ms.score = total;
            }
            result.bands.add(ms);
            lastBandEnd = i;
        }
        MatchStats ms = new MatchStats();
        ms.count = result.pixels.size();
        for (int j = lastBandEnd; j < result.pixels.size(); j++) {
            total += result.pixels.get(j).rate;
            ms.score = total;
        }
        result.bands.add(ms);
        return result;
    }

}
