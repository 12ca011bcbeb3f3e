package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * An application stored on the cloud server.
 */
@Getter
public class CloudServerApplicationInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private Long id;
   private String name;
   private int version;
   private String mainActivity;
   private String packageName;
   private String bundleIdentifier;
   /** "android", "ios" or "Windows Phone". */
   private String osType;
   private Boolean cameraSupport;
   private String notes;
   private Long createdAt;
   private Long fileSizeInBytes;
}
