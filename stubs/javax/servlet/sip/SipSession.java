/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

import javax.servlet.ServletException;

public interface SipSession {
	String getId();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	/** Builds the next request of this session's dialog. */
	SipServletRequest createRequest(String method);

	SipApplicationSession getApplicationSession();

	/** Names the servlet that gets this session's later messages. */
	void setHandler(String name) throws ServletException;
}
