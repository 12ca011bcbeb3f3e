/*
 * Turns one frame, sent as a grid of YCrCb chunks, into an image. readFrame reads the slice size,
 * then for each tile a chunk id and a cached flag: a cached chunk comes from the retriever's chunk
 * cache and is drawn by ChunkDrawTask, while a new one is read as Y, Cr and Cb planes, stored in
 * the cache and drawn by YCrCbChunkTask, each task submitted to a shared Parallelizer. After
 * waiting for the tasks it retries deferred draws, then emits the image, flushes the cache and
 * keeps the image for the next frame. The tasks report back through the failed flag, the pending
 * list and outOfMemory.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.ValeriaScreenshotSupplier.ImageRetriever;
import com.torlelin.image.PropertiedImage;
import com.torlelin.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import org.apache.commons.lang3.mutable.MutableObject;

class ChunkedImageDecoder extends ScreenDataReader {
    ChunkedImageDecoder(final ImageRetriever retriever,
            final long lastRequestTime,
            final DataInputStream in,
            final AckQueue ackQueue,
            final Decompressor decodeSettings
    ) {
        super(retriever, lastRequestTime, in, ackQueue);
        this.retriever = retriever;
        this.decodeSettings = decodeSettings;
        this.imageHolder = new MutableObject<BufferedImage>(null);
        this.outOfMemory = new AtomicBoolean(false);
    }

    @Override
    @SneakyThrows
    protected boolean readFrame(final FrameHeader header, final DataInputStream in) {
        final long timeStart = retriever.logElapsed(-1, null);
        // With assertions enabled these checks require bit 0x20000, allow bit 0x10000 and need the
        // low 16 bits to equal 2; for example flags 0x30002 pass and also reset the cache below.
        assert (header.flags & ~0x1ffff) == 131072;
        assert (header.flags & 0xffff) == 2;
        if ((header.flags & 0x10000) != 0) {
            retriever.chunkCache.reset();
        }
        final int sliceWidth = ValeriaScreenshotSupplier.readInt(in); // Read int
        final int sliceHeight = ValeriaScreenshotSupplier.readInt(in); // Read int
        int hitCount = 0;
        int itemsTotal = 0;
        int missCount = 0;
        // The image kept from the previous frame is handed to adaptImage, which returns the image
        // drawn into here.
        final PropertiedImage image = retriever.adaptImage(header, imageHolder.getValue());
        final Parallelizer parallelizer = Parallelizer.getInstance("YCrCb=>RGB_");
        final AtomicBoolean failed = new AtomicBoolean(false);
        in.readByte(); // Read byte ignored
        final List<PendingChunk> pendingChunks = new ArrayList<PendingChunk>();
        // Tiles cover the frame row by row; the last slice is clipped to the frame and then grown
        // by one if it would end on an odd row. Example: height 101, slice 32 gives slices at y 0,
        // 32 and 64 of 32 rows, then at y 96 the slice is clipped to 5 rows, and since 101 is odd
        // it becomes 6, so the loop ends at y 102.
        for (int y = 0; y < header.height; ) {
            int deltaY = sliceHeight;
            if (y + deltaY > header.height) {
                deltaY = header.height - y;
            }
            // slices end on an even row
            if ((y + deltaY & 1) == 1) {
                ++deltaY;
            }
            for (int x = 0; x < header.width; ) {
                int deltaX = sliceWidth;
                if (x + deltaX > header.width) {
                    deltaX = header.width - x;
                }
                // Columns follow the same clip-then-make-even rule as rows.
                if ((x + deltaX & 1) == 1) {
                    ++deltaX;
                }
                final int chunkId = ValeriaScreenshotSupplier.readInt(in); // Read int
                ++itemsTotal;
                // A nonzero byte means the sender treats the chunk as already held here, so no
                // pixel data follows it in the stream.
                boolean chunkPresentInCache = in.readByte() != 0;
                final FrameSizeKey key = new FrameSizeKey(chunkId, deltaX, deltaY);
                YcrcbFrameDecoder chunk =
                        retriever.chunkCache.get(key);
                if (chunkPresentInCache) {
                    // A chunk announced as cached but not found locally is reported through
                    // notifyEvicted and counted as a miss; nothing is drawn for that tile in this
                    // frame.
                    if (chunk == null) {
                        retriever.chunkCache.notifyEvicted(key);
                        ++missCount;
                    } else {
                        final int x0 = x;
                        final int y0 = y;
                        try {
                            parallelizer.submit(new ChunkDrawTask(this, image, deltaY,
                                    deltaX, chunk, x0, y0, pendingChunks));
                            ++hitCount;
                        } catch (Throwable ex) {
                            ValeriaScreenshotSupplier.log.error("Mismatch in sizes of a cached chunk and the expected one;"
                                    + " most probably hash-function results collided",
                                    ex);
                        }
                    }
                } else {
                    final int x0 = x;
                    final int y0 = y;
                    // A new chunk carries a total length and three plane lengths, then the planes
                    // in Y, Cr, Cb order; the total is compared only with assertions enabled.
                    final int lenData = ValeriaScreenshotSupplier.readInt(in); // Read int
                    final int lenY = ValeriaScreenshotSupplier.readInt(in); // Read int
                    final int lenCr = ValeriaScreenshotSupplier.readInt(in); // Read int
                    final int lenCb = ValeriaScreenshotSupplier.readInt(in); // Read int
                    assert lenData == lenY + lenCr + lenCb;
                    final byte[] buffY = readBytes(lenY, in);
                    final byte[] buffCr = readBytes(lenCr, in);
                    final byte[] buffCb = readBytes(lenCb, in);
                    chunk = new YcrcbFrameDecoder();
                    chunk.setParameters(deltaX, deltaY, buffY, buffCr, buffCb,
                            decodeSettings);
                    // The cache total grows by the chunk's size before the entry is stored; the
                    // log below reports that total times 4.
                    retriever.chunkCache.addSize((int)chunk.getSize());
                    retriever.chunkCache.put(key, chunk);
                    parallelizer.submit(new YCrCbChunkTask(this, image, x0, y0, deltaX,
                            deltaY, chunk, failed));
                }
                x += deltaX;
            }
            y += deltaY;
        }
        // Waits, with a 5000 limit, for the submitted tasks before the pending list that
        // ChunkDrawTask fills is read.
        parallelizer.awaitCompletion(5000);
        List<PendingChunk> pendingChunksReplacement = pendingChunks;
        // Retries the deferred draws up to 1000 rounds with a 1 ms sleep between rounds, and stops
        // as soon as a round leaves nothing undrawn.
        for (int i = 0; !pendingChunksReplacement.isEmpty() && i < 1000; ++i) {
            final List<PendingChunk> replacement = new ArrayList<PendingChunk>(
                    pendingChunksReplacement.size());
            for (final PendingChunk pendingChunk : pendingChunks) {
                if (!pendingChunk.applyTo(image)) {
                    replacement.add(pendingChunk);
                }
            }
            if (replacement.isEmpty()) {
                break;
            }
            pendingChunksReplacement = replacement;
            ThreadUtils.sleep(1);
        }
        retriever.logElapsed(timeStart, "Has been building the image: %d ms. Hit rate="
                + hitCount + "/" + itemsTotal + ";|missed|=" + missCount
                + "; |cache|=" + retriever.chunkCache.size() + ", |data|="
                + retriever.chunkCache.getTotalSize() * 4L);
        // A failure in any new-chunk task drops the whole frame: nothing is emitted, the cache is
        // not flushed and imageHolder keeps the previous image.
        if (failed.get()) {
            ValeriaScreenshotSupplier.log.error(
                    "An error occurred in decoding YGrGb cached image which arrived from Valeria screen caster. Aborting.");
            return false;
        }
        emitOutput(image);
        retriever.chunkCache.flush();
        imageHolder.setValue(image);
        // Keeps reading frames only while the retriever is still running.
        return retriever.isRunning();
    }

    private final int expectedFlags = 131072;
    private final int resetFlag = 65536;
    private final Decompressor decodeSettings;
    /**
     * Set by YCrCbChunkTask when drawing a chunk runs out of memory.
     */
    final AtomicBoolean outOfMemory;
    final ImageRetriever retriever;
    /**
     * Image of the last emitted frame, passed to adaptImage when the next frame is built; null
     * before the first frame.
     */
    private final MutableObject<BufferedImage> imageHolder;
}
