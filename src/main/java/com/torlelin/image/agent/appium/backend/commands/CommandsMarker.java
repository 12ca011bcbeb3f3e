/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torlelin.image.agent.appium.backend.commands;

class CommandsMarker {
}
