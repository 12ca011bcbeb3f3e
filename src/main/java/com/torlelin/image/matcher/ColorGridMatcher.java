/*
 * Finds a template in a target image by brightness contrast and weighted centroids.
 * getSamplePoints builds a ColorProfile once per template: each pixel's position and brightness,
 * sorted, plus the non-white count and ten centroid features of the grayscale template. match
 * first compares target brightness at the two ends of that sorted list and picks a polarity. It
 * then computes the same features on the grayscale target region and rejects the location when any
 * feature differs by more than the template's similarity allows.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.SearchResult;
import com.torlelin.image.TemplateImageApi;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class ColorGridMatcher extends AbstractMatcher {

    static private ColorGridMatcher instance = null;

    static public ColorGridMatcher getInstance() {
        if (instance == null) instance = new ColorGridMatcher();
        return instance;
    }

    private ColorGridMatcher() {
    }

    // returns the brightness of a color
    private static int brightness(int argb) {
        // Alpha is ignored and the division truncates; e.g. 0xFF102030 gives (16 + 32 + 48) / 3 =
        // 32.
        return (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff)) / 3;
    }

    @Override
    public SearchResult match(BufferedImage target,
                              TemplateImageApi pattern,
                              Point imageLocation) {
        if (!ImageUtils.fitsAt(pattern.getImage(), imageLocation, target)) {
            return SearchResult.NOT_FOUND;
        }
        ColorProfile profile = getTemplate(pattern);
        int found = -1;
        int min = 255;
        // compare the most significant samples from both ends
        int n = Math.min(profile.samples.length / 6, profile.nonBlankCount);
        boolean invert = false;
        // The brightness at the first and at the last sorted sample seeds the two running values.
        int b1 = brightness(
                target.getRGB(imageLocation.x + profile.samples[0].position.x,
                        imageLocation.y + profile.samples[0].position.y));
        int b2 = brightness(
                target.getRGB(imageLocation.x + profile.samples[profile.samples.length - 1].position.x,
                        imageLocation.y + profile.samples[profile.samples.length - 1].position.y));
        // If the last sample is darker than the first, both values become 255 minus themselves, so
        // the start side is the darker one. The same flip is then applied to every later sample
        // and to the grayscale region.
        if (b2 < b1) {
            invert = true;
            b1 = 255 - b1;
            b2 = 255 - b2;
        }
        if (b1 - 40 >= b2) {
            return SearchResult.NOT_FOUND;
        }
        // n caps the pairs: a 12x12 template with 30 non-white pixels gives min(144 / 6, 30) = 24,
        // and one with no non-white pixels gives 0, which skips the loop. b1 rises to the
        // brightest start-side sample and b2 falls to the darkest end-side sample.
        for (int i = 1; i < n; i++) {
            int g1 = brightness(target.getRGB(imageLocation.x +
                    profile.samples[i].position.x,
                    imageLocation.y +
                            profile.samples[i].position.y));
            int g2 = brightness(target.getRGB(imageLocation.x +
                            profile.samples[profile.samples.length - 1 - i].position.x,
                    imageLocation.y +
                            profile.samples[profile.samples.length - 1 - i].position.y));

            if (invert) {
                g1 = 255 - g1;
                g2 = 255 - g2;
            }

            if (g1 > b1) {
                b1 = g1;
            }
            if (g2 < b2) {
                b2 = g2;
            }
            // For i = 1 to 3 the two sides may overlap by less than 40 levels, so b1 = 120 and b2
            // = 100 passes because 80 < 100. From i = 4 on, b1 must stay strictly below b2, so the
            // same values reject.
            if (i < 4) {
                if (b1 - 40 >= b2) {
                    // NOT ok, definitely not
                    return SearchResult.NOT_FOUND;
                }
            } else {
                if (b1 >= b2) {
                    return SearchResult.NOT_FOUND;
                }
            }
        }

        // The region is the template-sized subimage at imageLocation, grayscaled with the same
        // invert choice as the brightness checks.
        GridFeatures actual = computeFeatures(
                ImageUtils.toGrayscale(
                        target.getSubimage(imageLocation.x, imageLocation.y,
                                pattern.getWidth(), pattern.getHeight()),
                        invert));
        // Each difference is a percentage of the smaller value and passes while similarity +
        // difference is at most 100; similarity 90 with features 10 and 10.5 gives 5%, and 95
        // passes.
        double diff1 = (Math.abs(profile.features.x - actual.x) /
                Math.min(profile.features.x, actual.x)) * 100.0;
        if (pattern.getSimilarity() + diff1 > 100) {
            return SearchResult.NOT_FOUND;
        }
        diff1 = (Math.abs(profile.features.y - actual.y) /
                Math.min(profile.features.y, actual.y)) * 100.0;
        if (pattern.getSimilarity() + diff1 > 100) {
            return SearchResult.NOT_FOUND;
        }
        // the half-image features weigh their difference by 1.2
        diff1 = (Math.abs(profile.features.topX - actual.topX) /
                Math.min(profile.features.topX, actual.topX)) * 100.0;
        // With the 1.2 factor a half feature may differ by at most (100 - similarity) / 1.2
        // percent: at similarity 90, 8% gives 99.6 and passes, while 9% gives 100.8 and fails.
        if (pattern.getSimilarity() + diff1 * 1.2 > 100) {
            return SearchResult.NOT_FOUND;
        }
        diff1 = (Math.abs(profile.features.topY - actual.topY) /
                Math.min(profile.features.topY, actual.topY)) * 100.0;
        if (pattern.getSimilarity() + diff1 * 1.2 > 100) {
            return SearchResult.NOT_FOUND;
        }
        diff1 = (Math.abs(profile.features.bottomX - actual.bottomX) /
                Math.min(profile.features.bottomX, actual.bottomX)) * 100.0;
        if (pattern.getSimilarity() + diff1 * 1.2  > 100) {
            return SearchResult.NOT_FOUND;
        }
        diff1 = (Math.abs(profile.features.bottomY - actual.bottomY) /
                Math.min(profile.features.bottomY, actual.bottomY)) * 100.0;
        if (pattern.getSimilarity() + diff1 * 1.2  > 100) {
            return SearchResult.NOT_FOUND;
        }
        diff1 = (Math.abs(profile.features.leftX - actual.leftX) /
                Math.min(profile.features.leftX, actual.leftX)) * 100.0;
        if (pattern.getSimilarity() + diff1 * 1.2  > 100) {
            return SearchResult.NOT_FOUND;
        }
        diff1 = (Math.abs(profile.features.leftY - actual.leftY) /
                Math.min(profile.features.leftY, actual.leftY)) * 100.0;
        if (pattern.getSimilarity() + diff1 * 1.2  > 100) {
            return SearchResult.NOT_FOUND;
        }
        diff1 = (Math.abs(profile.features.rightX - actual.rightX) /
                Math.min(profile.features.rightX, actual.rightX)) * 100.0;
        if (pattern.getSimilarity() + diff1 * 1.2  > 100) {
            return SearchResult.NOT_FOUND;
        }
        diff1 = (Math.abs(profile.features.rightY - actual.rightY) /
                Math.min(profile.features.rightY, actual.rightY)) *
                100.0;
        if (pattern.getSimilarity() + diff1 * 1.2  > 100) {
            return SearchResult.NOT_FOUND;
        }

        SearchResult result = new SearchResult();
        result.found = true;
        result.template = pattern;
        result.location = imageLocation;

        return result;
    }

    /**
     * Sums the weighted coordinates over every pixel, column by column, then turns each sum into a
     * weighted mean. The visiting order does not change the sums, so the result matches the
     * row-major accumulation in getSamplePoints.
     */
    private GridFeatures computeFeatures(BufferedImage bufferedImage) {

        GridFeatures features = new GridFeatures();
        GridFeatures divisor = new GridFeatures();

        for (int x = 0; x < bufferedImage.getWidth(); x++) {
            for (int y = 0; y < bufferedImage.getHeight(); y++) {
                int segment = bufferedImage.getRGB(x, y);

                accumulatePixel(features, divisor, segment, x, y,
                        bufferedImage.getWidth(), bufferedImage.getHeight());
            }
        }

        normalizeFeatures(features, divisor);

        return features;
    }

    @Override
    public Object getSamplePoints(TemplateImageApi pattern) {
        // One slot per pixel, filled once at index y * width + x, so (1, 2) in a 4-wide template
        // lands at 9. The sort then reorders the slots, so match reads each position from the
        // sample and not from its index.
        ColorSample[] samples = new ColorSample[pattern.getWidth() * pattern.getHeight()];

        GridFeatures features = new GridFeatures();
        GridFeatures divisor = new GridFeatures();

        ColorProfile result = new ColorProfile();
        // Features are taken from the grayscale image, as match() takes those of the target.
        BufferedImage gray = ImageUtils.toGrayscale(pattern.getImage(), false);

        for (int y = 0; y < pattern.getImage().getHeight(); y++) {
            for (int x = 0; x < pattern.getImage().getWidth(); x++) {
                int rgb = pattern.getImage().getRGB(x, y);
                // Only an RGB of exactly 0xffffff counts as blank; alpha is ignored, so a
                // transparent white pixel is blank too.
                if ((rgb & 0xffffff) != 0xffffff) {
                    // not white
                    result.nonBlankCount++;
                }

                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;

                ColorSample sample = new ColorSample();
                sample.position = new Point(x, y);

                sample.color = (r + g + b) / 3;
                samples[y * pattern.getWidth() + x] = sample;

                accumulatePixel(features, divisor, gray.getRGB(x, y), x, y,
                        pattern.getImage().getWidth(), pattern.getImage().getHeight());
            }
        }

        normalizeFeatures(features, divisor);

        Arrays.sort(samples, new PointComparator(this));

        result.samples = samples;
        result.features = features;

        return result;
    }

    /**
     * Each result is sum(coordinate * weight) / sum(weight). A half with no pixels, such as the
     * left half of a one-pixel-wide image, ends as 0.0 / 0.0, which is NaN.
     */
    private static void normalizeFeatures(GridFeatures features,
                                          GridFeatures divisor) {
        // normalize
        features.x /= divisor.x;
        features.y /= divisor.y;
        features.leftX /= divisor.leftX;
        features.leftY /= divisor.leftY;
        features.rightX /= divisor.rightX;
        features.rightY /= divisor.rightY;
        features.topX /= divisor.topX;
        features.topY /= divisor.topY;
        features.bottomX /= divisor.bottomX;
        features.bottomY /= divisor.bottomY;
    }

    /**
     * The weight is the signed ARGB int. Opaque pixels have the top bit set, so weights are
     * negative. The coordinate is widened to double before it is multiplied by the weight.
     */
    private static void accumulatePixel(GridFeatures features,
                                        GridFeatures divisor, int argb,
                                        int x, int y,
                                        int width, int height) {
        // each coordinate is weighted by the raw pixel value
        features.x += (double) x * argb;
        divisor.x += (double) argb;
        features.y += (double) y * argb;
        divisor.y += (double) argb;

        // Integer halving sends the middle column of an odd width to the right: width 5 puts
        // columns 0 and 1 left and 2 to 4 right. Rows split the same way, so every pixel feeds the
        // whole image, one vertical half and one horizontal half.
        if (x < width / 2) {
            features.leftX += (double) x * argb;
            divisor.leftX += (double) argb;
            features.leftY += (double) y * argb;
            divisor.leftY += (double) argb;
        } else {
            features.rightX += (double) x * argb;
            divisor.rightX += (double) argb;
            features.rightY += (double) y * argb;
            divisor.rightY += (double) argb;
        }
        if (y < height / 2) {
            features.topX += (double) x * argb;
            divisor.topX += (double) argb;
            features.topY += (double) y * argb;
            divisor.topY += (double) argb;
        } else {
            features.bottomX += (double) x * argb;
            divisor.bottomX += (double) argb;
            features.bottomY += (double) y * argb;
            divisor.bottomY += (double) argb;
        }
    }


    @Override
    public String getName() {
        return "ColorGrid";
    }


    /**
     * Only a ColorProfile is taken from getExtra. Otherwise it is fetched from getCache and
     * stored with setExtra, replacing whatever was kept there.
     */
    private ColorProfile getTemplate(TemplateImageApi pattern) {
        if ((pattern.getExtra() != null) && (pattern.getExtra() instanceof ColorProfile)) {
            return (ColorProfile) pattern.getExtra();
        }
        ColorProfile profile = (ColorProfile) pattern.getCache();
        pattern.setExtra(profile);
        return profile;
    }

}
