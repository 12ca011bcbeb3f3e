/*
 * Lists the kinds of command parameter; CommandManager's legacy upgrade rewrites old parameter
 * type attributes to property_set or property_get from this list.
 */
package com.torlelin.imagestudio.commands;

public enum ParameterType {
	zone, element, integer, string, bool, direction, direction_no_inside, application, password, zone_no_ocr, 
	websearch, nativeSearch, nativevalue, install, uninstall, launch, appClose, clearData, hybridMethod, lang, 
	activitys, packages, property_set, property_get, property_monitor, device_property, configuration_property, 
	device_action, resetBridgeOs, profiles, dump_type, layout, auth_reply, context, android_network_connection;
}
