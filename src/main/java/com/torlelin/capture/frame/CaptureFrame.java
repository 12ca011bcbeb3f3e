package com.torlelin.capture.frame;

import com.torlelin.capture.method.CaptureMethod;

import java.nio.ByteBuffer;

public class CaptureFrame {
	
	private final int frameNo;
	private final long timestamp;
	private final byte[] body;
	private final FrameConfig config;
	private final CaptureMethod captureMethod;
	private final String serialNumber;
	
	/**
	 * Stamps the frame with the current time, leaves the rate null and sets the frame number to
	 * -1.
	 */
	public CaptureFrame(byte[] aBody, int aWidth, int aHeight, int theOrientation, CaptureMethod aCaptureMethod, String aSerialNumber) {
		this(System.currentTimeMillis(), aBody, aWidth, aHeight, theOrientation, null, -1, aCaptureMethod, aSerialNumber);
	}

	public CaptureFrame(byte[] aBody, int aWidth, int aHeight, int theOrientation, int theRate, int frameInd2, CaptureMethod aCaptureMethod, String serialNumber) {
		this(System.currentTimeMillis(), aBody, aWidth, aHeight, theOrientation, Integer.valueOf(theRate), frameInd2, aCaptureMethod, serialNumber);
	}

	/**
	 * The body array is kept as passed, so later writes to it show in this frame and in its
	 * copies.
	 */
	public CaptureFrame(long theTimestamp, byte[] aBody, int aWidth, int aHeight, int theOrientation, Integer theRate, int frameInd2, CaptureMethod aCaptureMethod, String serialNumber) {
		frameNo = frameInd2;
		timestamp = theTimestamp;
		body = aBody;
		config = new FrameConfig(aWidth, aHeight, theOrientation, theRate);
		captureMethod = aCaptureMethod;
		this.serialNumber = serialNumber;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public CaptureMethod getCaptureMethod() {
		return captureMethod;
	}

	public byte[] getBody() {
		return body;
	}

	public FrameConfig getConfig() {
		return config;
	}

	/**
	 * Layout: a 4-byte big-endian metadata length, then the JSON metadata, then the raw body.
	 * Example: 60 bytes of JSON and a 1000-byte body give 1064 bytes that start 00 00 00 3C.
	 */
	public byte[] toJsonBytes() {
		// A null rate is written as 0. The timestamp is written as a JSON string, not a number.
		String metadataString = String.format("{\"config\":{\"width\":%d,\"height\":%d,\"orientation\":%d,\"rate\":%d},\"timestamp\":\"%d\"}", 
				config.getWidth(), 
				config.getHeight(), 
				config.getOrientation(), 
				config.getRate() == null ? 0 : config.getRate(), 
				timestamp);
		
		byte[] metadataBytes = metadataString.getBytes();
		byte[] metadataByteCountBytes = ByteBuffer.allocate(4).putInt(metadataBytes.length).array();
		
		byte[] outputByteArray = new byte[metadataBytes.length + body.length + metadataByteCountBytes.length];
		System.arraycopy(metadataByteCountBytes, 0, outputByteArray, 0, metadataByteCountBytes.length);
		System.arraycopy(metadataBytes, 0, outputByteArray, metadataByteCountBytes.length, metadataBytes.length);
		System.arraycopy(body, 0, outputByteArray, metadataByteCountBytes.length + metadataBytes.length, body.length);

		return outputByteArray;
	}

	/**
	 * Shallow copy: the body array is shared with the original frame.
	 */
	public CaptureFrame copy() {
		return new CaptureFrame(getTimestamp(), getBody(), getConfig().getWidth(), getConfig().getHeight(), getConfig().getOrientation(), getConfig().getRate(), getFrameNo(), getCaptureMethod(), getSerialNumber());
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getFrameNo() {
		return frameNo;
	}

}
