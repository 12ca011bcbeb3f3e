/*
 * The contract for a device screen source: start it, fetch the latest frame, change its interval
 * and close it.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.screen.ScreenFrame;

public abstract interface ScreenReader
{
  public abstract void init();

  public abstract ScreenFrame getCapture(boolean paramBoolean);

  public abstract void close();

  public abstract void setInterval(long interval);
}
