package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.minicap.IMinicapClientListener;
import com.torlelin.device.android.minicap.TimeFormat;

/**
 * support {@code IMinicapClientListener} for a device
 *
 */
class MinicapListener implements IMinicapClientListener {
  /** The name. */
  private final String name;
  /**
   * Frames and refresh-rate events are written back to this proxy.
   */
  final MinicapClientProxy owner;
  /**
   * Instantiates a new minicap listener.
   *
   * @param owner
   *          the owner
   */
  MinicapListener(MinicapClientProxy owner) {
    this.owner = owner;
    name = "(Created@ " + TimeFormat.now() + ')';
  }
  @Override
  public void onNewScreen(final int idx, final ScreenDraw draw) {
    // Only the newest draw is kept; the idx argument is ignored because the proxy reads the index
    // from the draw itself.
    owner.latestDraw.set(draw);
  }

  @Override
  public void onStop() {
    // Re-registers at the rate the proxy already holds, which replaces this listener with a new
    // one.
    owner.setRefreshRate((int)owner.refreshRate);
  }

  @Override
  public String toString() {
    return name;
  }
}
