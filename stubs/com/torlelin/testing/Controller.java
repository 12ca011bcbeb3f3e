// Stand-in for the separate desktop automation agent library (not part of these sources): holds
// the OCR callback handed to the agent.
package com.torlelin.testing;

public class Controller {
   private static volatile OcrSupport ocrSupport;

   public static void setOcrSupport( OcrSupport support ) {
      ocrSupport = support;
   }

   public static OcrSupport getOcrSupport() {
      return ocrSupport;
   }
}
