package com.torlelin.cloudagent.api;

import java.io.Serializable;

import lombok.Getter;

/**
 * One screen frame sent by the cloud agent, as encoded image bytes.
 */
@Getter
public class ScreenData implements Serializable {
   private static final long serialVersionUID = 1L;

   private byte[] image;
}
