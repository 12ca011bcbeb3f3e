/*
 * Empty package-private class with no members or behaviour.
 */
package com.torlelin.image.agent;

class AgentHolder {
}
