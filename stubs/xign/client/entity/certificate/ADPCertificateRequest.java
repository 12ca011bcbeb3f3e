// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.certificate;

/** The portal's answer to a submitted CSR: the id of the certificate it issued. */
public class ADPCertificateRequest {
   public String certificateId;
}
