package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One iOS screen frame sent by the cloud agent: JSON metadata telling how to apply it (or that it
 * is a whole image) and the image data of its slices.
 */
public class IosSlicedImage implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String jsonMetadata;
   private final byte[] slicesData;

   public IosSlicedImage( String jsonMetadata, byte[] slicesData ) {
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
