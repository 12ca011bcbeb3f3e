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
public class CloudServerDeviceInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   @Setter
   private String deviceId;
   private String description;
   /** "Android", "iOS" or "Windows Phone". */
   private String deviceType;
   @Setter
   private String deviceModel;
   @Setter
   private String manufacturer;
   @Setter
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
   @Setter
   private String ownerUsername;
   @Setter
   private String ownerHost;
   private Long ownerProjectId;
   @Setter
   private DateTime ownershipStart;
   @Setter
   private DateTime ownershipEnd;
   private DateTime lastUsed;
   private DateTime adminReleaseTime;
   private Boolean audioSupport;
   private Boolean fastScreenEnabled;
   /** The sender's clock when it was sent, so the server can allow for the difference. */
   @Setter
   private long currentTimeInMillis;
}
