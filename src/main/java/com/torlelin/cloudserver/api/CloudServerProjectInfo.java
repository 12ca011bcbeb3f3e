package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A cloud server project the user belongs to.
 */
@Getter
@Setter
public class CloudServerProjectInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String id;
   private String name;
}
