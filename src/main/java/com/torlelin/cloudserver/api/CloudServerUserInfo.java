package com.torlelin.cloudserver.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * The logged-in user as the cloud server describes it.
 */
@Getter
public class CloudServerUserInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private String username;
   /** "Admin", ... */
   private String role;
   /** "Expired", "New", "NonAdminUnlicensed", ... */
   private String accountStatus;
   private Integer numberOfProjects;
   private Long loginProjectId;
   private Long lastLoginProjectId;
   private Long tokens;
   private boolean passwordAboutToExpire;
}
