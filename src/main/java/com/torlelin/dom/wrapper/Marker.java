/*
 * Empty class with no members, state or behaviour.
 */
package com.torlelin.dom.wrapper;

class Marker {
}
