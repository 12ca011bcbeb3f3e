package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.accounts.model.CertificateInfo;

/**
 * An account was not added because its development certificate can't be used with a new
 * certificate request.
 */
public class AccountNotAddedDueCsrException extends AccountNotAddedException {
   private final CertificateInfo certificate;

   public AccountNotAddedDueCsrException( String message, CertificateInfo certificate ) {
      super( message );
      this.certificate = certificate;
   }
}
