/*
 * Checks the register client in two ways. The first runs the engine with the project's sip.xml for
 * a fixed time against a SIPp registrar scenario on port 5070 and passes when SIPp exits with 0.
 * The second calls RegisterClientServlet.init with hand-made init parameters and compares the
 * message of the ServletException it throws.
 */
package com.velnofen.sip.equips.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velnofen.sip.engine.SipEngine;
import com.velnofen.sip.equips.webui.WebSipFactoryImpl;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.sip.SipServlet;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;

/** RegisterClientServlet, as sip.xml sets it up, against SIPp registrars on 127.0.0.1:5070. */
public class RegisterClientTest {
	/** @return the registrar's exit code after the engine ran for the given time */
	private static int register(String registrarScenario, long millisBeforeStop) throws Exception {
		// The registrar starts before the engine, and Sipp's constructor sleeps 300 ms after
		// launching, so the registrar is already listening when the engine comes up.
		Sipp registrar = new Sipp(registrarScenario, 5070);
		SipEngine engine = new SipEngine(new File("src/main/webapp/WEB-INF/sip.xml"), "127.0.0.1", Sipp.ENGINE_PORT);
		// The sleep sets how much of the scenario runs. stop comes before waitFor so that whatever
		// the engine sends while stopping reaches the registrar before its exit code is read.
		Thread.sleep(millisBeforeStop);
		engine.stop();
		return registrar.waitFor();
	}

	@Test
	public void registersWithDigestRefreshesAndRemovesTheBindingAtStop() throws Exception {
		// 34000 ms leaves room for the scenario's refreshes; the shorter scenarios get 4000 ms.
		assertEquals(0, register("register-registrar.xml", 34000));
	}

	@Test
	public void aTooBriefExpiresGrowsUntilPastTheMaximum() throws Exception {
		assertEquals(0, register("register-too-brief.xml", 4000));
	}

	@Test
	public void anyOtherErrorOrRefusedCredentialsEndTheRegistration() throws Exception {
		assertEquals(0, register("register-refused.xml", 4000));
		assertEquals(0, register("register-challenge-again.xml", 4000));
	}

	/** @return the message of the ServletException that init ends with */
	private static String initFailure(String[] params) throws Exception {
		final Map values = new HashMap();
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		// The only attribute set on this bare Jetty context is a WebSipFactoryImpl under
		// SipServlet.SIP_FACTORY.
		final ServletContext context = new ContextHandler.StaticContext();
		context.setAttribute(SipServlet.SIP_FACTORY, new WebSipFactoryImpl());
		try {
			new RegisterClientServlet().init(new ServletConfig() {
				public String getServletName() {
					return "RegisterClientServlet";
				}

				public ServletContext getServletContext() {
					return context;
				}

				public String getInitParameter(String name) {
					return (String) values.get(name);
				}

				public Enumeration getInitParameterNames() {
					return Collections.enumeration(values.keySet());
				}
			});
		} catch (ServletException e) {
			return e.getMessage();
		}
		// Reached only when init returned normally; fail throws, so the return below never runs.
		fail("init succeeded");
		return null;
	}

	@Test
	public void badOrMissingInitParametersFailInit() throws Exception {
		// Leaving out either URI names that parameter twice in the message. For the unparsable
		// delay "soon", only the prefix is checked.
		assertEquals("Invalid init-param regist-uri.: Missing init-param regist-uri.",
			initFailure(new String[] {"registrar-uri", "sip:127.0.0.1:5070"}));
		assertEquals("Invalid init-param registrar-uri.: Missing init-param registrar-uri.",
			initFailure(new String[] {"regist-uri", "sip:equips@127.0.0.1"}));
		assertTrue(initFailure(new String[] {"startup-delay", "soon"}).startsWith("Invalid init-param startup-delay."));
	}
}
