package com.torlelin.device.ios;

import com.torlelin.image.ImageProperty;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.PropertiedImage;
import com.torlelin.image.agent.MessageType;
import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableInt;

//CHECKSTYLE:OFF
public class ValeriaJpegScreenshotSupplier{
	
	protected static final AbstractLambdaLogger log = AbstractLambdaLogger.getLogger(ValeriaJpegScreenshotSupplier.class);
    
/**
 * Shared frame options with landscape rotation turned off, attached to every frame built here.
 */
private static final Hashtable<String, Object> options = new Hashtable<>(1);
//CHECKSTYLE:OFF
private ScreenImageReader clientTask;
private Future<?> clientFuture;
private boolean qualityChanged = false;
protected String host;
protected int remotePort;
ScreenSettings device;
/**
 * Starts at 20, and only values in (0, 100] are ever stored.
 */
AtomicInteger quality = new AtomicInteger(20);
ValeriaConnection connection;
final Decompressor encoder = Decompressor.create(CompressionMethod.JPEG_DONT_CACHE);
ScreenFrameListener frameSink;

static {
    ImageProperty.ROTATE_IN_LANDSCAPE.putIntoHashtable(options, Boolean.FALSE);
}

protected void start(ScreenSettings device, ScreenFrameListener frameSink, ValeriaConnection connection) {
	startWithDimension(device, frameSink, connection, null);
}

/**
 * Passing null size lets the reader obtain the screen size from the device side.
 */
protected void startWithDimension(ScreenSettings device, ScreenFrameListener frameSink, ValeriaConnection connection, Dimension size) {
	this.device = device;
	this.frameSink = frameSink;
	this.connection = connection;
	connection.connect(host, remotePort);
	this.clientTask = new ScreenImageReader(this, device.getDeviceSerialNumber());
	if(null!=size){
		int width = Double.valueOf(size.getWidth()).intValue();
		int height = Double.valueOf(size.getHeight()).intValue();
		this.clientTask.setDimensions(width, height);
	}else{
		log.debug("Screen size will be retrieved from Valeria.");
	}
	this.clientFuture = TaskExecutor.getInstance().submit("ValeriaClient-"+device.getDeviceSerialNumber(), clientTask);
}

public static PropertiedImage imageToFrame(BufferedImage bi) {
    return ImageUtils.withProperties(bi, options);
}

static long readLong(DataInputStream inputStream) throws IOException {
    ByteBuffer allocate = ByteBuffer.allocate(8);
    byte[] b = new byte[8];
    inputStream.readFully(b);
    return allocate.wrap(b).order(ByteOrder.nativeOrder()).getLong();
}

/**
 * Reads in native byte order, unlike intToBytes, which writes big-endian.
 */
static int readInt(DataInputStream inputStream) throws IOException {
    ByteBuffer allocate = ByteBuffer.allocate(4);
    byte[] b = new byte[4];
    inputStream.readFully(b);
    return allocate.wrap(b).order(ByteOrder.nativeOrder()).getInt();
}


private static byte[] readBytes(DataInputStream in, int length) throws IOException {
    if (length < 0) {
        throw new IOException("Invalid length: " + length);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
    byte[] chunk = new byte[8192];
    int remaining = length;
    while (remaining > 0) {
        int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
        if (n < 0) {
            throw new EOFException();
        }
        out.write(chunk, 0, n);
        remaining -= n;
    }
    return out.toByteArray();
}

/**
 * Big-endian: 0x01020304 becomes bytes 01 02 03 04.
 */
static byte[] intToBytes(int i) {
    byte[] intBuffer = new byte[4];
    writeIntInto(i, 0, intBuffer);
    return intBuffer;
}

/**
 * Writes four bytes into buffer[index..index+3], most significant first.
 */
static void writeIntInto(int i, int index, byte[] buffer) {
    for (int shift = 3 + index; shift >= index; shift--) {
        buffer[shift] = (byte) (i & 0xFF);
        i = i >>> 8;
    }
}

/**
 * Big-endian, most significant byte first.
 */
static byte[] longToBytes(long l) {
    byte[] intBuffer = new byte[8];
    for (int shift = intBuffer.length - 1; shift >= 0; shift--) {
        intBuffer[shift] = (byte) (l & 0xFF);
        l = l >>> 8;
    }
    return intBuffer;
}


/**
 * The frameSink and connection must be set, so calling this before start throws.
 */
public void close() {
    log.debug("Valeria sreenshot-supplier is being closed");
    synchronized (this) {
        if (clientTask!=null) {
            clientTask.setStop();
        }
        if(null!=clientFuture){
        	clientFuture.cancel(false);
        }
        frameSink.setListener(null);
        frameSink.setCallback(null);
        frameSink.release();
        connection.close();
    }
}

public synchronized void setInterval(long interval) {
    device.setRefreshPeriod(interval);
}

protected synchronized boolean isAlive() {
    return clientTask!=null && clientTask.isRunning();
}


protected boolean requestQualityChange(int quality){
	return applyQuality(quality, true);
}


/**
 * Values outside 1..100 are rejected. The change flag is only set when onlyAlter is true and the
 * value differs.
 */
boolean applyQuality(int quality, boolean onlyAlter) {
    if (quality > 0 && quality <= 100) {
        synchronized (this.quality) {
            int prevValue = this.quality.getAndSet(quality);
            if (prevValue != quality && onlyAlter) {
                this.qualityChanged = true;
            }
        }
        return true;
    } else {
        log.errorLazy(() -> "Attempt to set quality=" + quality + " not from range (0, 100]");
        return false;
    }
}

/**
 * Reports a pending change once and then clears it, both under the same lock used when setting it.
 */
boolean takeQualityChange(MutableInt receiver) {
    synchronized (this.quality) {
        if (this.qualityChanged) {
            receiver.setValue(quality.get());
            this.qualityChanged = false;
            return true;
        }

        return false;
    }
}

String negotiateVersion(DataInputStream input, DataOutputStream output) throws IOException {
    output.writeByte(MessageType.MSG_REQUEST_VERSION.getCode());
    output.flush();

    byte responseCode = input.readByte();
    if (responseCode == MessageType.MSG_RESPONSE_VERSION.getCode()) {
        // The 8-byte field is read only to keep the stream in step.
        readLong(input); // position is not used...
        int validLen = readInt(input);
        byte[] strBuffer = readBytes(input, validLen);
        // Decoded with the platform charset; trim drops padding around the version text.
        String versionString = new String(strBuffer).trim();

        log.info(() -> "Working with Valeria version " + versionString);
        return versionString;
    } else {
        log.errorLazy(() -> "Unknown response " + responseCode);
        return null;
    }
}

}
