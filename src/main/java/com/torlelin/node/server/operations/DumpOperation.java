/*
 * Handles a dump request: it resets the device, starts a dump that fills a tree overlay, and waits
 * a bounded time for the web part to finish. It then serializes the tree, stores it in the shared
 * cache under a new id and returns the id and the tree as JSON. That id is the key later lookups
 * use to find this dump in the cache.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.device.WebViewUtils;
import com.torlelin.dom.wrapper.DumpSerializer;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.node.server.operations.data.DumpProperties;
import com.torlelin.utils.NullProgressListener;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class DumpOperation extends Operation {

	@Override
	public String getType() {
		return "DUMP";
	}

	/**
	 * Lets the InterruptedException from tryAcquire propagate without a throws clause.
	 */
	@SneakyThrows
	@Override
	public String operate(String data) {

		Device device = OperationManager.findDevice();
		device.resetState();
		DumpProperties properties = parseProperties(data, DumpProperties.class);

		DumpTreeOverlay dump = new DumpTreeOverlay(null);
		// Starts with no permits, so tryAcquire blocks until the completion callback releases one
		// or 30 seconds pass.
		Semaphore waitForFinishWebDump = new Semaphore(0);
		WebViewUtils.startDump(device, dump, NullProgressListener.getInstance(), waitForFinishWebDump::release);

		_log.info("Submitted dump request, waiting for completion");
		// give it 30 seconds, if not enough, return the screen dump w/o the web
		if (!waitForFinishWebDump.tryAcquire(30, TimeUnit.SECONDS)) {
		    _log.warn("Timed out waiting for web dump, returning dump data without it.");
		}
		// serialize
		JSONObject jsonObject = DumpSerializer.toJson(dump.getRoot(), false);
		// save to cache
		DumpEntry entry = new DumpEntry(dump);

		DumpCache.getInstance().put(entry.getId(), entry);

		JSONObject response = new JSONObject();
		// The reply has the form {"id":7,"dump":{...}}, and the id is the cache key for this tree.
		response.put("id", entry.getId());
		response.put("dump", jsonObject);

		String msg = response.toString();
		_log.info("Sending dump message of size " + msg.length());
		return msg;

	}
	
}
