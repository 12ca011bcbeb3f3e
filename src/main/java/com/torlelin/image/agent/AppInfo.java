package com.torlelin.image.agent;

/**
 * Starts the agent server of an {@link AgentManager} off the caller's thread, once init has
 * created and initialized it.
 */
class AppInfo extends Thread {

  /**
   * The owner of the instance.
   */
  final AgentManager owner;

  AppInfo(AgentManager owner) {
    super("Agent starter");
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.startAgent();
  }
}
