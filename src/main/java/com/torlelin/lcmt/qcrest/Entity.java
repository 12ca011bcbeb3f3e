package com.torlelin.lcmt.qcrest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * An entity read from the server (such as a test run): each field name with its values.
 */
public class Entity {
	private final MultiValueMap<String, String> fields = new LinkedMultiValueMap<>();

	public MultiValueMap<String, String> getFields() {
		return fields;
	}

	public void addValue(String field, String value) {
		fields.add(field, value);
	}

	@Override
	public String toString() {
		return String.valueOf(fields.getFirst("name"));
	}
}
