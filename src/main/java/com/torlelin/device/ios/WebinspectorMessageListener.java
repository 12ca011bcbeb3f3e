/*
 * Logs each web inspector message and stores it in the client's reply field. Null messages are
 * ignored, and 0 is always returned.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

class WebinspectorMessageListener implements ExperideviceLibrary.on_instruments_message {
	final LocalWebkitClient client;

	WebinspectorMessageListener(LocalWebkitClient client) {
		this.client = client;
	}

	@Override
	public int apply(int type, Pointer message) {
		if (null != message) {
			String msgStr = message.getString(0);
			LocalWebkitClient._log.debug("Webinspector: " + msgStr);
			// Each message overwrites the previous reply, so only the most recent one is kept.
			client.reply = msgStr;
		}
		return 0;
	}
}
