package com.torlelin.device.ios.profile.devportal.credentials;

import com.torlelin.device.ios.profile.devportal.api.AppleCredentials;

/**
 * Apple developer credentials given to the command line tool, with the password of the p12 file
 * that keeps the account's key.
 */
public interface DevPortalCredentials extends AppleCredentials {
   @Override
   String getP12Pwd();
}
