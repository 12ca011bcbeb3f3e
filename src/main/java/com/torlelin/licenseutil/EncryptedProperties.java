package com.torlelin.licenseutil;

import com.torlelin.utils.EncryptUtils;

import java.util.Properties;

/**
 * Properties whose values are kept encrypted with the given password: setProperty encrypts,
 * getProperty decrypts, so load and store see only encrypted values.
 */
public class EncryptedProperties extends Properties {

	private final String password;

	public EncryptedProperties(String password) {
		this.password = password;
	}

	@Override
	public String getProperty(String key) {
		String value = super.getProperty(key);
		return value == null ? null : EncryptUtils.decrypt(value, password);
	}

	@Override
	public synchronized Object setProperty(String key, String value) {
		return super.setProperty(key, EncryptUtils.encrypt(value, password));
	}
}
