/*
 * Records a device's screen frames into an MP4 file on a separate encode thread, then transcodes
 * the result to OGG. checkFile starts a session: it picks the file, clears the flags, registers
 * this object as a screen listener and starts the encode thread. handleNewScreenData queues each
 * frame with a snapshot of the caption state. finishRecording stops the session, waits on
 * encodeWaiter, unregisters the listener and converts the file. abort and getVersion both end in
 * finishRecording with a 5000 ms timeout. A second checkFile while a session runs throws.
 */
package com.torlelin.device;

import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.image.agent.ImageFileHandler;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.WaitHandle;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class VideoRecorder implements ScreenCaptureListener, ImageFileHandler {
	static Logger _log = Logger.getLogger(VideoRecorder.class);
	/**
	 * Both flags start true, so frames that arrive before checkFile are dropped.
	 */
	private AtomicBoolean aborted = new AtomicBoolean(true);
	private AtomicBoolean stopped = new AtomicBoolean(true);

	/**
	 * Byte limit for the video file, reloaded by setProperties at each start; it defaults to
	 * 100000000.
	 */
	private Long maxFileSize;
	private File videoFile;
	/**
	 * Held weakly so the recorder does not keep the device reachable; checkFile throws
	 * InternalException once the device is gone.
	 */
	private WeakReference<Device> device;
	private VideoEncodeThread encodeThread;
	private long startTime;
	/**
	 * Caption text and the time it was set; each queued frame receives messageState.copy().
	 */
	private final ElementSnapshot messageState = new ElementSnapshot();

	/**
	 * Handed to the encode thread; finishRecording waits on it for at most the given timeout.
	 */
	private final WaitHandle encodeWaiter = new WaitHandle();

	public void setDevice(Device newDevice) {
		device = new WeakReference<Device>(newDevice);
	}

	public WeakReference<Device> getDevice() {
		return device;
	}

	public VideoRecorder(Device newDevice) {
		this.device = new WeakReference<Device>(newDevice);
	}

	/**
	 * Synchronized like handleNewScreenData, so a frame never snapshots a new message paired with
	 * the old time.
	 */
	public synchronized void setMessage(String message) {
		getMessageState().message = message;
		getMessageState().elapsedTime = System.currentTimeMillis();
	}

	@Override
	public boolean checkFile(File file) {
		if (!isStopped()) {
			throw new IllegalStateException("Video is already being recorded");
		}
		setProperties();
		// startTime is set to the constant 1000, not the clock, and is passed into every
		// CachedScreenshot.
		final long videoSpeed = 1000;
		setStartTime(videoSpeed);
		messageState.clear();
		Device d = device.get();
		if (d == null) {
			throw new InternalException(null, "Device is null", InternalException.INTERNAL_ERROR);
		}

		try {
			// With a null file, a temp .mp4 is used. Otherwise ".mp4" is appended when missing:
			// "clip" becomes "clip.mp4", while "clip.MP4" becomes "clip.MP4.mp4" because the check
			// is case-sensitive.
			if (file == null) {
				videoFile = TempFileManager.getInstance().findOrCreateTempFile("video", ".mp4", null, true);
			} else {
				if (!file.getName().endsWith(".mp4"))
					file = new File(file.getAbsolutePath() + ".mp4");
				videoFile = file;
				// createNewFile returns false for an existing file, which is then written over.
				if (!videoFile.createNewFile()) {
					_log.debug("Overriding file: " + videoFile);
				}
			}
			// The flags are cleared only after the file exists, so an IOException from file
			// creation leaves the recorder stopped and ready for another checkFile.
			setStopped(false);
			aborted.set(false);
			// The listener key must match the one passed to removeListener in finishRecording.
			ScreenListenerManager.INSTANCE.addListener(d, "VideoBuilder of " + d, this);

			final boolean briefOnVideo = StudioConfiguration.getInstance2()
					.getBooleanProperty(ProjectProperty.ENABLE_VIDEO_CAPTION);

			encodeThread = new VideoEncodeThread(this, videoFile, encodeWaiter, briefOnVideo);
			encodeThread.start();
			return true;
		} catch (IOException e) {
			_log.error("An error occurred while starting recording", e);
			return false;
		}
	}

	public boolean isStopped() {
		return stopped.get();
	}

	private void setStopped(boolean b) {
		stopped.set(b);
	}

	private void setProperties() {
		// A missing property is replaced by the default and stored back to the configuration; a
		// non-numeric value makes parseLong throw NumberFormatException.
		final String videoMaxSize = StudioConfiguration.getInstance2()
				.getProperty("VideoBuilder.videoMaxSize");
		if (videoMaxSize == null) {
			maxFileSize = 100000000L;
			StudioConfiguration.getInstance2()
					.setProperty("VideoBuilder.videoMaxSize", maxFileSize.toString());
		} else {
			maxFileSize = Long.parseLong(videoMaxSize);
		}
	}

	@Override
	public synchronized void handleNewScreenData(ScreenFrame data) {
		if (videoFile != null) {
			// The size is checked on every frame, even when stopped. Going strictly over the limit
			// ends the recording.
			final long fileSize = videoFile.length();
			if (fileSize > maxFileSize) {
				final String message = "Recording is aborted as the video file size " + fileSize + " has exceeded "
						+ maxFileSize;
				_log.info(message);
				getVersion();
				abort();
				return;
			}
		}

		// Frames without an image, or arriving while stopped or aborted, are dropped.
		if (data.getImage() == null || isStopped() || isAborted()) {
			return;
		}

		ElementSnapshot snapShot = messageState.copy();

		final CachedScreenshot cachedScreenshot = new CachedScreenshot(new CachedImage(data.getImage()),
				data.getTimestamp(), snapShot, startTime);
		if (encodeThread != null) {
			encodeThread.enqueue(cachedScreenshot);
		}
	}

	public synchronized void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void abort() {
		aborted.set(true);
		getVersion();
	}

	boolean isAborted() {
		return aborted.get();
	}

	@Override
	public String getVersion() {
		return finishRecording(5000);
	}

	public String finishRecording(long timeout) {
		// If recording already stopped, this returns the current path, which may be the .ogg from
		// the last run, or null if no session ever started.
		if (isStopped() || videoFile == null) {
			return videoFile == null ? null : videoFile.getAbsolutePath();
		}
		// Frames are still accepted for these 2 seconds, because stopped is set only afterwards.
		ThreadUtils.sleep(2000);

		setStopped(true);
		_log.info("Stopping Video Builder");
		synchronized (encodeWaiter) {
			try {
				// The listener is removed in the finally block whether waiting succeeds, times out
				// or is interrupted.
				encodeWaiter.await(timeout);
				if (!encodeThread.isDone()) {
					_log.error("EncodeThread is not done after timeout");
					return null;
				}
			} catch (InterruptedException e) {
				_log.error("An error occurred while waiting for finishing recording", e);
				return null;
			} finally {
				ScreenListenerManager.INSTANCE.removeListener(device.get(), "VideoBuilder of " + device.get());
			}
		}

		try {
			// The reader feeds a writer to videoFile plus ".ogg", for example video.mp4.ogg.
			// readPacket returns null while packets remain. On any exception, videoFile keeps its
			// MP4 path, and that path is returned.
			IMediaReader reader = ToolFactory.makeReader(videoFile.getAbsolutePath());
			reader.addListener(ToolFactory.makeWriter(videoFile.getAbsolutePath() + ".ogg", reader));
			while (reader.readPacket() == null) {
			}

			videoFile = new File(videoFile.getAbsolutePath() + ".ogg");
		} catch (Exception ex) {
			_log.error("Failed to convert to ogg");
		}
		return videoFile == null ? null : videoFile.getAbsolutePath();
	}

	public ElementSnapshot getMessageState() {
		return messageState;
	}

}
