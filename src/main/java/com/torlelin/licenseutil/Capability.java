/*
 * A mutable holder that pairs a LicenseFeature edition with a Hasp handle. Its toString prints
 * only the edition.
 */
package com.torlelin.licenseutil;

import Aladdin.Hasp;

public class Capability {
	private LicenseFeature edition;
	private Hasp hasp;

	public Capability(LicenseFeature edition, Hasp hasp) {
		this.edition = edition;
		this.hasp = hasp;
	}

	public LicenseFeature getEdition() {
		return edition;
	}

	public void setEdition(LicenseFeature edition) {
		this.edition = edition;
	}

	public Hasp getHasp() {
		return hasp;
	}

	public void setHasp(Hasp hasp) {
		this.hasp = hasp;
	}

	@Override
	public String toString() {
		return "Capability{" +
				edition +
				'}';
	}
}
