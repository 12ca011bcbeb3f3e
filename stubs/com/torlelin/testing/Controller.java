// Stand-in for the separate desktop automation agent library (not part of these sources): takes
// the OCR callback handed to the agent; no agent runs here (see AutomationAgent), so it isn't kept.
package com.torlelin.testing;

public class Controller {
   public static void setOcrSupport( OcrSupport support ) {
   }
}
