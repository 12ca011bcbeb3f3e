/*
 * Hands a BooleanPropertySupplier, built from a project property and its default, to the Lazy
 * superclass constructor as the source of its Boolean value.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.logging.AbstractLambdaLogger;

public class BooleanPropertyHolder extends com.torlelin.utils.Lazy<Boolean> {

    static AbstractLambdaLogger logger = AbstractLambdaLogger.getLogger(com.torlelin.imagestudio.model.BooleanPropertyHolder.class);

    public BooleanPropertyHolder(final ProjectProperty property, final boolean defaultValue) {
        super(new BooleanPropertySupplier(property, defaultValue));
    }
}
