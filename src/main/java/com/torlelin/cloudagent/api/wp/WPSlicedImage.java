package com.torlelin.cloudagent.api.wp;

import java.io.Serializable;

/**
 * One Windows Phone screen frame sent by the cloud agent: JSON metadata telling how to apply it (or that it
 * is a whole image) and the image data of its slices.
 */
public class WPSlicedImage implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String jsonMetadata;
   private final byte[] slicesData;

   public WPSlicedImage( String jsonMetadata, byte[] slicesData ) {
      this.jsonMetadata = jsonMetadata;
      this.slicesData = slicesData;
   }

   public String getJsonMetadata() {
      return jsonMetadata;
   }

   public byte[] getSlicesData() {
      return slicesData;
   }
}
