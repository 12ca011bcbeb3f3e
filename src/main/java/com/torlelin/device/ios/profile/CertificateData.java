/*
 * Holds a certificate string as a byte range in one shared compressed store; toString inflates it
 * again.
 */
package com.torlelin.device.ios.profile;

class CertificateData extends StoredRange {
	private static final CompressedStringStore store = new CompressedStringStore();

	CertificateData(String value) {
		super(store.store(value));
	}

	public String toString() {
		return store.loadString(this);
	}

}
