package com.torlelin.device.android;

import com.torlelin.image.ImageUtils;
import com.torlelin.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

// task for reading the screenDraw and decoding it
class ScreenDrawImageReader extends Thread {

	private BufferedImage lastImage = null;
	/**
	 * Capacity 1 holds at most one pending draw, so a producer blocks (in short polls) until the
	 * reader takes the previous one.
	 */
	private final BlockingQueue<ScreenDraw> drawQueue = new ArrayBlockingQueue<ScreenDraw>(1);
	/**
	 * Capacity 1 means a decoded image waits here for a consumer; if none comes within two seconds
	 * the image is dropped.
	 */
	private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<BufferedImage>(1);
	private boolean running = false;
	
	final UiAutomatorScreenClient owner;

	public ScreenDrawImageReader(UiAutomatorScreenClient owner) {
		this.owner = owner;
		setName("ImageReader " + owner.device);
		setDaemon(true);
	}

	/**
	 * Ignored while screenshots are disabled; otherwise waits with no timeout until the draw is
	 * queued or the owner stops.
	 */
	public void submitDraw(ScreenDraw newDraw) {
		if (owner.screenshotEnabled)
			offerUntil(drawQueue, newDraw, -1); 
	}
	
	/**
	 * Returns null if the owner stops before an image arrives.
	 */
	public BufferedImage takeImage() throws InterruptedException {
		return pollUntilStopped(imageQueue);
	}
	
	/**
	 * Polls every 50 ms; true once the first screenshot-bearing draw has been handled, false after
	 * the timeout in milliseconds.
	 */
	public boolean awaitRunning(long timeout) {
		long start = System.currentTimeMillis();
		
		while (!running) {
			ThreadUtils.sleep(50);
			
			if (System.currentTimeMillis() - start > timeout)
				return false;
		}
		
		return true;
	}
	
	@Override
	public void run() {
		while (!owner.stopped.get()) {

			try {
				BufferedImage res = null;
				// Null only when the owner stopped while waiting.
				owner.screenDraw = pollUntilStopped(drawQueue);
				if (owner.screenDraw != null && owner.screenDraw.doesBearsScreenShot()) {
					if (owner.screenDraw.getInstractions() != null) {
						if (owner.screenDraw.isReset()) {
							res = UiAutomatorScreenClient.decodeDraw(owner.screenDraw, false);
						} else {
							// Partial draws paint onto the previous image in place, so lastImage
							// must already hold a full frame from a reset draw.
							BufferedImage tempRes = lastImage;
							for (int i = 0; i < owner.screenDraw.getInstractions().length; i++) {
								DrawInstraction draw = owner.screenDraw.getInstractions()[i];
								if (!draw.isSame()) {
									BufferedImage partial;
									partial = ImageIO.read(new ByteArrayInputStream(draw.getData()));
									// Segments arrive at a reduced size; rate scales both the
									// segment and its offset back to full size. For example, with
									// rate 2 a 100x50 segment at (10,20) is drawn as 200x100 at
									// (20,40).
									if (owner.screenDraw.getRate() != 1) {
										partial = ImageUtils.resizeImage(partial, partial.getWidth() * owner.screenDraw.getRate(), partial.getHeight()
												* owner.screenDraw.getRate());
									}
									tempRes.getGraphics().drawImage(partial, draw.getX() * owner.screenDraw.getRate(), draw.getY() * owner.screenDraw.getRate(), null);
								}
							}
							res = tempRes;
						}
						// Stored before rotation so later partial updates paint in unrotated
						// coordinates.
						lastImage = res;
						
						res = owner.applyRotation(res);
						offerUntil(imageQueue, res, 2000L);
					}
					running = true;
				} else
					ThreadUtils.sleep(100);
			} catch (Exception e) {
				// A failure after stop is treated as shutdown and ends the thread; any other
				// failure is logged and the loop resumes after a short pause.
				if (owner.stopped.get()) {
					UiAutomatorScreenClient._log.info("stop ImageReader thread");
					return;
				}
				UiAutomatorScreenClient._log.error("ImageReader thread Exception", e);
				UiAutomatorScreenClient._log.info("continue ImageReader thread");
				ThreadUtils.sleep(150);
			}
		}
	}
	
	public void requestStop() {
		owner.stopped.set(true);
	}
	
	/**
	 * A timeout of zero or less means wait until the value is taken or the owner stops; a positive
	 * timeout gives up quietly and drops the value.
	 */
	private <T> void offerUntil(final BlockingQueue<T> queue, final T newValue, final long timeout) {
		try {
			long start = System.currentTimeMillis(); 
			
			while (!(owner.stopped.get() || queue.offer(newValue, 50, TimeUnit.MILLISECONDS))) {
				if (timeout > 0 && System.currentTimeMillis() >= start + timeout)
					return;
			}
		} catch (InterruptedException e) {
			UiAutomatorScreenClient._log.error("interruptablePut() is interrupted", e);
		}
	}
	
	/**
	 * Polls in 50 ms steps so a stop request is noticed within about that time.
	 */
	private <T> T pollUntilStopped(final BlockingQueue<T> queue) throws InterruptedException {
		T res = null;
		
		while (!owner.stopped.get() && res == null) {
			res = queue.poll(50, TimeUnit.MILLISECONDS);
		}
		
		return res;
	}
}
