/*
 * Every 3142 ms, refreshes the orientation button's availability for as long as
 * jbKbLandscapeEnabler holds a value. All errors, including interrupts, are swallowed and polling
 * continues.
 */
package com.torlelin.image.agent.wp;

class OrientationPoller extends java.lang.Thread
{
  final WPScreenDialog dialog;

  OrientationPoller(WPScreenDialog dialog, String name)
  {
    super(name);
    this.dialog = dialog;
  }

  public void run()
  {
    while (this.dialog.jbKbLandscapeEnabler.get() != null)
      try
      {
        Thread.sleep(3142L);
        this.dialog.updateJbKbOrientationAvailability(false);
      } catch (Throwable t) {
      }
  }
}
