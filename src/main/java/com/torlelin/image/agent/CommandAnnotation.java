package com.torlelin.image.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public controller method that is not an XML-RPC command, so the agent's handler
 * mapping (AnnotationExcludingHandlerMapping) does not expose it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandAnnotation {
}
