/*
 * Encodes queued screenshots into an MPEG-4 video file on its own thread. Producers call enqueue,
 * and run takes each frame and draws pointer, touch, swipe and pinch markers and, optionally, a
 * message. It then fits the frame into a landscape canvas and writes it with a timestamp relative
 * to the first frame. While the queue is empty, the last frame is written again every 250 ms so
 * the timeline keeps moving. When the loop ends, the writer is closed, done is set and onFinish is
 * resumed.
 */
package com.torlelin.device;

import com.torlelin.imagecache.ImageMarkers;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.WaitHandle;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class VideoEncodeThread extends Thread {
	private final IMediaWriter writer;
	/**
	 * Unbounded queue that enqueue fills from any thread and that only run drains.
	 */
	private BlockingQueue<CachedScreenshot> frameQueue = new LinkedBlockingQueue<CachedScreenshot>();
	private final VideoRecorder recorder;
	private final WaitHandle onFinish;
	private final boolean showMessages;
	/**
	 * Set only after writer.close() has returned, so isDone() true means no more frames will be
	 * written.
	 */
	private AtomicBoolean done = new AtomicBoolean(false);

	public VideoEncodeThread(VideoRecorder recorder, File videoFileName, WaitHandle onFinish, boolean showMessages) {
		this.setName("EncodeThread");
		this.setPriority(Thread.MAX_PRIORITY);
		this.showMessages = showMessages;
		this.recorder = recorder;
		this.onFinish = onFinish;
		// The writer is created here, but its video stream is added in run only once the first
		// frame's size is known.
		writer = ToolFactory.makeWriter(videoFileName.getAbsolutePath());

	}

	public void enqueue(CachedScreenshot pendingFrame) {
		frameQueue.add(pendingFrame);
	}

	@Override
	public void run() {
		// -1 means no frame has been encoded yet; the first frame with an image sets the origin.
		long startTimestamp = -1;
		CachedScreenshot pendingFrame;
		CachedScreenshot lastFrame = null;
		Dimension targetSize = null;
		int videoStreamIndex = 0;
		long lastFrameTime = 0;
		// The loop keeps going while not aborted and either still recording or still holding
		// frames. A stop therefore drains the queue first, while an abort leaves queued frames to
		// be cleared after the loop.
		while (!recorder.isAborted() && (!recorder.isStopped() || !frameQueue.isEmpty())) {
			try {
				if (frameQueue.isEmpty()) {
					// repeat the last frame so the video keeps advancing while no new frames arrive
					pendingFrame = lastFrame;
					if (pendingFrame != null) {
						// The repeated frame is restamped 250 ms after the last encoded frame. For
						// example, a last time of 10,000 gives 10,250, and 10,500 on the next idle
						// pass, because lastFrameTime is updated after each encode.
						pendingFrame.setCreationTimeValue(lastFrameTime + 250);
					}
					ThreadUtils.sleep(250);

				} else {
					// The queue was just seen non-empty and this thread is its only consumer, so
					// this returns a frame without waiting; lastFrame keeps it for idle repeats.
					pendingFrame = frameQueue.poll(250, TimeUnit.MILLISECONDS);
					lastFrame = pendingFrame;
				}
				if (pendingFrame != null &&pendingFrame.getImage() != null) {
					if (startTimestamp < 0) {
						// The origin lies 250 ms before the first frame, so that frame is encoded
						// at 250 ms, not 0.
						startTimestamp = pendingFrame.getCreationTime() - 250;
					}
					// Markers are drawn onto the source image before it is scaled, so they scale
					// with it.
					applyOverlays(pendingFrame);
					if (targetSize == null) {
						// The canvas is always landscape, with the longer side as width; e.g. a
						// 1080x1920 frame gives 1920x1080. The size is fixed by the first frame
						// for the whole video.
						if (pendingFrame.getImage().getWidth() > pendingFrame.getImage().getHeight()) {
							targetSize = new Dimension(pendingFrame.getImage().getWidth(), pendingFrame.getImage().getHeight());

						} else {
							targetSize = new Dimension(pendingFrame.getImage().getHeight(), pendingFrame.getImage().getWidth());
						}
						// The stream is added once, on the first frame, at the canvas size just
						// chosen.
						videoStreamIndex = writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_MPEG4, (int) targetSize.getWidth(),
								(int) targetSize.getHeight());
					}
					// A fresh canvas is made for every frame; pixels not drawn on stay black.
					BufferedImage scaledImage = new BufferedImage((int) targetSize.getWidth(), (int) targetSize.getHeight(),
							BufferedImage.TYPE_3BYTE_BGR);

					// Landscape frames are drawn unscaled at the top-left corner, so a frame
					// larger than the canvas is cropped and a smaller one leaves black margins.
					if (pendingFrame.getImage().getWidth() > pendingFrame.getImage().getHeight()) {
						Graphics newGraphics = scaledImage.getGraphics();
						newGraphics.drawImage(pendingFrame.getImage(), 0, 0, null);
					} else {
						// Portrait frames are scaled to the canvas height and centred. For
						// example, 1080x1920 onto 1920x1080 gives a ratio of 0.5625, a 607x1080
						// image and x = (1920-607)/2 = 656.
						double ratio = (double) scaledImage.getHeight() / pendingFrame.getImage().getHeight();
						int newWidth = (int) (pendingFrame.getImage().getWidth() * ratio);
						int newHeight = (int) (pendingFrame.getImage().getHeight() * ratio);
						int x = (scaledImage.getWidth() - newWidth) / 2;

						Graphics newGraphics = scaledImage.getGraphics();
						newGraphics.drawImage(pendingFrame.getImage(), x, 0, newWidth, newHeight, null);
					}
					if (showMessages) {
						drawMessage(pendingFrame, scaledImage);
					}
					VideoRecorder._log.debug("Adding video frame: " + (pendingFrame.getCreationTime() - startTimestamp));

					// The timestamp is clamped at 0, so a frame stamped before the origin is not
					// given a negative time.
					writer.encodeVideo(videoStreamIndex, scaledImage,
							Math.max(pendingFrame.getCreationTime() - startTimestamp, 0), TimeUnit.MILLISECONDS);
					// Recorded after encoding; the idle branch counts its 250 ms steps from this
					// value.
					lastFrameTime = pendingFrame.getCreationTime();

				}
			} catch (InterruptedException e) {
			} catch (Throwable e) {
				// Any other error on a frame is only logged and the loop moves on. An interrupt is
				// ignored as well, so only the recorder's abort or stop ends the loop.
				VideoRecorder._log.error("An error occurred while processing an image message", e);
			}
		}
		// Frames still queued after an abort are discarded without encoding.
		frameQueue.clear();
		writer.close();
		done.set(true);
		// Waiters are released only after close and done, so they see a finished writer.
		onFinish.resume();
	}

	public boolean isDone() {
		return done.get();
	}

	/**
	 * Frames without a source are left untouched. Each marker is drawn only while the frame's
	 * creation time is less than getSequence() after that event's time. For example, with a
	 * sequence of 500 and a touch at 1,000, frames created before 1,500 show the touch circle.
	 */
	static void applyOverlays(CachedScreenshot pendingFrame) {
		if (pendingFrame.getSource() == null){
			return;
		}
		if (pendingFrame.getSource().point != null && pendingFrame.getCreationTime() - pendingFrame.getSource().pointTime < pendingFrame.getSequence()) {
			// ImageMarkers returns a marked image, and its raster is copied back with setData, so
			// the marker changes the frame's own image.
			pendingFrame.getImage().setData(
					ImageMarkers.drawCircle(pendingFrame.getImage(), pendingFrame.getSource().point, Color.RED).getData());
		}
		if (pendingFrame.getSource().touchPoint!= null	&& pendingFrame.getCreationTime() - pendingFrame.getSource().touchTime < pendingFrame.getSequence()) {
			pendingFrame.getImage().setData(
							ImageMarkers.drawCircleRadius(pendingFrame.getImage(), pendingFrame.getSource().touchPoint, Color.RED,10).getData());
		}
		// Swipe and pinch both measure their age from gestureTime.
		if (pendingFrame.getSource().swipe != null && pendingFrame.getCreationTime() - pendingFrame.getSource().gestureTime < pendingFrame.getSequence()) {
			pendingFrame.getImage().setData(ImageMarkers.drawArrowWithHead(pendingFrame.getImage(), pendingFrame.getSource().swipe.getStart(),
					pendingFrame.getSource().swipe.getEnd(), true,10,Color.RED).getData());
		}
		if (pendingFrame.getSource().pinch != null && pendingFrame.getCreationTime() - pendingFrame.getSource().gestureTime < pendingFrame.getSequence()) {
			pendingFrame.getImage().setData(ImageMarkers.drawArrowPair(pendingFrame.getImage(), pendingFrame.getSource().pinch.getStart(),
					pendingFrame.getSource().pinch.getEnd(),pendingFrame.getSource().pinch.getReflectedEnd(),pendingFrame.getSource().pinch.isEnabled(),true,10,Color.RED).getData());
		}
	}

	/**
	 * Draws the source message in white on a black box near the bottom-left of the scaled canvas,
	 * but only while the frame is less than getSequence() after elapsedTime; an empty or null
	 * message draws nothing.
	 */
	static void drawMessage(CachedScreenshot pendingFrame, BufferedImage scaledImage) {
		String message = pendingFrame.getSource().message;
		if (message != null && !message.isEmpty() &&
				pendingFrame.getCreationTime() - pendingFrame.getSource().elapsedTime < pendingFrame.getSequence()) {
			int imageWidth = scaledImage.getWidth();
			int imageHeight = scaledImage.getHeight();

			Graphics2D g2d = scaledImage.createGraphics();
			g2d.drawImage(scaledImage, 0, 0, null);

			// Set font
			int fontSize = imageWidth / 30;
			// The font size is a thirtieth of the canvas width, e.g. 64 on a 1920-wide canvas.
			g2d.setFont(new Font("Serif", Font.BOLD, fontSize)); // Set font size

			FontMetrics fontMetrics = g2d.getFontMetrics();
			int x = 10; // Position X
			// The baseline sits one text height plus 50 px above the bottom; e.g. a canvas height
			// of 1080 with a text height of 75 gives y = 955.
			int y = imageHeight - fontMetrics.getHeight() - 50; // Position Y (bottom with margin)

			// Background for text (black box)
			Rectangle2D bounds = fontMetrics.getStringBounds(message, g2d);
			g2d.setColor(Color.BLACK); // Background color
			// The box starts 5 px left of x and 5 px above the ascent line and is 10 px wider and
			// taller than the string bounds, leaving a 5 px margin around the text.
			g2d.fillRect(x - 5, y - fontMetrics.getAscent() - 5, (int) bounds.getWidth() + 10, (int) bounds.getHeight() + 10); // Draw background

			// Draw white text over
			g2d.setColor(Color.WHITE); // Text color
			g2d.drawString(message, x, y); // Draw the text

			g2d.dispose();
		}
	}
}
