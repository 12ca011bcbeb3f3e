/*
 * Opens a PKCS12 file with one password and collects, as pairs, every alias that holds both an
 * X509 certificate and a private key. Parsing runs eagerly in the constructor, so a bad path,
 * wrong password or malformed file fails construction with a RuntimeException rather than failing
 * later.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import utils.Pair;

public class ProcessP12File {
    private static Logger _log = Logger.getLogger(ProcessP12File.class);
    private final File p12File;
    private String pwd;

    /**
     * Filled once by process. getCertificates hands out this list itself.
     */
    private List<Pair<X509Certificate, PrivateKey>> certificates = new ArrayList<>();

    public static final String p12FileLabel = "p12file";
    public static final String passwordLabel = "password";

    public ProcessP12File(File p12File, String pwd) {
        CliUtils.requireValid(p12File, p12FileLabel);
        CliUtils.requireValid(pwd, passwordLabel);
        this.p12File = p12File;
        this.pwd = pwd;
        process();
    }

    private void process() {
        FileInputStream is = null;
        try {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            is = new FileInputStream(p12File);
            p12.load(is, pwd.toCharArray());
            Enumeration e = p12.aliases();
            while (e.hasMoreElements()) {
                String tempAlias = (String) e.nextElement();

                if (tempAlias != null) {
                    Certificate certificate = p12.getCertificate(tempAlias);
                    // The entry key is recovered with the store password too. A key that is not a
                    // PrivateKey fails the cast and, like any other error, is wrapped in the
                    // RuntimeException below.
                    PrivateKey key = (PrivateKey) p12.getKey(tempAlias, pwd.toCharArray());

                    // An alias lacking a certificate or key, or holding a non-X509 certificate, is
                    // skipped silently, so the list can end up empty.
                    if (certificate != null && certificate instanceof X509Certificate && key != null) {
                        _log.info("processed cert and private key for: " + tempAlias);
                        certificates.add(new Pair<X509Certificate, PrivateKey>((X509Certificate) certificate, key));
                    }
                }
            }

        } catch (Exception ex) {
            throw new RuntimeException("Could not parse key file", ex);
        } finally {
            // Runs on both success and failure. closeQuietly accepts the null stream left when
            // opening the file failed.
            IOUtils.closeQuietly(is);
        }
    }

    public List<Pair<X509Certificate, PrivateKey>> getCertificates() {
        return certificates;
    }

    public static void main(String[] args) {
        File file = new File("/Users/someuser/keys/1111.p12");
        ProcessP12File processP12File = new ProcessP12File(file, "123456");
        List<Pair<X509Certificate, PrivateKey>> certificates = processP12File.getCertificates();
    }
}
