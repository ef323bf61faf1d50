/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

public interface SipServletResponse extends SipServletMessage {
	int SC_TRYING = 100;
	int SC_OK = 200;
	int SC_MOVED_TEMPORARILY = 302;
	int SC_NOT_FOUND = 404;
	int SC_GONE = 410;

	int getStatus();

	String getReasonPhrase();

	/** @return the request this response answers */
	SipServletRequest getRequest();

	/** Builds the ACK for a 2xx to an INVITE; IllegalStateException for any other response. */
	SipServletRequest createAck();
}
