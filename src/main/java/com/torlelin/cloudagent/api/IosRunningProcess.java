package com.torlelin.cloudagent.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * A process running on a remote iOS device, as the cloud agent reports it.
 */
@Getter
public class IosRunningProcess implements Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
   /** Whether the process is an application rather than a system process. */
   private boolean app;
}
