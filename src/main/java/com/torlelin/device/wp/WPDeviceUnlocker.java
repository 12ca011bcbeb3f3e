/*
 * Sends the unlock command with an empty JSON body to the device connection at localhost, then
 * prints and logs the reply or the exception message.
 */
package com.torlelin.device.wp;

import org.apache.log4j.Logger;

public class WPDeviceUnlocker {
	
	private static Logger log = Logger
			.getLogger(WPDeviceUnlocker.class);
	
	public static void main(String[] args) {
		try {
			String result = WPConnectionManager.getInstance().getVisualDump("localhost", WPControlConstants.UNLOCK_PATH, "{}");
			log.info("Unlocking Windows Phone device result: " + result);
			System.out.println("Unlocking Windows Phone device result: " + result);
		} catch(Exception e) {
			log.warn("Cannot unlock Windows Phone device: " + e.getMessage());
			System.out.println("Cannot unlock Windows Phone device: " + e.getMessage());
		}
	}
}
