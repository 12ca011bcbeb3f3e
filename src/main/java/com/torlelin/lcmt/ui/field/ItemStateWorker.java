/*
 * Applies a combo box selection change to the model field in the background, and drops any event
 * older than one already applied for the same handler.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ItemEvent;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

class ItemStateWorker extends SwingWorker {
	final ItemStateHandler owner;
	final ItemEvent event;
	/**
	 * Shared by all handlers. A number is taken when each worker is built, so the numbers follow
	 * the order in which events arrived.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();
	/**
	 * Weak keys let an entry go once its handler is no longer reachable.
	 */
	private static final Map<ItemStateHandler, Long> LAST_APPLIED = new WeakHashMap<ItemStateHandler, Long>();
	final long sequence;
	
	ItemStateWorker(ItemStateHandler owner, ItemEvent event) {
		this.owner = owner;
		this.event = event;
		this.sequence = SEQUENCE.incrementAndGet();
	}

	@Override
	protected Object doInBackground() {
		synchronized (LAST_APPLIED) {
		Long last = LAST_APPLIED.get(this.owner);
		// Example: if the worker for event 6 runs before the one for event 5, 6 is stored and 5 is
		// then skipped, because 6 > 5.
		if (last != null && last.longValue() > this.sequence) {
			return null;
		}
		LAST_APPLIED.put(this.owner, Long.valueOf(this.sequence));
		if (this.event.getStateChange() == ItemEvent.DESELECTED) {
			// A combo box usually fires DESELECTED for the old item and then SELECTED for the new
			// one, so null is set only briefly.
			this.owner.target.operationPerformed(FieldOperation.SET, FieldValue.of((Object)null), this.owner.component);
		} else if (this.event.getStateChange() == ItemEvent.SELECTED) {
			this.owner.target.operationPerformed(FieldOperation.SET, FieldValue.of(this.event.getItem()), this.owner.component);
		}
		}
		return null;
	}
}
