package com.torlelin.device;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

/**
 * The result of the getPositions script, a JSON object
 * {"screenWidth":..,"screenHeight":..,"allElements":[{"pageWidth":..,"pageHeight":..,"left":..,"top":..,"width":..,"height":..},..]}.
 */
public class WebElemetsPoss {

   public int screenWidth;
   public int screenHeight;
   public List<ClientRectPoss> allElements = new ArrayList<ClientRectPoss>();

   public WebElemetsPoss( String json ) {
      WebElemetsPoss parsed = new Gson().fromJson( json, WebElemetsPoss.class );
      if ( parsed != null ) {
         screenWidth = parsed.screenWidth;
         screenHeight = parsed.screenHeight;
         if ( parsed.allElements != null ) {
            allElements = parsed.allElements;
         }
      }
   }

   private WebElemetsPoss() {
   }
}
