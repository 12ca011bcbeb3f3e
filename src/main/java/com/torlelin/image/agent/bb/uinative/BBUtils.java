package com.torlelin.image.agent.bb.uinative;

import java.util.List;

/**
 * Helpers for the device's field trees.
 */
public class BBUtils {

	/**
	 * Adds the field and every field it contains, depth first, to fields.
	 */
	public static void collectFields(BBField field, List<BBField> fields) {
		fields.add(field);
		if (field.SubElements != null) {
			for (BBField sub : field.SubElements) {
				collectFields(sub, fields);
			}
		}
	}
}
