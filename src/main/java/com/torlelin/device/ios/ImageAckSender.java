/*
 * Acknowledges a received image by writing the marker byte 61, the retriever's last image id and
 * the current time in milliseconds, each in DataOutputStream's big-endian form.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.io.IOException;

class ImageAckSender implements AckMessage {
    ImageAckSender(final ScreenDataReader owner) {
        this.owner = owner;
    }

    @Override
    public void send(final DataOutputStream out) throws IOException {
        out.writeByte(61);
        out.writeLong(owner.retriever.lastImageId);
        out.writeLong(System.currentTimeMillis());
    }

    final ScreenDataReader owner;
}
