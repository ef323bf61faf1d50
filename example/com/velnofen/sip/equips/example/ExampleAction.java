/*
 * Serves one Struts action in two modes, chosen by the mapping parameter. Each mode checks the
 * request parameters one by one and writes an error line at the first refused one. Otherwise it
 * stores the values as request attributes and calls a SIP servlet method through SipEngine.invoke
 * with the same request and response. The outcome is then read back from the request's
 * invoke.exception and invoke.result attributes and written as one text line. Returning null keeps
 * the response as written, with no Struts forward.
 */
package com.velnofen.sip.equips.example;

import com.velnofen.sip.engine.SipEngine;
import com.velnofen.sip.equips.signal.CallControlConstants;
import com.velnofen.sip.equips.signal.CallingEntity;
import com.velnofen.sip.equips.signal.CallingProgress;
import com.velnofen.sip.equips.signal.CallingProgressListener;
import com.velnofen.sip.equips.util.BasicSipAction;
import com.velnofen.sip.equips.util.InputCheck;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.sip.Address;
import javax.servlet.sip.SipURI;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The example's actions: "call" starts a 3PCC call through CallControlServlet.makeCall, "message"
 * sends a chat message through OkiChatServlet.sendMessage. Both answer in plain text with the
 * bridge's invoke.result or invoke.exception.
 */
public class ExampleAction extends BasicSipAction {
	private static final Logger log = Logger.getLogger(ExampleAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
								 HttpServletResponse response) throws Exception {
		// The type and charset are set before getWriter is called, since the Servlet API applies
		// the charset to the writer only then.
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String host = request.getParameter("host") == null ? "127.0.0.1" : request.getParameter("host");
		// Any other parameter value, null included, takes the message path.
		if ("call".equals(mapping.getParameter())) {
			// Both entities are resolved before the null check, so when both are refused two error
			// lines are written.
			CallingEntity caller = entity(request.getParameter("caller"), host, out);
			CallingEntity callee = entity(request.getParameter("callee"), host, out);
			if (caller == null || callee == null)
				return null;
			request.setAttribute(CallControlConstants.RATTR_3PCC_CALLER, caller);
			request.setAttribute(CallControlConstants.RATTR_3PCC_CALLEE, callee);
			request.setAttribute(CallControlConstants.RATTR_3PCC_MONITOR, new CallingProgressListener() {
				public void statusChanged(CallingProgress progress) {
					log.info(progress);
				}
			});
			SipEngine.invoke("CallControlServlet", "makeCall", request, response);
		} else {
			SipURI sender = uri(request.getParameter("sender"), host, out);
			if (sender == null)
				return null;
			request.setAttribute("msg.sender", sender.toString());
			request.setAttribute("msg.groupID", request.getParameter("group"));
			// With a group, the receiver parameter is neither checked nor stored; without one, a
			// refused receiver ends the request after its error line.
			if (request.getParameter("group") == null) {
				SipURI receiver = uri(request.getParameter("receiver"), host, out);
				if (receiver == null)
					return null;
				request.setAttribute("msg.receiver", receiver.toString());
			}
			request.setAttribute("msg.message", request.getParameter("text"));
			SipEngine.invoke("OkiChatServlet", "sendMessage", request, response);
		}
		Object exception = request.getAttribute("invoke.exception");
		// With neither attribute set, this prints ok: null.
		out.println(exception != null ? "error: " + exception : "ok: " + request.getAttribute("invoke.result"));
		return null;
	}

	/** @return the user's SIP URI, or null after an error text when the name or host is refused */
	private SipURI uri(String user, String host, PrintWriter out) {
		if (InputCheck.isUsername(user) && InputCheck.isHostname(host))
			return createSipURI(getServlet().getServletContext(), user, host);
		out.println("error: invalid user or host [" + user + "@" + host + "]");
		return null;
	}

	/** @return the user with the first contact of the location data, or null after an error text */
	private CallingEntity entity(String user, String host, PrintWriter out) {
		SipURI uri = uri(user, host, out);
		if (uri == null)
			return null;
		// Only the first contact is used and any further ones are ignored; a user with no contacts
		// ends the request.
		List contacts = getLocation().getContacts(uri, null);
		if (contacts.isEmpty()) {
			out.println("error: " + uri + " has no contact");
			return null;
		}
		return new CallingEntity(uri, null, (Address) contacts.get(0));
	}
}
