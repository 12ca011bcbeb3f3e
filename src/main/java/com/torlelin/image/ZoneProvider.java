package com.torlelin.image;

import com.torlelin.imagestudio.model.Zone;

import java.util.List;

/**
 * Gives access to zones by name, by element, or as the current zone.
 */
public interface ZoneProvider {

	/**
	 * get Current Zone
	 */
	Zone getCurrentZone();
	
	/**
	 * get Zone of image template
	 */
	Zone findZoneContaining(ImageElement io);
	String[] getZoneNames();
	Zone getZoneByName(String name);
	
	List<Zone>getZones();
}
