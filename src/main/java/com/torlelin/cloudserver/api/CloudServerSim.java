package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * A SIM card registered on the cloud server.
 */
@Getter
public class CloudServerSim implements Serializable {
   private static final long serialVersionUID = 1L;

   private long id;
   private String name;
}
