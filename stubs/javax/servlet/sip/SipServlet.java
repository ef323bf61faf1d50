/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A request goes to the doXxx of its method, and each doXxx hands it on to doRequest unless a
 * subclass overrides it. A response goes to the handler of its status class.
 */
public abstract class SipServlet extends GenericServlet {
	/** The ServletContext attribute that holds the SipFactory. */
	public static final String SIP_FACTORY = "javax.servlet.sip.SipFactory";

	/** HTTP-style messages have no place in a SIP servlet. */
	public void service(ServletRequest req, ServletResponse res) throws ServletException {
		throw new ServletException("a SIP servlet takes SIP messages only");
	}

	/** The container's way in for every SIP message. */
	public void service(SipServletMessage message) throws ServletException, IOException {
		if (message instanceof SipServletRequest) {
			SipServletRequest req = (SipServletRequest) message;
			String method = req.getMethod();
			if ("INVITE".equals(method)) doInvite(req);
			else if ("ACK".equals(method)) doAck(req);
			else if ("BYE".equals(method)) doBye(req);
			else if ("CANCEL".equals(method)) doCancel(req);
			else if ("MESSAGE".equals(method)) doMessage(req);
			else doRequest(req);
			return;
		}
		SipServletResponse res = (SipServletResponse) message;
		switch (res.getStatus() / 100) {
		case 1: doProvisionalResponse(res); break;
		case 2: doSuccessResponse(res); break;
		case 3: doRedirectResponse(res); break;
		default: doErrorResponse(res);
		}
	}

	protected void doRequest(SipServletRequest req) throws ServletException, IOException {
	}

	protected void doInvite(SipServletRequest req) throws ServletException, IOException {
		doRequest(req);
	}

	protected void doAck(SipServletRequest req) throws ServletException, IOException {
		doRequest(req);
	}

	protected void doBye(SipServletRequest req) throws ServletException, IOException {
		doRequest(req);
	}

	protected void doCancel(SipServletRequest req) throws ServletException, IOException {
		doRequest(req);
	}

	protected void doMessage(SipServletRequest req) throws ServletException, IOException {
		doRequest(req);
	}

	protected void doProvisionalResponse(SipServletResponse res) throws ServletException, IOException {
	}

	protected void doSuccessResponse(SipServletResponse res) throws ServletException, IOException {
	}

	protected void doRedirectResponse(SipServletResponse res) throws ServletException, IOException {
	}

	protected void doErrorResponse(SipServletResponse res) throws ServletException, IOException {
	}
}
