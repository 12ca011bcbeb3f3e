package com.torlelin.image.agent.wp;

import com.torlelin.device.screen.ScreenData2;

public abstract interface ScreenReader
{
  public abstract void init();

  public abstract ScreenData2 getCapture(boolean paramBoolean);

  public abstract void close();

  public abstract void setInterval(long paramLong);
}
