// Stand-in for the JNA structure of the native iOS device library (see ExperideviceLibrary)
// that describes one web inspector tab: its title, url and page number.
package com.torlelin.device.ios;

import java.util.Arrays;
import java.util.List;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

public class webinspector_page extends Structure {
   public Pointer title;
   public Pointer url;
   public int page_num;

   public webinspector_page() {
   }

   public webinspector_page( Pointer p ) {
      super( p );
   }

   @Override
   protected List<String> getFieldOrder() {
      return Arrays.asList( "title", "url", "page_num" );
   }
}
