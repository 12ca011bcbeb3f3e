package com.torlelin.image.agent.appiphone;

import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.CompletionCallback;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.utils.ProgressListener;

/**
 * The worker that fills a web view's content into the dump tree (see WebDumpWorker).
 */
public class WebViewDumpWorker extends WebDumpWorker {

	public WebViewDumpWorker(DumpTreeOverlay context, AbstractIosDevice device, CompletionCallback completion,
			UiNode dump, ProgressListener listener) {
		super(context, device, completion, dump, listener);
	}

	public WebViewDumpWorker(DumpTreeOverlay context, AbstractIosDevice device, CompletionCallback completion,
			UiNode dump, int index, ProgressListener listener, UiNode elementDump) {
		super(context, device, completion, dump, index, listener, elementDump);
	}
}
