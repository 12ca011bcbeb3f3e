/*
 * Acknowledges a frame that carries no image data, writing the same bytes as ImageAckSender:
 * marker 61, last image id and current time in milliseconds.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.io.IOException;

class NoChangeAckSender implements AckMessage {
    NoChangeAckSender(final ScreenDataReader owner) {
        this.owner = owner;
    }

    @Override
    public void send(DataOutputStream out) throws IOException {
        out.writeByte(61);
        out.writeLong(owner.retriever.lastImageId);
        out.writeLong(System.currentTimeMillis());
    }

    final ScreenDataReader owner;
}
