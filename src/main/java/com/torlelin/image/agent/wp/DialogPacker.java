/*
 * A Runnable that resizes the dialog to its current preferred size and then raises it above other
 * windows.
 */
package com.torlelin.image.agent.wp;

class DialogPacker
  implements Runnable
{
  final WPScreenDialog dialog;

  DialogPacker(WPScreenDialog s)
  {
    this.dialog = s;
  }

  public void run()
  {
    this.dialog.pack();
    this.dialog.toFront();
  }
}
