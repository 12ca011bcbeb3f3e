package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;

/**
 * A monitoring sample of a remote Android device sent by the cloud agent: the measured values by
 * name, the screen orientation and the application in front.
 */
@Getter
public class MonitorData implements Serializable {
   private static final long serialVersionUID = 1L;

   private HashMap<String, String> data;
   private int orientation;
   private String currentAppPackage;
   private String currentAppActivity;
}
