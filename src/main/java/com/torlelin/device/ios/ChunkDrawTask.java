/*
 * Task that draws one chunk taken from the cache at its tile offset; when drawChunk reports it
 * could not draw, it records a PendingChunk in a list shared with the other tasks so the decoder
 * can retry it later.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;

class ChunkDrawTask implements Callable<Void> {
    /**
     * Takes the tile height (deltaY) before its width (deltaX), the reverse of PendingChunk, so
     * callers must keep this order.
     */
    ChunkDrawTask(final ChunkedImageDecoder owner,
            final BufferedImage image,
            final int deltaY,
            final int deltaX,
            final YcrcbFrameDecoder chunk,
            final int x0,
            final int y0,
            final List<PendingChunk> pendingChunks
    ) {
        this.owner = owner;
        this.image = image;
        this.height = deltaY;
        this.width = deltaX;
        this.chunk = chunk;
        this.x0 = x0;
        this.y0 = y0;
        this.pendingChunks = pendingChunks;
    }

    @Override
    public Void call() {
        if (!owner.retriever.drawChunk(image, height, width, chunk, x0, y0)) {
            // Several tasks may add at once, so the shared list is locked while adding.
            synchronized (pendingChunks) {
                pendingChunks.add(new PendingChunk(owner.retriever, chunk, x0, y0,
                        width, height));
            }
        }
        return null;
    }

    final ChunkedImageDecoder owner;
    final BufferedImage image;
    final int height;
    final int width;
    final YcrcbFrameDecoder chunk;
    final int x0;
    final int y0;
    final List<PendingChunk> pendingChunks;
}
