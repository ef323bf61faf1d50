/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.ListIterator;

public interface SipServletMessage {
	Address getFrom();

	Address getTo();

	String getMethod();

	String getHeader(String name);

	ListIterator getHeaders(String name);

	Iterator getHeaderNames();

	void setHeader(String name, String value);

	Address getAddressHeader(String name) throws ServletParseException;

	void setAddressHeader(String name, Address addr);

	/** @return a String for text and SDP bodies, the bytes otherwise, null without a body */
	Object getContent() throws IOException;

	byte[] getRawContent() throws IOException;

	/** A null content leaves the message without a body. */
	void setContent(Object content, String contentType) throws UnsupportedEncodingException;

	String getContentType();

	int getContentLength();

	/** @return the Expires header value, -1 without one */
	int getExpires();

	void setExpires(int seconds);

	SipSession getSession();

	SipSession getSession(boolean create);

	SipApplicationSession getApplicationSession();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	void send() throws IOException;
}
