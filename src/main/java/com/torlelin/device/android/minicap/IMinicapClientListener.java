package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;

/**
 * Receives the frames of a device's minicap client, and hears when the client stops.
 */
public interface IMinicapClientListener {
	void onNewScreen(int idx, ScreenDraw draw);

	void onStop();
}
