package com.torlelin.device.ios.profile.devportal.api;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.CertificateInfo;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceInfo;

import utils.Pair;

/**
 * Asks the user for what signing through the developer portal needs; a null answer means the
 * user gave none.
 */
public interface SigningPrompter {
   /** Whether the device may be registered to the account. */
   boolean confirm( AppleAccount account, DeviceInfo device );

   String promptPassword( AppleAccount account, String reason );

   AppleCredentials promptCredentials( String reason );

   /** The user's choice for the certificate, and the certificate it applies to. */
   Pair<CertificateChoice, CertificateInfo> promptCertificateChoice( AppleAccount account, CertificateInfo candidate,
      ProvisioningContext context, String message );
}
