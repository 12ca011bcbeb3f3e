package com.torlelin.capabilities.model;

import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.model.FieldValue;

import java.util.LinkedHashMap;

/**
 * The capability fields shown for one app platform, in display order, with their values.
 */
public interface CapabilityFields {
    LinkedHashMap<FormField, FieldValue> getFields();
}
