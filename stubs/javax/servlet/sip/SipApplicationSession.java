/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

public interface SipApplicationSession {
	String getId();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	long getLastAccessedTime();

	/** Moves the expiry to this many minutes from now; from sessionExpired it keeps the session. */
	int setExpires(int deltaMinutes);

	void invalidate();
}
