/*
 * Process-wide mutable static settings. CloudServerManager reads reservationHours at each
 * reservation to compute the end time.
 */
package com.torlelin.image.agent.cloudserver;

public class CloudServerSettings {
	
	public static int reservationHours = 8;
	public static boolean cloudEnabled = false;

	public static void setReservationHours(int hours) {
		reservationHours = hours;
	}
	
	public static boolean isCloudEnabled() {
		return cloudEnabled;
	}

	public static void setCloudEnabled(boolean cloudEnabled) {
		CloudServerSettings.cloudEnabled = cloudEnabled;
	}
}
