/* Stand-in for the maker's SIP servlet engine: the facade it puts before a SipFactory. */
package com.velnofen.sip.engine;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * Hands every call to the factory it wraps.
 */
public class SipFactoryFacade implements SipFactory {
	private final SipFactory factory;

	public SipFactoryFacade(SipFactory factory) {
		this.factory = factory;
	}

	public URI createURI(String uri) throws ServletParseException {
		return factory.createURI(uri);
	}

	public SipURI createSipURI(String user, String host) {
		return factory.createSipURI(user, host);
	}

	public Address createAddress(String addr) throws ServletParseException {
		return factory.createAddress(addr);
	}

	public SipApplicationSession createApplicationSession() {
		return factory.createApplicationSession();
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, Address from, Address to) {
		return factory.createRequest(appSession, method, from, to);
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, URI from, URI to) {
		return factory.createRequest(appSession, method, from, to);
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, String from, String to)
			throws ServletParseException {
		return factory.createRequest(appSession, method, from, to);
	}

	public SipServletRequest createRequest(SipServletRequest origRequest, boolean sameCallId) {
		return factory.createRequest(origRequest, sameCallId);
	}
}
