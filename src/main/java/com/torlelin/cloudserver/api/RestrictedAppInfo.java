package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * An application the cloud server forbids the current user to run on Android devices.
 */
@Getter
public class RestrictedAppInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String text;
   private String matchType;
   private String reaction;
}
