/*
 * Three page readiness states whose toString returns the lowercase text, such as complete for
 * COMPLETE.
 */
package com.torlelin.device;

public  enum PageReadyState {
  LOADING("loading"), INTERACTIVE("interactive"), COMPLETE("complete");

  private String name;

  private PageReadyState(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

}
