/*
 * Empty class with no members; instances carry only their identity.
 */
package com.torlelin.device.dump;

class DumpPlaceholder {

}
