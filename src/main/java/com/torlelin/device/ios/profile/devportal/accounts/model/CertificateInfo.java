/*
 * Wraps an ADPCertificate and exposes its machine, id and expiration fields as strings; toString
 * shows only the name and certificate id, and validate checks the wrapper before it is used.
 */
package com.torlelin.device.ios.profile.devportal.accounts.model;

import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import xign.client.entity.certificate.ADPCertificate;

public class CertificateInfo {

	private final ADPCertificate cert;

	public CertificateInfo(ADPCertificate cert) {
		this.cert = cert;
	}
	
	public String getMachineId() {
		return cert.machineId;
	}
	
	public String getMachineName() {
		return cert.machineName;
	}


	public String getCertificateId() {
		return cert.getCertificateId();
	}


	public String getExpirationDate() {
		return cert.expirationDate;
	}

	public ADPCertificate getCertificate() {
		return this.cert;
	}

	@Override
	public String toString() {
		return "Name:" + cert.name + ", CertificateId:" + cert.certificateId;
	}

	/**
	 * Throws a RuntimeException when the wrapper, its certificate or the certificate id is null,
	 * or when the id is an empty string.
	 */
	public static void validate(CertificateInfo certInfo) {
		CliUtils.requireValid(certInfo, "certInfo is null");
		CliUtils.requireValid(certInfo.cert, "cert is null");
		CliUtils.requireValid(certInfo.getCertificateId(), "certId is null");
		
	}
 

}
