package com.torlelin.imagestudio.model;

import com.torlelin.logging.Log4jConfig;

import org.apache.log4j.Logger;

public class TaskTimer {
    private final Logger log;
    private long startTime;

    public TaskTimer() {
        this(Log4jConfig.getLogger(TaskTimer.class));
    }

    /**
     * Constructs a new TaskTimer instance with the given Logger for debug statements
     */
    public TaskTimer(Logger logger) {
        log = logger;
    }

    /**
     * Starts the current TaskTimer.
     * After executing this method, you can call logElapsed to log the execution time of the current scope (Method or Thread run).
     * start and logElapsed methods can be executed in pairs as many times as you wish. You can print different messages for different timings.
     * Only one timer is allowed to run at a time. If there is a running timer, it will be terminated and a new timer will start.
     */
    public void start() {
        // Calling start again overwrites the start time, so elapsed time is always measured from
        // the latest start.
        startTime = System.currentTimeMillis();
    }

    /**
     * Logs given message and starts the current TaskTimer, see start() method.
     */
    public void start(String msg) {
        start();
        log.debug(msg);
    }

    public void logElapsed(String msg) {
        logElapsedTo(msg, log);
    }
    /**
     * Prints given message along with the current task's running time (ms)
     * to the given logger (units are milliseconds).
     */
    public void logElapsedTo(String msg, Logger log) {
        // If start was never called, startTime is 0 and the logged runtime is the whole epoch time
        // in milliseconds.
        long endTime = System.currentTimeMillis();
        long runTime = endTime - startTime;
        log.debug("Runtime for task: " + msg + " : " + runTime + " milliseconds");
    }
}
