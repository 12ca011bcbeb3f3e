package com.torlelin.imagestudio;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {
	final ProxySettings settings;
	
	ProxyAuthenticator(ProxySettings settings) {
		this.settings = settings;
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		// Reads the settings on each request, so later changes to the same object are used. Only
		// the proxy gets them; a server asking for its own credentials gets none.
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		return new PasswordAuthentication(settings.username, settings.password.toCharArray());
	}
}
