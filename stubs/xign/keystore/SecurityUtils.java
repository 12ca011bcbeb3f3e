// Stand-in for the key helper of the Apple developer portal client library: makes a new RSA key
// and a PKCS#10 certificate request for it through bouncycastle.
package xign.keystore;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;

import utils.Pair;

public class SecurityUtils {
   /** A 2048-bit RSA key and a SHA256withRSA request signed by it for O=organization, OU=unit, CN=commonName, C=country. */
   public static Pair<PrivateKey, PKCS10CertificationRequest> newCertificateRequest( String organization, String unit, String commonName, String country ) {
      try {
         return newRequest( organization, unit, commonName, country );
      } catch ( GeneralSecurityException e ) {
         throw new IllegalStateException( "Could not make a certificate request", e );
      }
   }

   private static Pair<PrivateKey, PKCS10CertificationRequest> newRequest( String organization, String unit, String commonName, String country )
      throws GeneralSecurityException {
      KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
      generator.initialize( 2048 );
      KeyPair keys = generator.generateKeyPair();
      X500Principal subject = new X500Principal( "CN=" + rdn( commonName ) + ", OU=" + rdn( unit ) + ", O=" + rdn( organization ) + ", C=" + rdn( country ) );
      PKCS10CertificationRequest request = new PKCS10CertificationRequest( "SHA256withRSA", subject, keys.getPublic(), null, keys.getPrivate(), null );
      return new Pair<>( keys.getPrivate(), request );
   }

   private static String rdn( String value ) {
      return value == null ? "" : value.replaceAll( "([,+\"\\\\<>;=#])", "\\\\$1" );
   }
}
