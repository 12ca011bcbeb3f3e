package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * A cloud server project the user belongs to.
 */
@Getter
public class CloudServerProjectInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String id;
   private String name;
}
