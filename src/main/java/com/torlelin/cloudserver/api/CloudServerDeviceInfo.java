package com.torlelin.cloudserver.api;

import java.io.Serializable;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * A device as the cloud server describes it; the agent reads it from the server's answers and
 * sends it back with a new owner or reservation.
 */
@Getter
@Setter
public class CloudServerDeviceInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String deviceId;
   private String description;
   /** "Android", "iOS" or "Windows Phone". */
   private String deviceType;
   private String deviceModel;
   private String manufacturer;
   private String osVersion;
   /** "online", "offline", "unauthorized", "error", ... */
   private String deviceStatus;
   private String deviceCategory;
   private String notes;
   private String iosDeviceId;
   private String agentHost;
   private String agentPort;
   private String agentInternalHost;
   private String agentInternalPort;
   private String agentLocation;
   private boolean secured;
   private String ownerUsername;
   private String ownerHost;
   private Long ownerProjectId;
   private DateTime ownershipStart;
   private DateTime ownershipEnd;
   private DateTime lastUsed;
   private DateTime adminReleaseTime;
   private Boolean audioSupport;
   private Boolean fastScreenEnabled;
   /** The sender's clock when it was sent, so the server can allow for the difference. */
   private long currentTimeInMillis;
}
