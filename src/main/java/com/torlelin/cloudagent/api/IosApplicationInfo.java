package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.Collection;

import lombok.Getter;

/**
 * An application installed on a remote iOS device, as the cloud agent reports it.
 */
@Getter
public class IosApplicationInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String bundleId;
   private String path;
   private boolean debug;
   private String version;
   private Collection<String> urlSchemes;
   private String bundleName;
   private String bundleDisplayName;
   private String bundleExecutable;
}
