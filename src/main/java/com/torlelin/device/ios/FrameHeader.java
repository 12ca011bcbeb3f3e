/*
 * Holds the parsed header of one frame, its width, height and flag bits, which ScreenDataReader
 * fills from the stream and readFrame uses.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.ValeriaScreenshotSupplier.ImageRetriever;

@SuppressWarnings("boxing")
class FrameHeader {
    FrameHeader(final ImageRetriever retriever) {
        this.retriever = retriever;
    }

    final ImageRetriever retriever;
    protected byte[] data;

    /**
     * Image width.
     */
    public int width;

    /**
     * Image height.
     */
    public int height;

    public int flags;

}
