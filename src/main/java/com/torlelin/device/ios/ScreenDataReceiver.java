/*
 * First pipeline stage: each call reads one screen-data response, queues an ack for every frame
 * header, and either emits the compressed image bytes downstream or, when the server reports no
 * change, republishes the reader's previous frame. Payloads too short for a header are skipped. An
 * unknown response code or a stopped reader ends the stage.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.MessageType;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

class ScreenDataReceiver extends PipelineStage<Void, byte[]>
{
	private final DataInputStream in;
	private final int maxChunkSize = 256 * 1024;
	final ScreenImageReader reader;
	private long lastRequestTime;
	private final int minHeaderLength = 20;
	private final AckSenderQueue ackQueue;
	
	ScreenDataReceiver(ScreenImageReader owner, long lastRequestTime, DataInputStream in, AckSenderQueue ackQueue)
	{
		reader = owner;
		this.lastRequestTime = lastRequestTime;
		this.in = in;
		this.ackQueue = ackQueue;
	}
	
	protected boolean readFrameData(ScreenImageFrameHeader fh, DataInputStream in) throws IOException, InterruptedException
	{
		assert (fh.flags & ~0x1ffff) == 262144;

		/*
		 * Read JPEG data from network stream.
		 */
		int compressedDataLength = ValeriaJpegScreenshotSupplier.readInt(in);
		byte[] compressedDataBuf = readBytes(compressedDataLength, in);
		emit(compressedDataBuf);
		return true;
	}
	
	@Override
	public boolean process() throws IOException, InterruptedException
	{
		boolean isOk = true;

		byte ch = in.readByte();
		lastRequestTime = reader.logElapsed(lastRequestTime, "Has been waiting for a response: %d ms");

		// Returning false ends this stage; its thread then aborts the whole pipeline.
		if (ch != MessageType.MSG_RESPONSE_SCREEN_DATA.getCode())
		{
			ValeriaJpegScreenshotSupplier.log.warnLazy(()->"Unknown response " + ch);
			return false;
		}
		ValeriaJpegScreenshotSupplier.readLong(in);
		int dataLength = ValeriaJpegScreenshotSupplier.readInt(in);
		
		ValeriaJpegScreenshotSupplier.log.traceLazy(()->"Data length from Valeria streamer=" + dataLength);
		
		// Payloads under 20 bytes carry no frame header; their bytes are drained so the next read
		// starts on a message boundary, e.g. a length of 8 reads and drops 8 bytes.
		if (dataLength < minHeaderLength)
		{
			if (dataLength > 0)
				in.readFully(new byte[dataLength]);
			return isOk && reader.isRunning();
		}
		
		ScreenImageFrameHeader frameHeader = new ScreenImageFrameHeader(reader);
		// Stored on the reader, where ScreenAckSender reads it when the ack is written.
		reader.ackId = ValeriaJpegScreenshotSupplier.readLong(in);

		frameHeader.width = ValeriaJpegScreenshotSupplier.readInt(in);
		frameHeader.height = ValeriaJpegScreenshotSupplier.readInt(in);
		int changedFlag = ValeriaJpegScreenshotSupplier.readInt(in);

		// The ack is queued before the image data is read, so the ack thread can send it while the
		// payload is still arriving.
		ackQueue.addSender(new ScreenAckSender(this));
		
		if (changedFlag > 0)
		{
			frameHeader.flags = ValeriaJpegScreenshotSupplier.readInt(in);
			reader.logElapsed(lastRequestTime, "Has been receiving data: %d ms"); 

			isOk = readFrameData(frameHeader, in);
		}
		else
		{	// server didn't change the image
			reader.publishImage();
			reader.logElapsed(lastRequestTime, "Has been receiving no image change: %d ms");
		}
		return isOk && reader.isRunning();
	}

	@Override
	public int getPriority()
	{
		// Ten is Thread.MAX_PRIORITY.
		return 10;
	}
	protected byte[] readBytes(int size, DataInputStream in) throws IOException
	{
		if (size < 0)
			throw new IOException("Invalid frame data length: " + size);
		// Starts with at most 256 KiB and doubles only when full, capped at size, so a bogus huge
		// length is not allocated up front; e.g. 600000 grows 262144 to 524288 to 600000.
		byte[] barr = new byte[Math.min(size, maxChunkSize)];
		int filled = 0;
		while (filled < size)
		{
			if (filled == barr.length)
				barr = Arrays.copyOf(barr, (int)Math.min((long)size, 2L * barr.length));
			int n = in.read(barr, filled, barr.length - filled);
			// read returns -1 at end of stream; without this check the loop would never finish.
			if (n < 0)
				throw new EOFException();
			filled += n;
		}
		return barr;
	}

}
