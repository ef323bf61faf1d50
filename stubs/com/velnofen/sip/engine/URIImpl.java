/* Stand-in for the maker's SIP servlet engine: a URI over JAIN-SIP's parser. */
package com.velnofen.sip.engine;

import gov.nist.javax.sip.address.AddressFactoryImpl;

import java.text.ParseException;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.URI;
import javax.sip.address.AddressFactory;

public class URIImpl implements URI {
	static final AddressFactory FACTORY = new AddressFactoryImpl();

	final javax.sip.address.URI uri;

	URIImpl(javax.sip.address.URI uri) {
		this.uri = uri;
	}

	static URIImpl wrap(javax.sip.address.URI uri) {
		if (uri instanceof javax.sip.address.SipURI) return new SipURIImpl((javax.sip.address.SipURI) uri);
		return new URIImpl(uri);
	}

	/** A SIP URI comes back as a SipURIImpl. */
	public static URIImpl parse(String text) throws ServletParseException {
		try {
			return wrap(FACTORY.createURI(text.trim()));
		} catch (ParseException | NullPointerException e) {
			throw new ServletParseException("bad URI [" + text + "]: " + e.getMessage());
		}
	}

	public boolean equals(Object o) {
		return o instanceof URIImpl && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return uri.toString();
	}
}
