package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * A SIM-switch-box terminal (a device slot wired to SIM cards) known to the cloud server.
 */
@Getter
public class CloudServerMssbTerminal implements Serializable {
   private static final long serialVersionUID = 1L;

   private String deviceUdid;
   /** The SIM card loaded in the terminal, -1 for none. */
   private long simCardId = -1;
   private boolean available;
}
