/*
 * Global dump switches; devNaming is static and mutable, shared by all nodes, and read by DumpNode
 * when naming properties.
 */
package com.torlelin.dumpsupport;

public class DumpFlags {

	public static final String TOP_LEVEL = "top";

	public static boolean devNaming = false;

}
