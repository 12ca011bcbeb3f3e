/*
 * Background thread that polls a queue of ImageWrapper items and saves each to file, checking heap
 * headroom before every poll. Producers add to the public queue; setting stop ends the loop after
 * the current pass.
 */
package com.torlelin.recorder;

import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ReporterFacade;

import java.util.concurrent.LinkedBlockingQueue;

class ImageWriterThread extends Thread {
	public LinkedBlockingQueue<ImageWrapper> queue = new LinkedBlockingQueue<ImageWrapper>();
	public boolean stop = false;
	public ImageWriterThread() {
		super("WriterThread");
	}

	@Override
	public void run() {
		while (!stop) {            
			// Headroom is the heap still obtainable: max minus total allocated plus free, in units
			// of 1,000,000 bytes. Below 10, the reporter is shut down and the thread exits,
			// leaving queued images unwritten.
			long freeMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() +  Runtime.getRuntime().freeMemory();
			freeMemory = freeMemory / 1000000;
			// Stop writing once less than about 10 MB of heap is left
			if (freeMemory < 10) {
				setPriority(MAX_PRIORITY);
				ReporterFacade.getInstance().shutdown();
				return;
			}

			ImageWrapper wrapper = queue.poll(); 
			if (wrapper == null) {
				try {
					// An empty queue is polled again every 100 ms; an interrupt during that wait
					// ends the thread.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			long t = System.currentTimeMillis();
			wrapper.saveToFile();
			Log4jConfig.getLogger(getClass()).debug("Image writing time: " + (System.currentTimeMillis() - t));
			System.gc();
			Log4jConfig.getLogger(getClass()).debug("Queue size: " + queue.size());
		}
	}
}
