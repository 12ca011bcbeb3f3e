/*
 * Task that writes the pixels of one newly received chunk into the shared image at its tile
 * offset, with width as the scan length. Errors are never rethrown: any error sets the shared
 * failed flag, which makes ChunkedImageDecoder drop the frame, and running out of memory also sets
 * the decoder's outOfMemory flag.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

class YCrCbChunkTask implements Callable<Void> {
    YCrCbChunkTask(final ChunkedImageDecoder owner,
            final BufferedImage image,
            final int x0,
            final int y0,
            final int width,
            final int height,
            final YcrcbFrameDecoder chunk,
            final AtomicBoolean failed
    ) {
        this.owner = owner;
        this.image = image;
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.height = height;
        this.chunk = chunk;
        this.failed = failed;
    }

    @Override
    public Void call() {
        try {
            // chunk.get() supplies the pixels row by row, so it must hold at least width times
            // height values, and the tile must lie inside the image for setRGB to succeed.
            image.setRGB(x0, y0, width, height, chunk.get(), 0, width);
        } catch (OutOfMemoryError ex) {
            ValeriaScreenshotSupplier.log.error("Not enough memory to decompress a chunk", ex);
            owner.outOfMemory.set(true);
            failed.set(true);
        } catch (Throwable e) {
            ValeriaScreenshotSupplier.log.error("An unexpected error occurred while calculating YCrCb=>RGB", e);
            failed.set(true);
        }
        return null;
    }

    final BufferedImage image;
    final int x0;
    final int y0;
    final int width;
    final int height;
    final YcrcbFrameDecoder chunk;
    final AtomicBoolean failed;
    final ChunkedImageDecoder owner;
}
