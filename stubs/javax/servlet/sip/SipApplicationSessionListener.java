/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

import java.util.EventListener;

/** Implemented by a servlet, it hears of its application sessions' life. */
public interface SipApplicationSessionListener extends EventListener {
	void sessionCreated(SipApplicationSessionEvent ev);

	void sessionDestroyed(SipApplicationSessionEvent ev);

	void sessionExpired(SipApplicationSessionEvent ev);
}
