// Stand-in for the separate desktop automation agent library (not part of these sources): the
// OCR callback it asks for text positions on the screen.
package com.torlelin.testing;

import java.awt.Rectangle;

public interface OcrSupport {
   /** Screen rectangles where the text is found inside position; null when none can be read. */
   Rectangle[] getPosition( String text, Rectangle position, String language, int duration );
}
