/*
 * Finds one named element on a device screen by running several searchers that all write into one
 * shared SearchOutcome. identify looks the element up, queues image-match and OCR tasks on one
 * runner and native-locator and hybrid tasks on another, and then runs them. In synchronous mode
 * the native runner goes first, and the image runner runs only when the native pass leaves no
 * region. Otherwise both kinds share one runner and start together, and the outcome is returned
 * after a bounded wait.
 */
package com.torlelin.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.ElementWaiter;
import com.torlelin.imagestudio.model.ProjectSettings;

import org.apache.log4j.Logger;

public class ImageIdentifier {

	private static Logger _log = Logger.getLogger(ImageIdentifier.class);

	/**
	 * Looks up the element and runs the native, hybrid, image and OCR
	 * searchers that apply to it and to the device type.
	 */
	public SearchOutcome identify(
			ImageSearchService imageSearchService,
			DeviceControl deviceControl, 
			String location, 
			String name, 				
			BufferedImage scene, 
			Rectangle sceneRect, 
			final int index, 
			boolean veryPartial, 
			long threshold, 
			boolean synchronous, 
			boolean skipRegion, 
			String words, 
			boolean countOnly, 
			Rectangle searchRect, 
			ProjectSettings projectSettings, 
			String hybridTitle,
			ElementWaiter elementWaiter
			)
	{
		long now = System.currentTimeMillis();
		_log.debug("(" + (System.currentTimeMillis() - now) + ") start identify");
		SearchRunner nativeRunner = new SearchRunner(); 
		SearchRunner imageSearcherRunner = new SearchRunner();
		
		// When not synchronous, both variables point at one runner, so image and OCR tasks start
		// alongside the native ones and the image block at the end finds nothing left to run.
		if (synchronous==false){
			imageSearcherRunner = nativeRunner;
		}
		
		ImageElement i = imageSearchService.findEnabledObject(location,name);
		// Every searcher receives this same object and reports through it, so whichever one
		// finishes with a region supplies it.
		SearchOutcome outcome = new SearchOutcome();
		if (i == null)
		{
			throw new RuntimeException("No complex object was found: " + location + "\\" + name);
		}
		if (i.isImagesEnabled() && scene != null) {
			ImageSearcher s = new ImageSearcher(deviceControl, i, scene,
					sceneRect, index, veryPartial, outcome, countOnly,
					searchRect);
			imageSearcherRunner.addThread(s);
		}
		if (i.isTextEnabled() && scene != null) {
			OcrSearchTask s = new OcrSearchTask(deviceControl, i, scene,
					sceneRect, index, veryPartial, outcome, words, countOnly,
					searchRect, projectSettings);
			imageSearcherRunner.addThread(s);
		}

		NativeFinderThread nativeFinder =null ;
		// Because && binds tighter than ||, this reads as four pairs: Android native, iOS on IOS
		// or IOS_APP, BB, and WP8; the native finder is queued if any pair matches.
		if ((i.isNativeEnabled() && deviceControl.getDeviceType() == DeviceType.ANDROID)
				|| (i.isIosEnabled())
				&& (deviceControl.getDeviceType() == DeviceType.IOS || deviceControl
						.getDeviceType() == DeviceType.IOS_APP)
				|| (i.isBbEnabled() && deviceControl
						.getDeviceType() == DeviceType.BB)
				|| (i.isWpEnabled()
						&& deviceControl.getDeviceType() == DeviceType.WP8)) {
				nativeFinder = new NativeFinderThread(deviceControl, i, scene,
						sceneRect, index, veryPartial, outcome, skipRegion,
						countOnly,searchRect, projectSettings, elementWaiter);
			nativeRunner.addThread(nativeFinder);
		}
		HybridSearcher hybridSearch = null;
		// Hybrid search needs a web-enabled element and applies only to Android, IOS, IOS_APP and
		// WP8 devices.
		if (i.isWebEnabled()
				&& (deviceControl.getDeviceType() == DeviceType.ANDROID
						|| deviceControl.getDeviceType() == DeviceType.IOS
						|| deviceControl.getDeviceType() == DeviceType.IOS_APP
						|| deviceControl
								.getDeviceType() == DeviceType.WP8)) {
			hybridSearch = new HybridSearcher(deviceControl, i, scene, sceneRect,
					index, veryPartial, outcome, skipRegion, countOnly,
					searchRect, projectSettings, hybridTitle, elementWaiter);
			nativeRunner.addThread(hybridSearch);
		}
		if (nativeRunner.hasThreads()) {
			nativeRunner.startAll();
			if (synchronous == true) {
				// The native wait is at least a minute: a threshold of 5000 ms still waits up to
				// 60000 ms, while 90000 ms is used as given.
				nativeRunner.waitForResult(Math.max(threshold, 60 * 1000),
						outcome);
			} else {
				nativeRunner.joinAll(threshold);
				// After the shared join, the native and hybrid threads each get up to 20 more
				// seconds; an interrupt ends that extra wait early and the method carries on.
				if (nativeFinder!=null){
					long start=System.currentTimeMillis();
					try {
						nativeFinder.join(20*1000);
					} catch (InterruptedException e) {						
					}
					_log.debug("Native delay: "+(System.currentTimeMillis()-start));
				}
				if (hybridSearch!=null){
					long start=System.currentTimeMillis();
					try {
						hybridSearch.join(20*1000);
					} catch (InterruptedException e) {						
					}
					_log.debug("Hybrid delay: "+(System.currentTimeMillis()-start));
				}
			}
			// In synchronous mode a found region ends the search here; otherwise the image runner
			// gets its own threshold-long wait.
			if (outcome.getRegion() != null || synchronous ==false) {
				return outcome;
			}
		}

		if (imageSearcherRunner.hasThreads()) {
			imageSearcherRunner.startAll();
			imageSearcherRunner.waitForResult(threshold, outcome);
		}
		return outcome;
	}

}
