package com.torlelin.image.agent.blackberry;

import java.io.IOException;

/**
 * Supplies encoded image bytes together with the name of their format.
 */
interface ImageSource {
    /** Get the image bytes. */
    public byte[] getImageBytes();

    /** Get the image format name. */
    public String getFormatName() throws IOException;
}
