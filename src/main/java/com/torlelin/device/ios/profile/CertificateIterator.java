/*
 * Walks a profile's certificate list and yields each entry as its decoded string; it iterates the
 * list present at construction, so a later reassignment goes unseen.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.utils.Lambdas;

import java.util.Iterator;

class CertificateIterator implements Iterator {
	private final Iterator<CertificateData> iterator;
	final DeviceProfile profile;
    
	CertificateIterator(DeviceProfile prof) {
        this.profile = prof;
		this.iterator = this.profile.certificates.iterator();
	}
	
	@Override
	public boolean hasNext() {
		return this.iterator.hasNext();
	}
	
	@Override
	public Object next() {
		return Lambdas.ofValue(iterator.next()).map(CertificateData::toString).get();
	}
}
