/*
 * The handle is idle, a thread is blocked in await, or a resume arrived before anyone waited.
 */
package com.torlelin.utils;

enum WaitState {
  UNWANTED,
  WAITING,
  FINISHED
}
