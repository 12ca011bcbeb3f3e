/*
 * Drives one device's screen stream: run first polls the connection for metadata giving the
 * streamer's port, quality and screen size, then loops connecting to that port, negotiating the
 * protocol version, sending the initial screen request and running a pipeline of a receiver stage
 * plus either decode and deliver stages or a single raw stage. When the pipeline's start returns,
 * the socket is closed and a new connection is made while the reader runs. Decoded images are
 * fitted to the known screen size before going to the owner's frame sink. setStop is the single
 * stop switch and aborts the current pipeline.
 */
package com.torlelin.device.ios;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.MessageType;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/*Reads screen data from the Valeria streamer and hands the received frames
to the owner's frame sink through a pipeline of stages.*/
public class ScreenImageReader implements Runnable
{
	final ValeriaJpegScreenshotSupplier owner;
	String deviceId;
	/**
	 * Set once by setStop and never cleared; isRunning, the reconnect loop and every stage loop
	 * read it.
	 */
	private AtomicBoolean stopped;
	/**
	 * -1 until negotiated; ScreenAckSender compares it with 10.1 to decide whether to append
	 * setting changes.
	 */
	double protocolVersion;
	private Pipeline pipeline;
	/**
	 * Set by processImage; publishImage sends it again when a response reports no change.
	 */
	private AtomicReference<BufferedImage> latestImage;
	/**
	 * Set by RawFrameStage and sent by publishImage in raw mode.
	 */
	AtomicReference<byte[]> latestBytes;
	private Dimension screenSize;
	private AtomicInteger port;
	/**
	 * Id from the latest frame header, -1 before any; sent in each connection's initial request
	 * and echoed in every screen ack.
	 */
	long ackId;
	/**
	 * Refresh period last sent to the server, so ScreenAckSender can notice when the device
	 * setting changes.
	 */
	int refreshPeriod;
	
	ScreenImageReader(ValeriaJpegScreenshotSupplier owner, String deviceId)
	{
		this.owner = owner;
		latestImage = new AtomicReference<>();
		latestBytes = new AtomicReference<>();
		stopped = new AtomicBoolean(false);
		ackId = -1L;
		port = new AtomicInteger();
		pipeline = null;
		screenSize = null;
		protocolVersion = -1D;
		refreshPeriod = 0;
		this.deviceId = deviceId;
	}
	
	public boolean isRunning()
	{
		return !stopped.get();
	}
	
	@Override
	public void run()
	{
		try
		{
			// Up to ten metadata attempts; without a port there is nothing to connect to.
			if (fetchMetadata(10))
				readImageChunks();
			else
				ValeriaJpegScreenshotSupplier.log.error("Could not find out the port# listened by process valeria in cloud-agent " + owner.host);
		}
		catch (Throwable t)
		{
			ValeriaJpegScreenshotSupplier.log.error("An error occurred in runLoop().", t);
		}
		finally
		{
			// Runs on every exit path, so the pipeline is aborted and isRunning turns false.
			setStop();
		}
	}

	private void readImageChunks()
	{
		int attempt = 0;
		AckSenderQueue acker = null;
		ValeriaJpegScreenshotSupplier.log.debugLazy(()->"Starting retrieving image chunks from " + owner.host + ":" + port.get() + "; quality=" + owner.quality.get());
		do
		{
			Socket clientSocket = null;
			try
			{
				clientSocket = owner.connection.openSocket(owner.host, port.get());
				DataInputStream in = new DataInputStream(clientSocket.getInputStream());
				DataOutputStream out = new DataOutputStream(clientSocket.getOutputStream());
				// A new ack queue per connection, bound to that connection's output stream and
				// stopped in the finally block.
				acker = new AckSenderQueue(100, out);
				protocolVersion = IosVersionParser.parseVersion(owner.negotiateVersion(in, out));
				// Servers below protocol 9 are skipped: continue runs the finally block and the
				// loop check, reconnecting without counting an attempt.
				if (protocolVersion < 9)
					continue;
				// Reset only after a successful negotiation, so the limit of 10 counts consecutive
				// failures, not the total.
				attempt = 0;
				long lastRequestTime = sendInitialRequest(out);
				pipeline = new Pipeline();
				pipeline.addStage(new ScreenDataReceiver(this, lastRequestTime, in, acker));
				if (owner.device.usesRawFrames())
					addRawStages();
				else
					addDefaultStages();
				pipeline.start();
				out.close();
				in.close();
				clientSocket.close();
			}
			catch (IOException e)
			{
				// E.g. the tenth consecutive I/O failure logs an error and leaves the loop;
				// earlier ones are logged at info and retried at once.
				if (++attempt >= 10)
				{
					ValeriaJpegScreenshotSupplier.log.error(e, "All ", attempt, " attempts to connect to ", owner.host, ":" + port.get(),
							" have failed.");
					break;
				}
				else
					ValeriaJpegScreenshotSupplier.log.info(e, "An I/O exception occurred during attempt#", attempt,
							" to connect to socket ", owner.host, ":", port.get());
			}
			finally
			{
				if (acker != null)
					acker.stop();
				if (clientSocket != null)
				{
					try
					{
						// On the normal path the socket is already closed here; exceptions from
						// closing are ignored.
						clientSocket.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
		} while (isRunning());
	}



	private long sendInitialRequest(DataOutputStream out) throws IOException
	{
		long lastRequestTime = System.currentTimeMillis();
		byte[] sessionIdBuf = ValeriaJpegScreenshotSupplier.intToBytes(owner.device.getSessionId());
		out.writeByte(MessageType.MSG_REQUEST_SCREEN_DATA.getCode());
		out.write(ValeriaJpegScreenshotSupplier.longToBytes(ackId));
		out.write(ValeriaJpegScreenshotSupplier.intToBytes(1000));
		out.writeByte(1);
		out.writeByte(owner.quality.get());  // quality
		out.writeByte(CompressionMethod.JPEG_DONT_CACHE.ordinal()); // DON'T CACHE
		out.write(ValeriaJpegScreenshotSupplier.intToBytes(96));
		out.write(ValeriaJpegScreenshotSupplier.intToBytes(96));
		out.writeByte(owner.device.getColorMode());
		out.writeByte(owner.device.getFilterMode());
		out.write(sessionIdBuf);
		// Records the period sent so that later acks report only real changes.
		out.writeInt(refreshPeriod = (int)owner.device.getRefreshPeriod());
		out.write(owner.device.getFlags());
		out.flush();
		
		// Returns the time after logging, which the receiver stage uses as the start of its first
		// wait.
		return logElapsed(lastRequestTime, "Initial phase: %d ms");
	}

	private void addDefaultStages()
	{
		pipeline.addStage(new ImageDecodeStage(this));
		pipeline.addStage(new ImageDeliverStage(this));
	}
	
	private void addRawStages()
	{
		pipeline.addStage(new RawFrameStage(this));
	}
	
	public void setStop()
	{
		// getAndSet makes the abort and the log happen once, even when several threads call
		// setStop.
		if (!stopped.getAndSet(true))
		{
			if (pipeline != null)
				pipeline.abort(null);
			ValeriaJpegScreenshotSupplier.log.info(()->"Closing image reader for " + deviceId);
		}
	}
	
	/**
	 * Null means no scaling. The stored portrait size is turned to match the image, e.g. screen
	 * 1170x2532 and a 1000x500 image: oriented 500x1000, ratios 2.34 vs 2.532 differ by over 0.01
	 * so an error is logged, and 2532x1170 is returned.
	 */
	private Dimension computeTargetDimension(BufferedImage bi)
	{
		if (screenSize == null)
		{
			ValeriaJpegScreenshotSupplier.log.warn("We do not know the real dimensions of the screen, therefore, we will not scale the received image.");
			return null;
		}
		boolean isPortraitRequired = bi.getWidth() <= bi.getHeight();
		int screenWidth = isPortraitRequired ? bi.getWidth() : bi.getHeight();
		int screenHeight = isPortraitRequired ? bi.getHeight() : bi.getWidth();
		
		if (screenWidth != screenSize.width || screenHeight != screenSize.height)
		{
			double diffFraction = 0.01;
			double widthRatio = screenSize.getWidth() / screenWidth;
			double heightRatio = screenSize.getHeight() / screenHeight;
			if (Math.abs(widthRatio - heightRatio) > diffFraction)
				ValeriaJpegScreenshotSupplier.log.error("The difference between ratios expected vs received is too far: "
						+ screenSize.getWidth() + "/" + screenWidth + "=" + widthRatio
						+ " vs " + screenSize.getHeight() + "/" + screenHeight + "=" + heightRatio);
			return isPortraitRequired ? screenSize : new Dimension(screenSize.height, screenSize.width);
		}
		return null;
	}

	/** 1) Scales a received frame and 2) stores it in the latestImage-object and publishes it */
	final void processImage(BufferedImage bi)
	{
		long lastRequestTime = System.currentTimeMillis();
		Dimension targetDimension = computeTargetDimension(bi);
		if (targetDimension != null)
			try
			{
				bi = ImageUtils.fitInto(bi, targetDimension.width, targetDimension.height);
			}
			catch (Exception e)
			{
				ValeriaJpegScreenshotSupplier.log.error("Failed to scale image from " + bi.getWidth() + "x" + bi.getHeight()
				+ " to " + targetDimension.width + "x" + targetDimension.height, e);
			}
		logElapsed(lastRequestTime, "Image rescaling took %d ms.");
		latestImage.set(bi);
		publishImage();
	}
	
	/**
	 * Synchronized, so the receiver and delivering stage threads hand the sink one frame at a
	 * time.
	 */
	final synchronized void publishImage()
	{
		if (isRunning())
		{
			if (owner.device.usesRawFrames())
				owner.frameSink.onRawFrame(latestBytes.get());
			else
				owner.frameSink.onImage(latestImage.get());
		}
	}
	
	/**
	 * Logs the message with the elapsed ms at trace level and returns now, read again after
	 * logging so the logging cost is left out of the next interval; a negative start or null
	 * message logs nothing.
	 */
	final long logElapsed(long lastRequestTime, String message)
	{
		long now = System.currentTimeMillis();
		if (lastRequestTime >= 0 && message != null)
		{
			StringBuilder el = new StringBuilder();
			Formatter f = new Formatter(el, Locale.US);
			f.format(message, (now - lastRequestTime));
			ValeriaJpegScreenshotSupplier.log.trace(el);
			f.close();
			now = System.currentTimeMillis();
		}
		return now;
	}
	
	/**
	 * Retrieves the port# on which ValeriaScreenshoter is listening for connections.
	 * 
	 * @return true if we have successfully read metadata, or false otherwise.
	 */
	private boolean fetchMetadata(final int maxAttempts)
	{
		Gson gson = new Gson();
		int i;
		// Stops early once the reader is stopped; an I/O error uses up one attempt.
		for (i = 0; i < maxAttempts && !stopped.get(); ++i)
		{
			String json;
			try
			{
				ValeriaJpegScreenshotSupplier.log.debug("Trying to retrieve valeria json-meta-data");
				json = owner.connection.getSerialNumber();
				if (json != null)
					ValeriaJpegScreenshotSupplier.log.debugLazy(()->"valeria json-meta-data=" + json);
			}
			catch (IOException e)
			{
				ValeriaJpegScreenshotSupplier.log.error("screenClient.getOneSlicedImage() ended with an I/O error.", e);
				continue;
			}
			if (json != null)
			{
				// Metadata without the isValeria marker ends the search at once instead of
				// retrying.
				if (!json.contains("isValeria"))
				{
					ValeriaJpegScreenshotSupplier.log.error("screenClient.getOneSlicedImage() returned metadata that was not produced by class ValeriaScreenShoter.");
					return false;
				}
				
				final DataFromValeriaScreenShoter md = gson.fromJson(json, DataFromValeriaScreenShoter.class);
				ValeriaJpegScreenshotSupplier.log.debugLazy(()->"Sliced-image meta-data is as follows: " + md);
				port.set(md.port);
				owner.applyQuality(md.quality, false);
				// Non-positive values are ignored by setDimensions.
				if (null == screenSize)  // We use the size sent in the metadata as a backup.
					setDimensions(md.width, md.height);
				return true;
			}
			ValeriaJpegScreenshotSupplier.log.error("screenClient.getOneSlicedImage() returned null.");
		}
		ValeriaJpegScreenshotSupplier.log.error("screenClient.getOneSlicedImage() failed to return metadata after " + i + " attempts");
		return false;
	}

	protected void setDimensions(int width, int height)
	{
		if (width <= 0 || height <= 0)
			return;
		// Stored portrait, with the smaller side as width, e.g. 2532x1170 becomes 1170x2532.
		screenSize = width < height ? new Dimension(width, height) : new Dimension(height, width);
	}

}
