/*
 * Converts a frame region stored as planar YCbCr, with one chroma sample per 2x2 block of luma,
 * into packed ARGB ints, and keeps the latest result for getPixels and size. convertRegion runs
 * conversions one at a time per instance and clears the previous array first. On failure it logs
 * with this region's sequence number: an out-of-memory error is rethrown, while other errors
 * return null and leave no pixels.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.STLogger;

import java.util.concurrent.atomic.AtomicLong;

class YuvToRgbConverter implements SizeProvider {

    private static final STLogger log = STLogger.forClass(YcrcbFrameDecoder.class).scoped("valeria");

    /**
     * Shared by all instances, so each converter takes the next number, starting at 1.
     */
    private static final AtomicLong counter = new AtomicLong(0);

    /** actual region data */
    private volatile int[] pixels = null;

    /** sequence number of this region, used in error messages */
    private final long regionId = counter.incrementAndGet();

    public synchronized int[] getPixels() {
        return pixels;
    }

    public int[] convertRegion(final int width, final int height,
                               SizedByteArray yPlane, SizedByteArray cbPlane, SizedByteArray crPlane) {
        synchronized (this) {
            try {
                if (pixels != null) {
                    // Dropping the old array before allocating lets it be collected if memory is
                    // short; after a failed conversion pixels stays null and size reports 0.
                    pixels = null;
                }
                final int[] newPixels = convert(width, height, yPlane, cbPlane, crPlane);
                pixels = newPixels;
                return newPixels;
            } catch (OutOfMemoryError err) {
                log.error("Conversion YCrCb => RGB has failed due to lack of memory", err);
                throw err;
            } catch (Throwable th) {
                log.error("Conversion YCrCb => RGB has failed in region #" + getNum(), th);
                return null;
            }
        }
    }

    private int[] convert(final int width, final int height, SizedByteArray yPlane, SizedByteArray cbPlane, SizedByteArray crPlane) {
        // The output index mirrors the luma index relative to yPlane.offset, so the Y plane must
        // hold exactly width bytes per row.
        final int[] region = new int[width * height];

        {
            int yPosition = yPlane.offset;
            int bottomLineYPosition = yPosition;
            int cbPosition = cbPlane.offset;
            int crPosition = crPlane.offset;

            int lineNumber = 0;

            // Each inner step writes a 2x2 block: two pixels on the current row and two directly
            // below, all sharing one Cb and one Cr sample; width and height are expected to be
            // even.
            while (lineNumber < height) {
                int columnNumber = 0;
                while (columnNumber < width) {
                    // Maps the stored byte to its unsigned value minus 128: byte 0x80 (-128) gives
                    // 0, 0x00 gives -128, 0xFF (-1) gives 127.
                    int cb = cbPlane.array[cbPosition] >= 0 ? -128 + cbPlane.array[cbPosition] : 128 + cbPlane.array[cbPosition];
                    int cr = crPlane.array[crPosition] >= 0 ? -128 + crPlane.array[crPosition] : 128 + crPlane.array[crPosition];

                    // Fixed-point factors scaled by 1024, about 1.402, 0.344, 0.714 and 1.772;
                    // e.g. cr = 100 gives rDiff = 143600 >> 10 = 140.
                    int rDiff = (1436 * cr) >> 10;
                    int gDiff = (352 * cb + 731 * cr) >> 10;
                    int bDiff = (1814 * cb) >> 10;
                    bottomLineYPosition = yPosition + width;

                    int y = toUnsigned(yPlane.array[yPosition]);
                    region[yPosition - yPlane.offset] = toArgb(y, rDiff, gDiff, bDiff);
                    yPosition++;

                    y = toUnsigned(yPlane.array[yPosition]);
                    region[yPosition - yPlane.offset] = toArgb(y, rDiff, gDiff, bDiff);
                    yPosition++;

                    y = toUnsigned(yPlane.array[bottomLineYPosition]);
                    region[bottomLineYPosition - yPlane.offset] = toArgb(y, rDiff, gDiff, bDiff);
                    bottomLineYPosition++;

                    y = toUnsigned(yPlane.array[bottomLineYPosition]);
                    region[bottomLineYPosition - yPlane.offset] = toArgb(y, rDiff, gDiff, bDiff);
                    bottomLineYPosition++;

                    columnNumber += 2;
                    cbPosition++;
                    crPosition++;
                }
                lineNumber += 2;
                // bottomLineYPosition ends at the start of the row after the pair, so the next
                // pair begins there.
                yPosition = bottomLineYPosition;
            }
        }

        return region;
    }

    private int toUnsigned(byte b) {
        return b < 0 ? 256 + b : b;
    }

    private int toArgb(int y, int rDiff, int gDiff, int bDiff) {
        // Each channel is clamped to 0..255 and alpha is forced to 0xff, e.g. y = 200 with rDiff =
        // 140 gives red 255.
        return  Math.max(0, Math.min(255, y + rDiff)) << 16 |
                Math.max(0, Math.min(255, y - gDiff)) << 8 |
                Math.max(0, Math.min(255, y + bDiff)) |
                0xff000000;
    }

    @Override
    public long size() {
        // Counts pixels, not bytes, and is 0 before any conversion or after a failed one.
        return getPixels() == null ? 0 : getPixels().length;
    }

    public long getNum() {
        return regionId;
    }

}
