/*
 * Callbacks for renaming elements and zones and for telling a table its data changed.
 */
package com.torlelin.imagestudio.commands;

public interface ElementZoneUpdater {
	void updateElementName(String zoneName, String oldName, String elementName, boolean UsePanesZone );
	void updateZoneName(String oldName, String zoneName);
	void fireTableDataChanged();
}
