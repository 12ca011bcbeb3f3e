/*
 * A combo box of FilterType values that holds its PropertiesDialog so its listener can call back
 * into it; the listener is added after super, so filling the initial items does not trigger a
 * reload.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JComboBox;

/**
 * Adding a new filter type combo box
 *
 */
class FilterTypeComboBox extends JComboBox<FilterType> {
	final PropertiesDialog dialog;
	FilterTypeComboBox(PropertiesDialog dialog,FilterType[] filterType){
		super(filterType);
		this.dialog = dialog;
		addActionListener(new FilterTypeActionListener(this));
	}

}
