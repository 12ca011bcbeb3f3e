/*
 * Reads one screen response per processNext call from the device stream and turns it into a frame,
 * a no-change notice or skipped bytes. After the message type it reads a long and a payload
 * length; a payload of at least 20 bytes holds the image id, width, height and a header data
 * count, and a positive count brings the flags and hands decoding to the subclass's readFrame.
 * Each frame or no-change answer queues an acknowledgement on the shared AckQueue before it is
 * handled. lastRequestTime carries timing between calls for the elapsed-time logs, and readBytes
 * reads large blocks in pieces.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.ValeriaScreenshotSupplier.ImageRetriever;
import com.torlelin.image.agent.MessageType;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

abstract class ScreenDataReader extends ValeriaPipelineStage<Void, BufferedImage> {

    protected ScreenDataReader(final ImageRetriever retriever,
            final long lastRequestTime,
            final DataInputStream in,
            final AckQueue ackQueue
    ) {
        this.retriever = retriever;
        this.lastRequestTime = lastRequestTime;
        this.in = in;
        this.ackQueue = ackQueue;
    }

    @Override
    public boolean processNext() throws IOException, InterruptedException {
        // With no listener nothing is read from the stream, so data waits in the socket until a
        // consumer is set.
        if (retriever.owner.screenListener == null) {
            ValeriaScreenshotSupplier.log.debug("Skip requesting a new screenshot because there is no consumer of it");
            return retriever.isRunning();
        }
        // the first byte is always the message type
        final byte reponse = in.readByte();
        lastRequestTime = retriever.logElapsed(lastRequestTime,
                "Has been waiting for a response: %d ms");
        boolean didReadFrame = true;
        if (reponse == MessageType.MSG_RESPONSE_SCREEN_DATA.getCode()) {
            ValeriaScreenshotSupplier.readLong(in); // Read long
            int length = ValeriaScreenshotSupplier.readInt(in); // Read int
            ValeriaScreenshotSupplier.log.debug("Data length from Valeria streamer=" + length);

            // The header fields are an 8-byte id and three 4-byte ints, 8 + 4 + 4 + 4 = 20,
            // matching headerSize.
            if (length >= headerSize) {
                final FrameHeader header = new FrameHeader(retriever);
                retriever.lastImageId = ValeriaScreenshotSupplier.readLong(in); // Read long
                header.width = ValeriaScreenshotSupplier.readInt(in); // Read int
                header.height = ValeriaScreenshotSupplier.readInt(in); // Read int

                final int headerDataBytes = ValeriaScreenshotSupplier.readInt(in); // Read int
                if (headerDataBytes > 0) {
                    header.flags = ValeriaScreenshotSupplier.readInt(in); // Read int
                    retriever.logElapsed(lastRequestTime,
                            "Has been receiving data: %d ms");
                    // The image is acknowledged before it is decoded, so the sender is answered
                    // even if readFrame fails.
                    ackQueue.enqueue(new ImageAckSender(this));
                    didReadFrame = readFrame(header, in);
                } else {
                    ackQueue.enqueue(new NoChangeAckSender(this));
                    // The lock check only logs; any error from it is ignored so it cannot stop the
                    // no-change path.
                    if (retriever.owner.device instanceof AppiphoneDevice) {
                        AppiphoneDevice d = (AppiphoneDevice)retriever.owner.device;
                        try {
                            if ("locked".equals(d.getScreenStreamer().getUiAutomation().getDeviceLanguage())) {
                                ValeriaScreenshotSupplier.log.info("The device is locked. A black image must be presented -- SA-12392");
                            }
                        } catch (Throwable e) {
                        }
                    }
                    retriever.notifyListener();
                    retriever.logElapsed(lastRequestTime,
                            "Has been receiving no image change: %d ms");
                }
            } else if (length > 0) {
                // A payload shorter than the header is read and discarded to keep the stream
                // aligned; zero or negative lengths read nothing.
                in.readFully(new byte[length]);
            }
        } else {
            ValeriaScreenshotSupplier.log.error("Unknown response " + reponse); // $NON-NLS-1$
            // An unknown message type stops the loop, since the stream position can no longer be
            // trusted to be aligned.
            didReadFrame = false;
        }
        return didReadFrame && retriever.isRunning();
    }

    protected abstract boolean readFrame(final FrameHeader header,
            final DataInputStream in
    ) throws IOException, InterruptedException;

    @Override
    public int getPriority() {
        return 10;
    }

    /**
     * Up to 65536 bytes are read into one exact buffer; larger counts are read in 64 KiB blocks,
     * e.g. 150000 as 65536, 65536 and 18928, so memory grows only as data arrives. A negative
     * count throws IOException and a short stream throws EOFException from readFully.
     */
    protected byte[] readBytes(int count, final DataInputStream in)
            throws IOException {
        if (count < 0) {
            throw new IOException("Invalid data length: " + count);
        }
        final int blockSize = 1 << 16;
        if (count <= blockSize) {
            byte[] buffer = new byte[count];
            in.readFully(buffer);
            return buffer;
        }
        // grow the buffer only as the data actually arrives
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(blockSize);
        final byte[] block = new byte[blockSize];
        int remaining = count;
        while (remaining > 0) {
            final int n = Math.min(remaining, blockSize);
            in.readFully(block, 0, n);
            buffer.write(block, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    private long lastRequestTime;
    final ImageRetriever retriever;
    private final int headerSize = 20;
    private final DataInputStream in;
    private final AckQueue ackQueue;
}
