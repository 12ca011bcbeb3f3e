/*
 * Hands text to a KeyboardSender and keeps that sender only while calls arrive within idleTimeout
 * milliseconds, so its cached keyboard dumps are reused for quick typing and thrown away after a
 * pause.
 */
package com.torlelin.image.agent.appiphone;

public class KeyboardManager {
	
	AppiphoneDevice device;
	KeyboardSender keyboard = null;
	
	long lastUseTime = -1;
	long idleTimeout = 1000;
	
	public KeyboardManager(AppiphoneDevice device) {
		this.device = device;
	}

	public void sendKeys(String str){
		
		long currentTime = System.currentTimeMillis();
		// A new sender starts with no cached dumps and must dump the keyboard again; for example,
		// 1500 ms since the last call exceeds 1000 and forces one.
		if (keyboard == null || (currentTime - lastUseTime) > idleTimeout)
			keyboard = new KeyboardSender(this.device);
		keyboard.sendKeys(str);
		lastUseTime = System.currentTimeMillis();
	}
}
