/*
 * Measures wall-clock milliseconds since the last start call and writes the result at trace level,
 * either to its own logger or to one passed in. startTime begins at zero, so logging before any
 * start reports the milliseconds since the epoch.
 */
package com.torlelin.utils;

import org.apache.log4j.Logger;

public class TaskTimer {
  private final Logger log;
  private long startTime;

  public TaskTimer() {
    this(Logger.getLogger(TaskTimer.class));
  }

  public TaskTimer(Logger log) {
    this.log = log;
  }

  public void start() {
    startTime = System.currentTimeMillis();
  }

  public void start(String taskName) {
    start();
    log.trace(taskName);
  }

  public void logElapsed(String taskName) {
    logElapsedTo(taskName, log);
  }

  public void logElapsedTo(String taskName, Logger logger) {
    long elapsed = System.currentTimeMillis() - startTime;
    logger.trace("Runtime for task: " + taskName + " : " + elapsed + " milliseconds");
  }
}
