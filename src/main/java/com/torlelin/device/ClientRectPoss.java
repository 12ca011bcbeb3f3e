package com.torlelin.device;

/**
 * One match of the getPositions script: the page size and the element's rectangle, in page
 * pixels.
 */
public class ClientRectPoss {

   public double pageWidth;
   public double pageHeight;
   public double left;
   public double top;
   public double width;
   public double height;

   /**
    * The fields joined by ';', in the order HybridWebElement reads them after the screen width
    * and height.
    */
   @Override
   public String toString() {
      return pageWidth + ";" + pageHeight + ";" + left + ";" + top + ";" + width + ";" + height;
   }
}
