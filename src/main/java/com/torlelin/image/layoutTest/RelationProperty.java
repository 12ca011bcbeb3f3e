/*
 * Maps each relation property to the attribute name that string-based lookups use; getAll lists
 * those names and getFromName maps one back to its constant. NAME answers to "rule", not "name".
 */
package com.torlelin.image.layoutTest;

public enum RelationProperty {
	ID("id"), NAME("rule"), ELEMENTS("elements"), RELATIONS("relations");

	private String friendlyName;

	RelationProperty(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	static String[] getAll() {
		RelationProperty[] properties = RelationProperty.values();
		String[] res = new String[properties.length];
		for (RelationProperty relationProperty : properties) {
			// Indexing by ordinal keeps the array in declaration order, so ID lands at 0 and
			// RELATIONS at 3.
			res[relationProperty.ordinal()] = relationProperty.friendlyName;
		}
		return res;
	}

	static RelationProperty getFromName(String name) {
		for (RelationProperty relationProperty : RelationProperty.values()) {
			if (relationProperty.friendlyName.equals(name)) {
				return relationProperty;
			}
		}
		// Reached when no name matches exactly (case-sensitive), including for a null name.
		return null;
	}
}
