/*
 * Shared helpers for the SIP servlets: access to the SipFactory and to the location, subscriber
 * and presence facades, creation of new requests whose sessions are bound to this servlet, and
 * parsing of CSeq values. Static helpers copy message bodies between messages and format requests
 * and responses as text for logs.
 */
package com.velnofen.sip.equips.signal;

import com.velnofen.sip.equips.location.LocationFacade;
import com.velnofen.sip.equips.presence.PresenceAccessFacade;
import com.velnofen.sip.equips.users.SubscriberFacade;
import com.velnofen.sip.equips.util.EquipsInitializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

public abstract class BasicSipServlet extends SipServlet {
	/**
	 * The container publishes its SipFactory in the servlet context under SipServlet.SIP_FACTORY.
	 */
	public SipFactory getSipFactory() {
		return (SipFactory) getServletContext().
			getAttribute(SIP_FACTORY);
	}

	public LocationFacade getLocation() {
		return EquipsInitializer.getLocation();
	}

	public SubscriberFacade getSubscriber() {
		return EquipsInitializer.getSubscriber();
	}
	
	public PresenceAccessFacade getPresenceAccess() {
		return EquipsInitializer
			.getPresenceAccess();
	}
	

	/**
	 * Each overload sets this servlet as the session's handler, so that later messages on the new
	 * session are sent to it.
	 */
	protected SipServletRequest initiateRequest(SipApplicationSession appSession, 
									   String method, 
									   Address from, 
									   Address to) throws ServletException {
		SipServletRequest req = 
					getSipFactory().createRequest(appSession, method, from, to);
		req.getSession().setHandler(getServletName());
		return req;
	}
	
	public SipServletRequest initiateRequest(SipApplicationSession appSession, 
									   String method, 
									   URI from, 
									   URI to) throws ServletException {
		SipServletRequest req = 
						getSipFactory().createRequest(appSession, method, from, to);
		req.getSession().setHandler(getServletName());
		return req;
	}
	
	public SipServletRequest initiateRequest(SipApplicationSession appSession, 
									   String method, 
									   String from, 
									   String to) throws ServletParseException, ServletException {
		SipServletRequest req = 
				getSipFactory().createRequest(appSession, method, from, to);
		req.getSession().setHandler(getServletName());
		return req;
	}
	
	public void init() throws ServletException {
		super.init();
    }
	
	/**
	 * Keeps only the user, the host and a positive port, and drops parameters and headers.
	 * Example: user@host:5070;transport=tcp becomes user@host:5070, and a URI without a port stays
	 * without one.
	 */
	public SipURI getPlainURI(SipURI uri) {
		SipURI plainUri = getSipFactory().createSipURI(uri.getUser(), uri.getHost());
		int port = uri.getPort();
		if (port > 0) plainUri.setPort(port);
		return plainUri;
	}
	
	/**
	 * Takes the text before the first space. Example: "42 INVITE" gives 42. A missing header, a
	 * value without a space, or a non-numeric number becomes an IllegalArgumentException.
	 */
	public static int getCSeqNumber(SipServletMessage msg) {
		String cseq = null;
		try {
			cseq = msg.getHeader("CSeq");
			return Integer.parseInt(cseq.substring(0, cseq.indexOf(" ")));
		}
		catch (Exception ex) {
			throw new IllegalArgumentException(
			"Illegal CSeq format: cseq=["+cseq+"]");
		}
	}

	/**
	 * Takes the text after the first space, trimmed. Example: "42 INVITE" gives "INVITE".
	 */
	public static String getCSeqMethod(SipServletMessage msg) {
		String cseq = null;
		try {
			cseq = msg.getHeader("CSeq");
			return cseq.substring(cseq.indexOf(" ")).trim();
		}
		catch (Exception ex) {
			throw new IllegalArgumentException(
			"Illegal CSeq format: cseq=["+cseq+"]");
		}
	}

	/**
	 * Does nothing for an empty body. If the encoding is not supported, the exception is swallowed
	 * and the destination message has no body.
	 */
	public static void copyContent(SipServletMessage msrc,
								   SipServletMessage mdst) throws IOException {
		byte[] raw = msrc.getRawContent();
		if (raw == null || raw.length == 0) 
			return;
		String ctype = msrc.getContentType();
		try {
			mdst.setContent(raw, ctype);
		}
		catch (UnsupportedEncodingException uex) {
		}
	}

	public static String getShortInfo(SipServletRequest req) {
		return "request=[" + req.getMethod() + " " + req.getRequestURI () +
					"], from=[" + req.getFrom() + "]" +
					", to=[" + req.getTo() + "]";
	}
	
	public static String getShortInfo(SipServletResponse res) {
		return "status=[" + res.getStatus() + " " + res.getReasonPhrase() + "]" +
					", method=[" + res.getMethod() + "], from=[" + res.getFrom() + "]" +
					", to=[" + res.getTo() + "]";
	}
	
	/**
	 * Renders the start line and every header, each ending in CRLF, without the body.
	 */
	public static String getFullInfo(SipServletRequest req) {
		StringBuffer sb = new StringBuffer();
		sb.append(req.getMethod() + " " + req.getRequestURI()  + " SIP/2.0\r\n");
		appendHeader(sb, req);
		return sb.toString();
	}
	
	public static String getFullInfo(SipServletResponse res) {
		StringBuffer sb = new StringBuffer();
		sb.append("SIP/2.0 " + res.getStatus() + " " + res.getReasonPhrase() + "\r\n");
		appendHeader(sb, res);
		return sb.toString();
	}
	
	/**
	 * Writes each value of a header that has several values on its own "name: value" line.
	 */
	private static void appendHeader(StringBuffer sb, SipServletMessage msg) {
		Iterator iter = msg.getHeaderNames();
		while (iter.hasNext()) {
			String header = (String)iter.next();
			ListIterator viter = msg.getHeaders(header);
			while (viter.hasNext()) {
				sb.append(header + ": " + viter.next() + "\r\n");
			}
		}
	}

}
