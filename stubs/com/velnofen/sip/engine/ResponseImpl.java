/* Stand-in for the maker's SIP servlet engine: a SIP response over JAIN-SIP's. */
package com.velnofen.sip.engine;

import java.io.IOException;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

class ResponseImpl extends MessageImpl implements SipServletResponse {
	final Response response;

	private final RequestImpl request;

	ResponseImpl(RequestImpl request, Response response, boolean incoming) {
		super(request.session, response, incoming);
		this.response = response;
		this.request = request;
	}

	public int getStatus() {
		return response.getStatusCode();
	}

	public String getReasonPhrase() {
		return response.getReasonPhrase();
	}

	public SipServletRequest getRequest() {
		return request;
	}

	private boolean isSuccessToInvite() {
		return getStatus() / 100 == 2 && Request.INVITE.equals(getMethod());
	}

	public SipServletRequest createAck() {
		if (!incoming || !isSuccessToInvite())
			throw new IllegalStateException("an ACK is built only for a received 2xx to INVITE");
		return session.newRequest(Request.ACK, ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
	}

	/** A 2xx to INVITE without Contact gets the engine's. */
	public void send() throws IOException {
		if (incoming || request.finalResponseSent)
			throw new IllegalStateException("this response cannot be sent");
		if (isSuccessToInvite() && response.getHeader(ContactHeader.NAME) == null)
			response.setHeader(session.engine.contact);
		try {
			request.serverTransaction.sendResponse(response);
		} catch (SipException | InvalidArgumentException e) {
			throw new IOException("cannot send " + getStatus() + ": " + e.getMessage(), e);
		}
		if (getStatus() >= 200) {
			request.finalResponseSent = true;
			session.engine.invites.remove(request.serverTransaction.getBranchId());
		}
	}
}
