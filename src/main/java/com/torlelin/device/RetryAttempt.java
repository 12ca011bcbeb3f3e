/*
 * Runs one recovery step when checking a web document's visibility fails, and records what
 * happened for the caller to read. attempt returns this, so the caller reads isAdvanced, getIndex
 * and isSuccess afterwards. After a JS evaluation error, a recording step moves to the next index;
 * otherwise the tab is refreshed or the tab list reloaded, and the index is looked up again by
 * URL.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.CannotEvaluateJSException;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

class RetryAttempt {
    final AbstractIosDevice device;
    private boolean advanced;
    private UiNode dump;
    private Integer index;
    private int mode;
    private Map<Integer, Pair<String, String>> pairs;
    private boolean success;

    /**
     * pairs is taken as a raw Map and stored in a typed field without a check.
     */
    public RetryAttempt(AbstractIosDevice abstractIosDevice, UiNode dump, Integer index, int mode, Map pairs, boolean success) {
        this.device = abstractIosDevice;
        this.dump = dump;
        this.index = index;
        this.mode = mode;
        this.pairs = pairs;
        this.success = success;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public Integer getIndex() {
        return index;
    }

    public boolean isSuccess() {
        return success;
    }

	public RetryAttempt attempt() {
		try {
			// When this returns normally, success holds the visibility result and advanced ends up
			// false.
			success = device.isDocumentVisible(index);
		} catch (CannotEvaluateJSException e) {
			success = device.isRecordingStep(index, success);

			if (success) {
				// A recording step moves on to the next tab index.
				index++;
				advanced = true;
				return this;
			}
			// Mode 0 refreshes the current tab, ignoring failures; any other mode reloads the tab
			// map used for the lookup below.
			if (mode == 0) {
				try {
					device.refreshTab(index);
				} catch (Exception ee) {
				}
			} else {
				pairs = device.getTabs();
				
			}
			try {
				// Cleared first so that a failed lookup leaves null rather than the old index.
				index = null;
				index = device.findTabByUrl(dump, null, pairs);
			} catch (Exception ee) {
			}
			if (index != null) {
				advanced = true;
				return this;
			}
		}
		advanced = false;
		return this;
	}
}
