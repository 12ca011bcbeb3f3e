/*
 * Six locator kinds as enum constants; ordinals follow declaration order.
 */
package com.torlelin.image;

public enum LocatorType {
    ELEMENT,
    COMPOSE,
    OCR,
    NATIVE,
    COMPLEX,
    WEB
}
