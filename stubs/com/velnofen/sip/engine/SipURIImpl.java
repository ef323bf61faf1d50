/* Stand-in for the maker's SIP servlet engine: a SIP URI over JAIN-SIP's parser. */
package com.velnofen.sip.engine;

import java.text.ParseException;

import javax.servlet.sip.SipURI;

public class SipURIImpl extends URIImpl implements SipURI {
	SipURIImpl(javax.sip.address.SipURI uri) {
		super(uri);
	}

	/** sip:user@host, or sip:host when user is null. */
	public static SipURIImpl create(String user, String host) {
		try {
			return new SipURIImpl(FACTORY.createSipURI(user, host));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private javax.sip.address.SipURI sip() {
		return (javax.sip.address.SipURI) uri;
	}

	public String getUser() {
		return sip().getUser();
	}

	public String getHost() {
		return sip().getHost();
	}

	public int getPort() {
		return sip().getPort();
	}

	public void setPort(int port) {
		sip().setPort(port);
	}
}
