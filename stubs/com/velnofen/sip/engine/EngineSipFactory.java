/* Stand-in for the maker's SIP servlet engine: its SipFactory. */
package com.velnofen.sip.engine;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;

class EngineSipFactory implements SipFactory {
	/** Headers that the engine writes itself in a copied request. */
	private static final List OWN_HEADERS = Arrays.asList(new String[] {
		"Via", "From", "To", "Call-ID", "CSeq", "Max-Forwards", "Contact", "Route", "Record-Route", "Content-Length", "Content-Type"});

	private final SipEngine engine;

	EngineSipFactory(SipEngine engine) {
		this.engine = engine;
	}

	public URI createURI(String uri) throws ServletParseException {
		return URIImpl.parse(uri);
	}

	public SipURI createSipURI(String user, String host) {
		return SipURIImpl.create(user, host);
	}

	public Address createAddress(String addr) throws ServletParseException {
		return AddressImpl.parse(addr);
	}

	public SipApplicationSession createApplicationSession() {
		return new AppSessionImpl(engine, null);
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, Address from, Address to) {
		return new SessionImpl((AppSessionImpl) appSession, ((AddressImpl) from).address, ((AddressImpl) to).address, null)
			.createRequest(method);
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, URI from, URI to) {
		return createRequest(appSession, method, address(from), address(to));
	}

	public SipServletRequest createRequest(SipApplicationSession appSession, String method, String from, String to)
			throws ServletParseException {
		return createRequest(appSession, method, createAddress(from), createAddress(to));
	}

	private static Address address(URI uri) {
		return new AddressImpl(URIImpl.FACTORY.createAddress((javax.sip.address.URI) ((URIImpl) uri).uri.clone()));
	}

	/** A copy without body in a new session with a new From tag; the engine writes its own headers. */
	public SipServletRequest createRequest(SipServletRequest origRequest, boolean sameCallId) {
		RequestImpl orig = (RequestImpl) origRequest;
		SessionImpl session = new SessionImpl(orig.session.app,
			((FromHeader) orig.request.getHeader(FromHeader.NAME)).getAddress(),
			((ToHeader) orig.request.getHeader(ToHeader.NAME)).getAddress(),
			sameCallId ? orig.session.callId : null);
		RequestImpl copy = (RequestImpl) session.createRequest(orig.getMethod());
		copy.request.setRequestURI((javax.sip.address.URI) orig.request.getRequestURI().clone());
		for (Iterator names = orig.request.getHeaderNames(); names.hasNext(); ) {
			String name = (String) names.next();
			if (OWN_HEADERS.contains(name))
				continue;
			for (ListIterator iter = orig.request.getHeaders(name); iter.hasNext(); )
				copy.request.addHeader((Header) ((Header) iter.next()).clone());
		}
		return copy;
	}
}
