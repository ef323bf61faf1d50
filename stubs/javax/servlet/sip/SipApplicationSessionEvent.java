/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

import java.util.EventObject;

public class SipApplicationSessionEvent extends EventObject {
	public SipApplicationSessionEvent(SipApplicationSession appSession) {
		super(appSession);
	}

	public SipApplicationSession getApplicationSession() {
		return (SipApplicationSession) getSource();
	}
}
