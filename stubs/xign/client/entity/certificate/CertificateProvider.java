// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.certificate;

import java.util.List;

import org.bouncycastle.jce.PKCS10CertificationRequest;

public interface CertificateProvider {
   ADPCertificateRequest submitDevelopmentCSR( PKCS10CertificationRequest csr );

   List<ADPCertificate> listAllDevelopmentCerts();

   void revokeDevelopmentCert( ADPCertificate certificate );
}
