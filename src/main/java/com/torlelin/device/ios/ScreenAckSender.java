/*
 * Writes a screen ack holding the latest frame's ack id and the current time; for protocol 10.1
 * and above it appends a quality change when one is pending and a refresh-period change when the
 * device's period differs from the one last sent.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

import lombok.SneakyThrows;
import org.apache.commons.lang3.mutable.MutableInt;

/** Class ScreenAckSender takes care of sending out acknowledgement messages,
for the screen-data-receiver that owns it */
class ScreenAckSender implements AckSender
{
	final ScreenDataReceiver receiver;

	ScreenAckSender(ScreenDataReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	@SneakyThrows
	public void send(DataOutputStream out)
	{
		out.writeByte(AckMessageType.SCREEN_ACK.getCode());
		out.writeLong(receiver.reader.ackId);
		out.writeLong(System.currentTimeMillis());
		// Older servers get only the ack itself: one code byte and two longs, 17 bytes.
		if (receiver.reader.protocolVersion >= 10.1)
		{
			MutableInt quality = new MutableInt();
			if (receiver.reader.owner.takeQualityChange(quality))
			{
				ValeriaJpegScreenshotSupplier.log.debugLazy(()->"Valeria-server will be updated about a modification in "
						+ "quality for device#" + receiver.reader.deviceId + " to " + quality.intValue());
				out.writeByte(AckMessageType.MODIFY_QUALITY.getCode());
				out.writeByte(quality.intValue());
			}
			if (receiver.reader.refreshPeriod != receiver.reader.owner.device.getRefreshPeriod())
			{
				ValeriaJpegScreenshotSupplier.log.debugLazy(()->"Valeria-server will be updated about a modification in "
						+ "refresh-period for device#" + receiver.reader.deviceId + " from " + receiver.reader.refreshPeriod
						+ " to " + receiver.reader.owner.device.getRefreshPeriod());
				out.writeByte(AckMessageType.MODIFY_REFRESH_PERIOD.getCode());
				// The assignment records the period just sent, so the same change is not repeated
				// on the next ack.
				out.writeInt(receiver.reader.refreshPeriod = (int)receiver.reader.owner.device.getRefreshPeriod());
			}
		}
	}
}
