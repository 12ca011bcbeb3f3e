package com.torlelin.device.ios.profile.devportal.api;

/**
 * Why the user is asked about a certificate.
 */
public enum ProvisioningContext {
   /** The portal holds a development certificate whose private key isn't on this machine. */
   NO_PRIVATE_KEY
}
