package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Network-virtualization traffic rates of one device.
 */
@Getter
@Setter
public class NVStats implements Serializable {
   private static final long serialVersionUID = 1L;

   private double downloadRate;
   private double uploadRate;
}
