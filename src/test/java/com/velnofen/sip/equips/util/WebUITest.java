/*
 * Starts the SIP engine and the example web application on Jetty side by side. Through the servlet
 * context and plain HTTP GETs, it then checks three things: the Struts plug-in installed a
 * SipFactory facade and input patterns, a bad pattern makes the plug-in fail, and /call.do bridges
 * two SIPp phones or answers with an error line.
 */
package com.velnofen.sip.equips.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velnofen.sip.engine.SipEngine;
import com.velnofen.sip.engine.SipFactoryFacade;
import com.velnofen.sip.equips.example.ExampleServer;
import com.velnofen.sip.equips.signal.Sipp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.PlugInConfig;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example web UI in Struts on Jetty, beside the SIP servlets. */
public class WebUITest {
	private static SipEngine engine;

	private static Server web;

	@BeforeClass
	public static void start() throws Exception {
		engine = new SipEngine(new File("src/main/webapp/WEB-INF/sip.xml"), "127.0.0.1", Sipp.ENGINE_PORT);
		// Port 0 lets Jetty pick a free port, which get reads back from the first connector.
		web = ExampleServer.startWeb(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The web server stops before the engine, the reverse of the start order.
		web.stop();
		engine.stop();
	}

	private static String get(String path) throws Exception {
		int port = ((ServerConnector) web.getConnectors()[0]).getLocalPort();
		try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
			// trim drops the trailing line end, so responses can be compared as bare text.
			return new String(in.readAllBytes(), "UTF-8").trim();
		}
	}

	@Test
	public void thePlugInSetsTheSipFactoryAndThePatterns() {
		// The factory is looked up in the web application's own servlet context, under the same
		// SipServlet.SIP_FACTORY key that SIP servlets use.
		SipFactory factory = (SipFactory) ((WebAppContext) web.getHandler()).getServletContext()
			.getAttribute(SipServlet.SIP_FACTORY);
		assertTrue(factory instanceof SipFactoryFacade);
		assertEquals("sip:alice@127.0.0.1", factory.createSipURI("alice", "127.0.0.1").toString());
		// The installed patterns accept a lowercase user and a dotted address, and reject "Alice"
		// for its capital and "-host" for its leading hyphen.
		assertTrue(InputCheck.isUsername("alice") && InputCheck.isHostname("127.0.0.1"));
		assertFalse(InputCheck.isUsername("Alice"));
		assertFalse(InputCheck.isHostname("-host"));
	}

	@Test
	public void aPatternThatDoesNotCompileFailsThePlugIn() throws Exception {
		// A module config built by hand holds only the plug-in, whose regexp.hostname "[a-z" lacks
		// its closing bracket and so does not compile.
		ModuleConfigImpl config = new ModuleConfigImpl("");
		PlugInConfig plugIn = new PlugInConfig();
		plugIn.setClassName(InitializerPlugIn.class.getName());
		plugIn.addProperty("regexp.hostname", "[a-z");
		config.addPlugInConfig(plugIn);
		final ServletContext context = new ContextHandler.StaticContext();
		try {
			// Only getServletContext is overridden, handing the plug-in a bare context with no
			// attributes.
			new InitializerPlugIn().init(new ActionServlet() {
				public ServletContext getServletContext() {
					return context;
				}
			}, config);
			fail("the plug-in started without its host name pattern");
		} catch (ServletException expected) {
		}
	}

	@Test
	public void theCallActionCallsThroughTheBridgeOrSaysWhatIsWrong() throws Exception {
		Sipp callee = new Sipp("3pcc-callee-4.xml", 5062);
		Sipp caller = new Sipp("3pcc-caller-4.xml", 5061);
		// A good pair answers with a line starting "ok: ", and both phones must then finish their
		// scenarios.
		assertTrue(get("/call.do?caller=alice&callee=bob").startsWith("ok: "));
		assertEquals(0, caller.waitFor());
		assertEquals(0, callee.waitFor());
		// "Alice" fails the username pattern, and the error names the full address. "dave" passes
		// the checks, but the action reports that his URI has no contact.
		assertEquals("error: invalid user or host [Alice@127.0.0.1]", get("/call.do?caller=Alice&callee=bob"));
		assertEquals("error: sip:dave@127.0.0.1 has no contact", get("/call.do?caller=alice&callee=dave"));
	}
}
