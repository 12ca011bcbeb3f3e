/*
 * Holds state shared by screen readers; orientation is static, so every reader instance sees one
 * value.
 */
package com.torlelin.image.agent.wp;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ScreenReaderBase
{
  protected static int orientation = 0;
  protected AtomicBoolean stopped = new AtomicBoolean(false);

  protected WPDevice device;
}
