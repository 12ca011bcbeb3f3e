/*
 * An empty package-private class with no fields or methods.
 */
package com.torlelin.imagestudio.app;

class ActionSwitchMap {

}
