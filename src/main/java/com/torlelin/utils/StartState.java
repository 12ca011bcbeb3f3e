package com.torlelin.utils;

/**
 * The states of a StartController.
 */
public enum StartState {
    DONT_START_YET,
    MAY_START,
    RUNNING,
    STOPPED
}
