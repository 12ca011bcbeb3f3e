// Stand-in for the separate desktop automation agent library (not part of these sources): the
// OCR callback it asks for text positions on the screen.
package com.torlelin.testing;

public interface OcrSupport {
}
