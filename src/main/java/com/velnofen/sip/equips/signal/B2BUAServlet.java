/*
 * Forwards SIP traffic as a back-to-back user agent: each incoming leg is paired with an outgoing
 * leg, and requests and responses are copied from one to the other. An initial INVITE or MESSAGE
 * resolves its target through the subclass's resolveSipURI, creates the outgoing session and links
 * the two sessions. Later requests find the other leg through the "peer" session attribute. Each
 * forwarded request carries a link back to its source request, which relayResponse uses to answer
 * on the incoming side. The 2xx INVITE response and the forwarded INVITE are kept on the sessions
 * so that doAck and doCancel can act on the outgoing leg.
 */
package com.velnofen.sip.equips.signal;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

import org.apache.log4j.Logger;

public abstract class B2BUAServlet extends BasicSipServlet {
	private static final Logger logger = Logger.getLogger(B2BUAServlet.class);

	/**
	 * Session attribute that links each leg's SipSession to the other; connectSessions writes it
	 * and the forwarding handlers read it.
	 */
	private static final String SATTR_PEER_SESSION = "peer";

	/**
	 * Session attribute on the outgoing leg that caches the resolved target URI, so later INVITE
	 * and MESSAGE requests in the dialog reuse it instead of resolving again.
	 */
	private static final String SATTR_REQURI = "request-uri";

	/**
	 * Session attribute on the incoming leg that holds the INVITE forwarded for it; doCancel
	 * builds its CANCEL from this request.
	 */
	private static final String SATTR_INVITE = "invite";

	/**
	 * Session attribute on the outgoing leg that holds the 2xx response to its INVITE; doAck needs
	 * it to create the ACK for that leg.
	 */
	private static final String SATTR_INVRES = "2xx-invite";

	/**
	 * Request attribute on each forwarded request that points back to the request it was made
	 * from, so relayResponse knows which request to answer.
	 */
	private static final String RATTR_PEER_REQ = "peer-request";

	private boolean recordRoute = false;

	/**
	 * Subclasses map an incoming request to its target; a null result makes the initial INVITE and
	 * MESSAGE paths answer 404 Not Found.
	 */
	public abstract SipURI resolveSipURI(SipServletRequest request);

	public void init() throws ServletException {
		super.init();
		logger.info(">>> [init]");
		try {
			// Boolean.valueOf is true only for "true" in any letter case, so a missing or
			// misspelled parameter leaves record-route off.
			this.recordRoute = Boolean.valueOf(getInitParameter("record-route")).booleanValue();
			logger.debug("record-route=[" + this.recordRoute + "]");
		}
		finally {
			logger.info("<<< [init]");
		}
	}

	/**
	 * Links the two legs in both directions. Null sessions, the same object, and two sessions
	 * sharing one id are all rejected, because a leg paired with itself would forward each request
	 * back onto its own dialog.
	 */
	protected void connectSessions(SipSession session1, SipSession session2) {
		if (session1 == null || session2 == null) {
			throw new IllegalArgumentException(
				"session must not be null."
			);
		}
		if (session1 == session2) {
			throw new IllegalArgumentException("the same sessions are specified");
		}
		if (session1.getId().equals(session2.getId())) {
			throw new IllegalArgumentException("the same sessions are specified");
		}
		session1.setAttribute(SATTR_PEER_SESSION, session2);
		session2.setAttribute(SATTR_PEER_SESSION, session1);
	}

	/**
	 * Sends a request with the same method on the peer leg's session, with the same body. A
	 * request whose session has no peer is logged and dropped, and no response is sent.
	 */
	protected void doRequest(SipServletRequest inRequest) throws ServletException, IOException {
		logger.info(">>> [doRequest]: req=[" + getShortInfo(inRequest) + "]");
		try {
			SipSession inSession = inRequest.getSession();
			SipSession outSession = (SipSession) inSession.getAttribute(SATTR_PEER_SESSION);
			if (outSession == null) {
				logger.info("doRequest: unknown call leg. req=[" + getShortInfo(inRequest) + "]");
				return;
			}
			SipServletRequest outRequest = outSession.createRequest(inRequest.getMethod());

			// Without this back-link, responses on the outgoing leg could not be relayed and would
			// only be logged as an unknown leg.
			outRequest.setAttribute(RATTR_PEER_REQ, inRequest);

			copyContent(inRequest, outRequest);
			outRequest.send();
		}
		finally {
			logger.info("<<< [doRequest]");
		}
	}

	protected void doInvite(SipServletRequest inRequest) throws ServletException, IOException {
		logger.info(">>> [doInvite]: req=[" + getShortInfo(inRequest) + "]");
		try {
			SipURI fromURI = (SipURI) inRequest.getFrom().getURI();
			SipSession inSession = inRequest.getSession();
			SipServletRequest outRequest;

			// An initial INVITE opens a new outgoing leg; a re-INVITE reuses the leg already
			// paired with this session.
			if (inRequest.isInitial()) {

				logger.info("doInvite: forward initial INVITE from " + fromURI);

				SipURI toURI = resolveSipURI(inRequest);
				// Sends 404 when no target is found; a failure to send is logged and swallowed,
				// and nothing is forwarded.
				if (toURI == null) {
					SipServletResponse res = inRequest.createResponse(SipServletResponse.SC_NOT_FOUND);
					try {
						res.send();
					}
					catch (Exception ex) {
						logger.info("doInvite: failed to send 404 response");
					}
					return;
				}

				// With sameCallId set to true, the SipFactory copies the incoming INVITE into a
				// request on a new session that keeps the same Call-ID.
				outRequest = getSipFactory().createRequest(inRequest, true);

				outRequest.setRequestURI(toURI);

				SipSession outSession = outRequest.getSession(true);
				outSession.setAttribute(SATTR_REQURI, toURI);

				// Pairing happens before send, so responses and later requests on either leg can
				// already find the peer.
				connectSessions(inSession, outSession);
			}
			else {

				logger.info("doInvite: forward subsequent INVITE from " + fromURI);

				// This path relies on the pairing made by the initial INVITE.
				SipSession outSession = (SipSession) inSession.getAttribute(SATTR_PEER_SESSION);

				outRequest = outSession.createRequest("INVITE");

				SipURI reqURI = (SipURI) outSession.getAttribute(SATTR_REQURI);
				// Resolves the target only once per outgoing session and then caches it.
				if (reqURI == null) {
					reqURI = resolveSipURI(inRequest);
					outSession.setAttribute(SATTR_REQURI, reqURI);
					logger.debug("doInvite: save reqURI=[" + reqURI + "]");
				}
				outRequest.setRequestURI(reqURI);
			}

			copyContent(inRequest, outRequest);

			logger.info("doInvite: forward INVITE to " + outRequest.getRequestURI());
			outRequest.setAttribute(RATTR_PEER_REQ, inRequest);
			// Kept on the incoming session so that a CANCEL arriving there can cancel this
			// outgoing INVITE.
			inSession.setAttribute(SATTR_INVITE, outRequest);
			outRequest.send();
		}
		finally {
			logger.info("<<< [doInvite]");
		}
	}

	/**
	 * Builds the ACK for the outgoing leg from that leg's saved 2xx INVITE response, so it matches
	 * the dialog that answered, and passes on any body of the incoming ACK.
	 */
	protected void doAck(SipServletRequest inAck) throws ServletException, IOException {
		logger.info(">>> [doAck]: req=[" + getShortInfo(inAck) + "]");
		try {

			SipSession inSession = inAck.getSession();
			SipSession outSession = (SipSession) inSession.getAttribute(SATTR_PEER_SESSION);

			SipServletResponse res2 = (SipServletResponse)outSession.getAttribute(SATTR_INVRES);
			SipServletRequest outAck = res2.createAck();

			copyContent(inAck, outAck);

			outAck.send();
		}
		finally {
			logger.info("<<< [doAck]");
		}
	}

	protected void doMessage(SipServletRequest inRequest) throws ServletException, IOException {
		logger.info(">>> [doMessage]: req=[" + getShortInfo(inRequest) + "]");
		try {
			SipSession inSession = inRequest.getSession();
			SipSession outSession = (SipSession) inSession.getAttribute(SATTR_PEER_SESSION);
			SipServletRequest outRequest;
			// Takes the initial path when the request is initial or when this session has no peer
			// yet; otherwise the MESSAGE is sent within the existing paired dialog.
			if (inRequest.isInitial() || outSession == null) {

				logger.debug("doMessage: forward initial MESSAGE");

				SipURI toURI = resolveSipURI(inRequest);
				if (toURI == null) {
					try {
						logger.debug("doMessage: send 404 response");
						SipServletResponse res = inRequest.createResponse(SipServletResponse.SC_NOT_FOUND);
						res.send();
					}
					catch (Exception ex) {
						logger.info("doMessage: failed to send 404 response", ex);
					}
					return;
				}

				outRequest = getSipFactory().createRequest(inRequest, true);
				outRequest.setRequestURI(toURI);

				// Pairs the sessions only when none were paired before, so a later MESSAGE on the
				// same incoming session takes the in-dialog path.
				if (outSession == null) {
					logger.debug("doMessage: MESSAGE is created out of dialog.");
					outSession = outRequest.getSession(true);
					outSession.setAttribute(SATTR_REQURI, toURI);
					logger.debug("doMessage: save reqURI=[" + toURI + "]");
					connectSessions(inSession, outSession);
				}
			}
			else {

				logger.debug("doMessage: forward MESSAGE on an existing dialog.");

				outRequest = outSession.createRequest("MESSAGE");

				SipURI reqURI = (SipURI) outSession.getAttribute(SATTR_REQURI);
				if (reqURI == null) {
					reqURI = resolveSipURI(inRequest);
					outSession.setAttribute(SATTR_REQURI, reqURI);
					logger.debug("doMessage: save reqURI=[" + reqURI + "]");
				}
				outRequest.setRequestURI(reqURI);

			}

			logger.debug(
				"doMessage: sending requestURI=[" + outRequest.getRequestURI() + "]");

			copyContent(inRequest, outRequest);

			outRequest.setAttribute(RATTR_PEER_REQ, inRequest);

			outRequest.send();
		}
		finally {
			logger.info("<<< [doMessage]");
		}
	}

	/**
	 * Cancels the INVITE that was forwarded for this incoming leg, using the request stored under
	 * SATTR_INVITE. An unpaired session is logged, and no CANCEL is sent.
	 */
	protected void doCancel(SipServletRequest inRequest) throws ServletException, IOException {
		logger.info(">>> [doCancel]: req=[" + getShortInfo(inRequest) + "]");
		try {
			SipSession inSession = inRequest.getSession();
			SipSession outSession = (SipSession) inSession.getAttribute(SATTR_PEER_SESSION);
			if (outSession == null) {
				logger.warn("doCancel: unknown dialog. req=[" + getShortInfo(inRequest) + "]");
				return;
			}

			SipServletRequest inviteRequest = 
				(SipServletRequest)inSession.getAttribute(SATTR_INVITE);
			SipServletRequest cancel = inviteRequest.createCancel();

			cancel.send();
		}
		finally {
			logger.info("<<< [doCancel]");
		}
	}

	protected void doProvisionalResponse(SipServletResponse response) throws ServletException, IOException {
		logger.info(">>> [doProvisionalResponse]: res=[" + getShortInfo(response) + "]");
		try {
			// 100 Trying is never relayed; every other provisional status is relayed.
			if (response.getStatus() != SipServletResponse.SC_TRYING) {
				relayResponse(response);
			}
		} 
		finally {
			logger.info("<<< [doProvisionalResponse]");
		}
	}

	protected void doErrorResponse(SipServletResponse response) throws ServletException, IOException {
		logger.info(">>> [doErrorResponse]: res=[" + getShortInfo(response) + "]");
		try {
			relayResponse(response);
		}
		finally {
			logger.info("<<< [doErrorResponse]");
		}
	}

	protected void doRedirectResponse(SipServletResponse response) throws ServletException, IOException {
		logger.info(">>> [doRedirectResponse]: res=[" + getShortInfo(response) + "]");
		try {
			relayResponse(response);
		}
		finally {
			logger.info("<<< [doRedirectResponse]");
		}
	}

	protected void doSuccessResponse(SipServletResponse response) throws ServletException, IOException {
		logger.info(">>> [doSuccessResponse]: res=[" + getShortInfo(response) + "]");
		try {
			// Only responses to INVITE are stored, on the outgoing leg's session, because doAck
			// needs that response to create the ACK.
			if ("INVITE".equals(response.getMethod())) {
				response.getSession().setAttribute(SATTR_INVRES, response);
			}

			relayResponse(response);
		}
		finally {
			logger.info("<<< [doSuccessResponse]");
		}
	}

	/**
	 * Answers the source request with the same status code, reason phrase and body as the response
	 * from the other leg. Example: a 486 Busy Here on the outgoing INVITE becomes 486 Busy Here on
	 * the incoming INVITE.
	 */
	private void relayResponse(SipServletResponse inResponse) throws ServletException, IOException {
		logger.info(">>> [relayResponse]: res=[" + getShortInfo(inResponse) + "]");
		try {
			SipServletRequest inRequest = inResponse.getRequest();
			SipServletRequest outRequest = 
							(SipServletRequest)inRequest.getAttribute(RATTR_PEER_REQ);
			// A response whose request has no back-link is only logged.
			if (outRequest != null) {
				logger.debug("relay response to another leg");
				SipServletResponse outResponse =
					outRequest.createResponse(inResponse.getStatus(), inResponse.getReasonPhrase());
				copyContent(inResponse, outResponse);
				outResponse.send();
			}
			else {
				logger.warn("unknown dialog leg. res=[" + getShortInfo(inResponse) + "]");
			}
		}
		finally {
			logger.info("<<< [relayResponse]");
		}
	}
}
