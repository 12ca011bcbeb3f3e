package com.torlelin.capabilities.model;

import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.model.FieldValue;

import java.util.LinkedHashMap;

/**
 * No capability fields, for a platform without an app.
 */
public class EmptyCapabilityFields implements CapabilityFields {
    @Override
    public LinkedHashMap<FormField, FieldValue> getFields() {
        return new LinkedHashMap<>();
    }
}
