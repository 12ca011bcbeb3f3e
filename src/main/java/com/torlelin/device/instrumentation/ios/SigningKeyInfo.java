/*
 * Holds one signing certificate: its Base64 encoded form (used as the matching key), subject DN,
 * keystore alias, source file name and expiry date. The five-argument constructor takes the expiry
 * date directly. The four-argument one reads it by parsing the key as a PEM certificate.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import org.python.bouncycastle.cert.X509CertificateHolder;
import org.python.bouncycastle.openssl.PEMParser;

public class SigningKeyInfo
{
    public final String key;
    public final String subjectDn;
    public final String alias;
    public final String filename;
    public final Date expiration;

    /**
     * Wraps the Base64 key in PEM certificate markers so PEMParser can read it, and takes the
     * expiry from the parsed certificate. An IOException from parsing becomes an unchecked
     * RuntimeException.
     */
    public SigningKeyInfo(String key, String cn, String alias, String filename)
    {
        this.key = key;
        this.subjectDn = cn;
        this.alias = alias;
        this.filename = filename;
        PEMParser certParser = new PEMParser(new StringReader("-----BEGIN CERTIFICATE-----\n"
                + key + "\n-----END CERTIFICATE-----\n"));
        try
        {
            X509CertificateHolder certHolder = (X509CertificateHolder)certParser.readObject();
            expiration = certHolder.getNotAfter();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not read public key", e);
        }
    }

    public SigningKeyInfo(String key, String subjectDn, String alias, String filename, Date notAfter) {
        this.key = key;
        this.subjectDn = subjectDn;
        this.alias = alias;
        this.filename = filename;
        this.expiration = notAfter;
    }
    @Override
    public String toString()
    {
        // Shows only the first 25 characters of the key, so the key must be at least that long.
        return "SigningKeyInfo{" +
                "key='" + key.substring(0, 25) + "..." + "\", " +
                "cn='" + subjectDn + '\'' +
                ", alias='" + alias + '\'' +
                ", filename='" + filename + '\'' +
                ", expiration='" + expiration + '\'' +
                '}';
    }
}
