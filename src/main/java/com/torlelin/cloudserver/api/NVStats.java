package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * Network-virtualization traffic rates of one device.
 */
@Getter
public class NVStats implements Serializable {
   private static final long serialVersionUID = 1L;

   private double downloadRate;
   private double uploadRate;
}
