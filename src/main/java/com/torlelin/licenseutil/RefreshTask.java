/*
 * Runnable that calls refresh on the SentinelLicenseMgr it was built with.
 */
package com.torlelin.licenseutil;

class RefreshTask implements Runnable {
	final SentinelLicenseMgr mgr;

	RefreshTask(SentinelLicenseMgr mgr) {
		this.mgr = mgr;
	}
	@Override
	public void run() {		
		mgr.refresh();
	}

}
