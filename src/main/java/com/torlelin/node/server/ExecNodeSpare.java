/*
 * Empty public class in the node server package; declares no members.
 */
package com.torlelin.node.server;

public class ExecNodeSpare {
}
