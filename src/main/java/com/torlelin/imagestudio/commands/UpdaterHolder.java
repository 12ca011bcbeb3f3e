/*
 * Holds one process-wide ElementZoneUpdater in a static field; getUpdater returns null until
 * setUpdater is called.
 */
package com.torlelin.imagestudio.commands;

public class UpdaterHolder {
	private static ElementZoneUpdater updater = null;
	public static void setUpdater(ElementZoneUpdater u) {
		updater = u;
	}
	public static ElementZoneUpdater getUpdater() {
		return updater;
	}
}
