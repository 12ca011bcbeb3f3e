package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * A network-virtualization profile defined on the cloud server.
 */
@Getter
public class CloudServerNVProfile implements Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
}
