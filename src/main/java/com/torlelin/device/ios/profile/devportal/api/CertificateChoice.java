package com.torlelin.device.ios.profile.devportal.api;

/**
 * The user's answer when a development certificate can't be used: cancel, revoke it, give a p12
 * file, or create a new certificate.
 */
public enum CertificateChoice {
   CANCEL, REVOKE, P12, CREATE_NEW
}
