package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * A device reservation on the cloud server.
 */
public class CloudServerReservationInfo implements Serializable {
   private static final long serialVersionUID = 1L;
}
