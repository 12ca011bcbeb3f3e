package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;

/**
 * The last resource usage sample (cpu, memory, ...) of a remote iOS device, as the cloud agent
 * reports it: the sample as text, when it was taken and the agent's clock when it was sent.
 */
@Getter
public class IosDeviceResourceInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String info;
   private Date time;
   private Date systemTime;
}
