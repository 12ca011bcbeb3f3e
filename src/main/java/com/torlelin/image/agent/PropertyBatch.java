/*
 * Collects key-value pairs per scope, in insertion order, for one Controller and applies a scope's
 * pairs on demand. applyGroup sends each pair to the controller and then drops the group, so a
 * second call for the same scope does nothing until new pairs are added. removeDevice drops a
 * scope without applying it.
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;

class PropertyBatch {
	final Controller controller;
	private LinkedHashMap<String,PropertyGroup> groups;

	PropertyBatch(Controller controller) {
		this.controller = controller;
		groups = new LinkedHashMap<String,PropertyGroup>();
	}

	private PropertyGroup findGroup(String scope) {
		PropertyGroup group = null;
		if(groups.containsKey(scope))
			group = groups.get(scope);
		return group;
	}

	public void addProperty(String scope, String key, String value) {
		if(!groups.containsKey(scope))
			groups.put(scope,new PropertyGroup(this));
		groups.get(scope).addProperty(key,value);
	}


	final void applyGroup(String scope) {
		PropertyGroup group = findGroup(scope);
		if(group == null)
			return;

		CommandStatus commandStatus = new CommandStatus();
		for(String key : group.getPropertyNames()) 
			controller.setPropertyInt(commandStatus,key,group.getValue(key),false);
		groups.remove(scope);
	}

	void removeDevice(String scope) {
		groups.remove(scope);
	}

}
