/*
 * A chunk draw that did not succeed in its task, kept with its target position and size so the
 * decoder can retry it; applyTo repeats the same drawChunk call and returns whether it drew this
 * time.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.ValeriaScreenshotSupplier.ImageRetriever;

import java.awt.image.BufferedImage;

class PendingChunk {
    PendingChunk(final ImageRetriever retriever,
            final YcrcbFrameDecoder chunk,
            final int x0,
            final int y0,
            final int width,
            final int height
    ) {
        this.retriever = retriever;
        this.chunk = chunk;
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.height = height;
    }

    boolean applyTo(final BufferedImage image) {
        return retriever.drawChunk(image, height, width, chunk, x0, y0);
    }

    final ImageRetriever retriever;
    YcrcbFrameDecoder chunk;
    int x0;
    int y0;
    int width;
    int height;
}
