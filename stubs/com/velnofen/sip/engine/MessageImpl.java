/* Stand-in for the maker's SIP servlet engine: a SIP message over JAIN-SIP's. */
package com.velnofen.sip.engine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipSession;
import javax.sip.InvalidArgumentException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderAddress;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;

abstract class MessageImpl implements SipServletMessage {
	final SessionImpl session;

	final Message message;

	/** Received from the network, not made here to be sent. */
	final boolean incoming;

	private final Map attributes = Collections.synchronizedMap(new HashMap());

	MessageImpl(SessionImpl session, Message message, boolean incoming) {
		this.session = session;
		this.message = message;
		this.incoming = incoming;
	}

	static String value(Header header) {
		String text = header.toString();
		return text.substring(text.indexOf(':') + 1).trim();
	}

	public Address getFrom() {
		return new AddressImpl(((FromHeader) message.getHeader(FromHeader.NAME)).getAddress());
	}

	public Address getTo() {
		return new AddressImpl(((ToHeader) message.getHeader(ToHeader.NAME)).getAddress());
	}

	public String getMethod() {
		return ((CSeqHeader) message.getHeader(CSeqHeader.NAME)).getMethod();
	}

	public String getHeader(String name) {
		Header header = message.getHeader(name);
		return header == null ? null : value(header);
	}

	public ListIterator getHeaders(String name) {
		List values = new ArrayList();
		for (Iterator iter = message.getHeaders(name); iter.hasNext(); )
			values.add(value((Header) iter.next()));
		return values.listIterator();
	}

	public Iterator getHeaderNames() {
		return message.getHeaderNames();
	}

	/**
	 * The value is parsed by JAIN-SIP's header factory without checking which header it names, so
	 * system headers such as From, To, Call-ID, CSeq and Via can be set here too. The SIP servlet
	 * API's setHeader, by contrast, throws IllegalArgumentException for a system header.
	 */
	public void setHeader(String name, String value) {
		try {
			message.setHeader(session.engine.headers.createHeader(name, value));
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad " + name + " header [" + value + "]", e);
		}
	}

	public Address getAddressHeader(String name) throws ServletParseException {
		Header header = message.getHeader(name);
		if (header != null && !(header instanceof HeaderAddress))
			throw new ServletParseException(name + " is not an address header");
		return header == null ? null : new AddressImpl(((HeaderAddress) header).getAddress());
	}

	public void setAddressHeader(String name, Address addr) {
		setHeader(name, addr.toString());
	}

	public Object getContent() throws IOException {
		byte[] raw = message.getRawContent();
		String type = getContentType();
		if (raw != null && type != null && (type.startsWith("text/") || type.startsWith("application/sdp")))
			return new String(raw, StandardCharsets.UTF_8);
		return raw;
	}

	public byte[] getRawContent() {
		return message.getRawContent();
	}

	public void setContent(Object content, String contentType) throws UnsupportedEncodingException {
		if (content == null) {
			message.removeContent();
			message.removeHeader(ContentTypeHeader.NAME);
			return;
		}
		if (content instanceof String)
			content = ((String) content).getBytes(StandardCharsets.UTF_8);
		try {
			message.setContent(content, (ContentTypeHeader) session.engine.headers.createHeader(ContentTypeHeader.NAME, contentType));
		} catch (ParseException e) {
			throw new UnsupportedEncodingException("bad content type [" + contentType + "]");
		}
	}

	public String getContentType() {
		Header header = message.getHeader(ContentTypeHeader.NAME);
		return header == null ? null : value(header);
	}

	public int getContentLength() {
		byte[] raw = message.getRawContent();
		return raw == null ? 0 : raw.length;
	}

	public int getExpires() {
		ExpiresHeader header = (ExpiresHeader) message.getHeader(ExpiresHeader.NAME);
		return header == null ? -1 : header.getExpires();
	}

	public void setExpires(int seconds) {
		try {
			message.setExpires(session.engine.headers.createExpiresHeader(seconds));
		} catch (InvalidArgumentException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public SipSession getSession() {
		return session;
	}

	public SipSession getSession(boolean create) {
		return session;
	}

	public SipApplicationSession getApplicationSession() {
		return session.app;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public String toString() {
		return message.toString();
	}
}
