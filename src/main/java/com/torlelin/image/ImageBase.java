/*
 * Declares an empty package-private class with no members and no behavior.
 */
package com.torlelin.image;

class ImageBase {
}
