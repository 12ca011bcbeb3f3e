// Stand-in for the Apple developer portal client (a sign-in service, not rebuilt): see AppleDeveloperPortalClient.
package xign.client.entity.certificate;

/** A development certificate of the team. */
public class ADPCertificate {
   public String certificateId;
   public String name;
   public String machineId;
   public String machineName;
   public String expirationDate;
   /** The DER-encoded X.509 certificate. */
   public byte[] certContent;

   public String getCertificateId() {
      return certificateId;
   }
}
