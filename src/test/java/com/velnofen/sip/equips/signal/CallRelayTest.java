package com.velnofen.sip.equips.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velnofen.sip.engine.SipEngine;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The B2BUA relays calls, their requests, CANCEL and MESSAGE between SIPp phones. */
public class CallRelayTest {
	private static SipEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = new SipEngine(new File("src/main/webapp/WEB-INF/sip.xml"), "127.0.0.1", Sipp.ENGINE_PORT);
	}

	@AfterClass
	public static void stop() {
		engine.stop();
	}

	private static void talk(String bobScenario, String aliceScenario) throws Exception {
		Sipp bob = new Sipp(bobScenario, 5062);
		// -cid_str sets SIPp's Call-ID pattern of call number, process number and local IP. The
		// scenario name is the assertion message, so a failure says which file failed.
		assertEquals(aliceScenario, 0, Sipp.calling("bob", aliceScenario, 5061, "-cid_str", "relaycall-%u-%p@%s").waitFor());
		assertEquals(bobScenario, 0, bob.waitFor());
	}

	@Test
	public void relaysACallItsRequestsACancelAndAMessage() throws Exception {
		// The pairs run one after another, and each finishes before the next uses the same ports.
		talk("relay-bob-call.xml", "relay-alice-call.xml");
		talk("relay-bob-cancel.xml", "relay-alice-cancel.xml");
		talk("relay-bob-message.xml", "relay-alice-message.xml");
	}

	@Test
	public void aUserWithoutContactGets404() throws Exception {
		// Only alice's side runs here; no phone is started for dave.
		assertEquals(0, Sipp.calling("dave", "relay-alice-nobody.xml", 5061).waitFor());
	}

	/**
	 * Every method of the proxy returns the given text, whatever the helper calls on it.
	 */
	private static SipServletMessage withCSeq(final String cseq) {
		return (SipServletMessage) Proxy.newProxyInstance(CallRelayTest.class.getClassLoader(),
			new Class[] {SipServletMessage.class}, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					return cseq;
				}
			});
	}

	@Test
	public void basicSipServletHelpers() throws Exception {
		BasicSipServlet servlet = (BasicSipServlet) engine.getServlet("CallControlServlet");
		SipServletRequest req = servlet.getSipFactory().createRequest(
			servlet.getSipFactory().createApplicationSession(), "MESSAGE", "sip:alice@127.0.0.1", "sip:bob@127.0.0.1");
		// A fresh request from the factory carries CSeq number 1 and its own method.
		assertEquals(1, BasicSipServlet.getCSeqNumber(req));
		assertEquals("MESSAGE", BasicSipServlet.getCSeqMethod(req));
		// More than one space between number and method is accepted.
		assertEquals(102, BasicSipServlet.getCSeqNumber(withCSeq("102  INVITE")));
		assertEquals("INVITE", BasicSipServlet.getCSeqMethod(withCSeq("102  INVITE")));
		// Null, a lone number, method before number, and empty text each get
		// IllegalArgumentException.
		String[] bad = {null, "102", "INVITE 102", ""};
		for (int i = 0; i < bad.length; i++) {
			try {
				BasicSipServlet.getCSeqNumber(withCSeq(bad[i]));
				fail("number of [" + bad[i] + "]");
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			BasicSipServlet.getCSeqMethod(withCSeq("INVITE"));
			fail("method of [INVITE]");
		} catch (IllegalArgumentException expected) {
		}

		SipFactory factory = servlet.getSipFactory();
		// The transport parameter is dropped but the port is kept.
		assertEquals("sip:bob@127.0.0.1:5062",
			servlet.getPlainURI((SipURI) factory.createURI("sip:bob@127.0.0.1:5062;transport=tcp")).toString());
		assertEquals("sip:bob@127.0.0.1", servlet.getPlainURI((SipURI) factory.createURI("sip:bob@127.0.0.1")).toString());

		SipServletRequest copy = factory.createRequest(factory.createApplicationSession(), "MESSAGE",
			"sip:alice@127.0.0.1", "sip:bob@127.0.0.1");
		// req has no content yet, so copyContent leaves copy's body as it was.
		copy.setContent("kept", "text/plain");
		BasicSipServlet.copyContent(req, copy);
		assertEquals("kept", copy.getContent());
		req.setContent("hello", "text/plain; charset=UTF-8");
		BasicSipServlet.copyContent(req, copy);
		assertEquals("hello", copy.getContent());
		assertEquals(req.getContentType(), copy.getContentType());
	}
}
