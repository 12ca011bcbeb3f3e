/*
 * Dump completion callback that repaints the device screen window.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.CompletionCallback;

class RepaintOnCompleteCallback implements CompletionCallback{
	final HierarchyLoader loader;
	RepaintOnCompleteCallback(HierarchyLoader loader){
		this.loader = loader;
	}
	@Override
	public void complete() {
		loader.toggleListener.screen.repaint();
	}
}
