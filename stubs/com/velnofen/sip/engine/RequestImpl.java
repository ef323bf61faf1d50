/* Stand-in for the maker's SIP servlet engine: a SIP request over JAIN-SIP's. */
package com.velnofen.sip.engine;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.URI;
import javax.sip.ClientTransaction;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.ContactHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

class RequestImpl extends MessageImpl implements SipServletRequest {
	final Request request;

	/** The transaction of an incoming request (none for an ACK). */
	final ServerTransaction serverTransaction;

	private final boolean initial;

	/** The transaction of a sent request. */
	ClientTransaction clientTransaction;

	boolean finalResponseSent;

	RequestImpl(SessionImpl session, Request request, ServerTransaction st, boolean incoming, boolean initial) {
		super(session, request, incoming);
		this.request = request;
		this.serverTransaction = st;
		this.initial = initial;
	}

	public URI getRequestURI() {
		return URIImpl.wrap(request.getRequestURI());
	}

	public void setRequestURI(URI uri) {
		request.setRequestURI((javax.sip.address.URI) ((URIImpl) uri).uri.clone());
	}

	public boolean isInitial() {
		return initial;
	}

	public SipServletResponse createResponse(int status) {
		return createResponse(status, null);
	}

	/** Every response above 100 carries the session's tag in To. */
	public SipServletResponse createResponse(int status, String reasonPhrase) {
		// Only the direction is checked, so a response can still be made after a final one has
		// gone out. The SIP servlet API's createResponse throws IllegalStateException once the
		// request has been answered with a final status.
		if (!incoming)
			throw new IllegalStateException("only an incoming request is answered");
		try {
			Response response = session.engine.messages.createResponse(status, request);
			if (reasonPhrase != null)
				response.setReasonPhrase(reasonPhrase);
			if (status > 100)
				((ToHeader) response.getHeader(ToHeader.NAME)).setTag(session.localTag);
			return new ResponseImpl(this, response, false);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public SipServletRequest createCancel() {
		if (clientTransaction == null || !Request.INVITE.equals(getMethod()))
			throw new IllegalStateException("only a sent INVITE is canceled");
		try {
			return new RequestImpl(session, clientTransaction.createCancel(), null, false, false);
		} catch (SipException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** An INVITE without Contact gets the engine's; an ACK goes without a transaction. */
	public void send() throws IOException {
		if (incoming || clientTransaction != null)
			throw new IllegalStateException("this request cannot be sent");
		SipEngine engine = session.engine;
		if (Request.INVITE.equals(getMethod()) && request.getHeader(ContactHeader.NAME) == null)
			request.setHeader(engine.contact);
		try {
			if (Request.ACK.equals(getMethod())) {
				engine.provider.sendRequest(request);
				return;
			}
			clientTransaction = engine.provider.getNewClientTransaction(request);
			clientTransaction.setApplicationData(this);
			clientTransaction.sendRequest();
		} catch (SipException e) {
			throw new IOException("cannot send " + getMethod() + ": " + e.getMessage(), e);
		}
	}
}
