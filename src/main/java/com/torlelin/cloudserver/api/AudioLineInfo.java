package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * The audio line a cloud device is wired to.
 */
public class AudioLineInfo implements Serializable {
   private static final long serialVersionUID = 1L;
}
