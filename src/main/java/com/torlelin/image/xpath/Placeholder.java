/*
 * Declares an empty package-private class with no members.
 */
package com.torlelin.image.xpath;

class Placeholder {

}
