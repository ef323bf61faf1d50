/* Stand-in for the maker's SIP servlet engine: a SIP session, the engine's side of one dialog. */
package com.velnofen.sip.engine;

import com.velnofen.sip.util.IDUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;
import javax.sip.InvalidArgumentException;
import javax.sip.address.Address;
import javax.sip.address.URI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;

class SessionImpl implements SipSession {
	final SipEngine engine;

	final AppSessionImpl app;

	/** This side's tag, also the session's id and its key in the engine. */
	final String localTag = IDUtils.createToken();

	final String callId;

	private final Address local;

	private final Address remote;

	private String remoteTag;

	private URI remoteTarget;

	private long cseq;

	String handler;

	private final Map attributes = Collections.synchronizedMap(new HashMap());

	/** A session that this side starts. */
	SessionImpl(AppSessionImpl app, Address from, Address to, String callId) {
		this.engine = app.engine;
		this.app = app;
		this.local = from;
		this.remote = to;
		this.remoteTarget = to.getURI();
		this.callId = callId != null ? callId : engine.provider.getNewCallId().getCallId();
		this.handler = app.handler;
		app.add(this);
	}

	/** The session of an initial request that came in. */
	SessionImpl(AppSessionImpl app, Request request) {
		this(app, ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress(),
			((FromHeader) request.getHeader(FromHeader.NAME)).getAddress(),
			((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
		remoteTag = ((FromHeader) request.getHeader(FromHeader.NAME)).getTag();
		received(request);
	}

	/** An incoming INVITE, or the 2xx to an outgoing one, sets the remote target (and tag). */
	void received(Message message) {
		ContactHeader contact = (ContactHeader) message.getHeader(ContactHeader.NAME);
		if (contact != null)
			remoteTarget = contact.getAddress().getURI();
		if (message.getHeader(ToHeader.NAME) != null && !(message instanceof Request))
			remoteTag = ((ToHeader) message.getHeader(ToHeader.NAME)).getTag();
	}

	public String getId() {
		return localTag;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public SipApplicationSession getApplicationSession() {
		return app;
	}

	/**
	 * Any name is taken, unlike the SIP servlet API, whose setHandler throws ServletException when
	 * no servlet of that name exists. Here a bad name only shows later, when delivery to that
	 * handler fails and is logged.
	 */
	public void setHandler(String name) {
		handler = name;
	}

	/**
	 * Any method name is accepted, including ACK and CANCEL, which the SIP servlet API's
	 * createRequest rejects with IllegalArgumentException.
	 */
	public synchronized SipServletRequest createRequest(String method) {
		return newRequest(method, ++cseq);
	}

	RequestImpl newRequest(String method, long number) {
		HeaderFactory h = engine.headers;
		try {
			Request request = engine.messages.createRequest((URI) remoteTarget.clone(), method,
				h.createCallIdHeader(callId), h.createCSeqHeader(number, method),
				h.createFromHeader((Address) local.clone(), localTag),
				h.createToHeader((Address) remote.clone(), remoteTag),
				Collections.singletonList(engine.via()), h.createMaxForwardsHeader(70));
			return new RequestImpl(this, request, null, false, false);
		} catch (ParseException | InvalidArgumentException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
