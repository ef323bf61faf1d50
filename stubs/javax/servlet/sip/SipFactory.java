/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

public interface SipFactory {
	URI createURI(String uri) throws ServletParseException;

	SipURI createSipURI(String user, String host);

	Address createAddress(String addr) throws ServletParseException;

	SipApplicationSession createApplicationSession();

	SipServletRequest createRequest(SipApplicationSession appSession, String method, Address from, Address to);

	SipServletRequest createRequest(SipApplicationSession appSession, String method, URI from, URI to);

	SipServletRequest createRequest(SipApplicationSession appSession, String method, String from, String to)
		throws ServletParseException;

	/** Copies a request into a new session of its application session; sameCallId keeps its Call-ID. */
	SipServletRequest createRequest(SipServletRequest origRequest, boolean sameCallId);
}
