/*
 * Reads one length-prefixed compressed image per frame from the stream, decompresses it with the
 * given decompressor, attaches the shared image hints and emits the result downstream.
 */
package com.torlelin.device.ios;

import com.torlelin.image.ImageUtils;

import java.io.DataInputStream;
import java.io.IOException;

class ImageChunkReceiver extends ScreenDataReader
{
	private final int maxChunkSize = 256 * 1024;
	final ValeriaScreenshotSupplier.ImageRetriever retriever;
	final Decompressor decompressor;
	
	ImageChunkReceiver(ValeriaScreenshotSupplier.ImageRetriever retriever, long lastRequestTime,
		DataInputStream in, AckQueue ackQueue, Decompressor decompressor)
	{
		super(retriever, lastRequestTime, in, ackQueue);
		this.retriever = retriever;
		this.decompressor = decompressor;
	}
	
	@Override
	protected boolean readFrame(FrameHeader fh, DataInputStream in) throws IOException, InterruptedException
	{
		// Checked only when assertions are enabled: the flag bits above the low 17 must equal
		// exactly 262144.
		assert (fh.flags & ~0x1ffff) == 262144;

		/*
		 * Read the compressed image from the network stream and decode it.
		 */
		int compressedDataLength = ValeriaScreenshotSupplier.readInt(in);
		// The whole compressed payload is read before decompression starts, so the stream is left
		// at the next message.
		byte[] compressedImage = readBytes(compressedDataLength, in);
		emitOutput(ImageUtils.withProperties(decompressor.decompressImage(compressedImage, 0, compressedDataLength),
				ValeriaScreenshotSupplier.imageHints));
		// Always true, so a frame read here never stops the reader by itself.
		return true;
	}
}
