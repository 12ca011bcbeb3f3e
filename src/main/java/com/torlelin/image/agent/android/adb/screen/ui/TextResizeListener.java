/*
 * Passes an EllipsisLabel's fullText back to its setText whenever the component is resized; shown,
 * moved and hidden events are ignored.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class TextResizeListener implements ComponentListener
   {
   final EllipsisLabel label;

   TextResizeListener(EllipsisLabel ellipsisLabel)
      {
      label = ellipsisLabel;
      }

   @Override
   public void componentResized(ComponentEvent componentevent)
      {
      label.setText(label.fullText);
      }

   @Override
   public void componentShown(ComponentEvent componentevent)
      {
      }

   @Override
   public void componentMoved(ComponentEvent componentevent)
      {
      }

   @Override
   public void componentHidden(ComponentEvent componentevent)
      {
      }
   }
