/*
 * Builds URIs and addresses by handing the text or parts to the engine's URIImpl, SipURIImpl and
 * AddressImpl. Each of the five session and request methods throws the one kind of
 * UnsupportedOperationException that noStack builds. FileLocationFacade uses it to parse its data
 * file.
 */
package com.velnofen.sip.equips.webui;

import com.velnofen.sip.engine.AddressImpl;
import com.velnofen.sip.engine.SipURIImpl;
import com.velnofen.sip.engine.URIImpl;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * The web UI's SipFactory. It makes URIs and addresses; a web UI has no SIP stack, so it refuses
 * sessions and requests: calls go out through the SIP servlets' bridges.
 */
public class WebSipFactoryImpl implements SipFactory {
	public URI createURI(String uri) throws ServletParseException {
		return URIImpl.parse(uri);
	}

	/**
	 * Takes the parts as given, with no parsing, so no ServletParseException is declared.
	 */
	public SipURI createSipURI(String user, String host) {
		return SipURIImpl.create(user, host);
	}

	public Address createAddress(String addr) throws ServletParseException {
		return AddressImpl.parse(addr);
	}

	public SipApplicationSession createApplicationSession() {
		throw noStack();
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, Address from, Address to) {
		throw noStack();
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, URI from, URI to) {
		throw noStack();
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, String from, String to) {
		throw noStack();
	}

	public SipServletRequest createRequest(SipServletRequest origRequest, boolean sameCallId) {
		throw noStack();
	}

	/**
	 * Returned rather than thrown, so each caller writes throw noStack() and the compiler sees
	 * that the method ends there.
	 */
	private static UnsupportedOperationException noStack() {
		return new UnsupportedOperationException("the web UI sends no SIP: use the SIP servlets' bridges");
	}
}
