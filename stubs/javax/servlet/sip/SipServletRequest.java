/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

public interface SipServletRequest extends SipServletMessage {
	URI getRequestURI();

	void setRequestURI(URI uri);

	/** @return true for a request that started its session */
	boolean isInitial();

	SipServletResponse createResponse(int status);

	SipServletResponse createResponse(int status, String reasonPhrase);

	/** Builds the CANCEL for this pending INVITE. */
	SipServletRequest createCancel();
}
