/*
 * Sets up third-party calls through CallControlServlet between two SIPp phones, alice on 5061 and
 * bob on 5062, with one engine shared by every test in the class. A call starts in one of two
 * ways: SipEngine.invoke on a BridgeRequest whose attributes carry flow, timeout, parties and
 * monitor, or makeCall called directly. A Monitor records each progress step with its message, so
 * a test can wait for a step number and then look for an exact event. Tests expect step 999 when a
 * call is refused, canceled or timed out. sessionExpired is tested separately with a proxied
 * application session.
 */
package com.velnofen.sip.equips.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velnofen.sip.engine.SipEngine;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CallControlServlet.makeCall sets up calls between two SIPp phones, alice (caller) and bob. */
public class ThirdPartyCallTest {
	/**
	 * Started once for the class, so all tests share the engine and SIPp ports 5061, 5062 and
	 * 5090, and must not overlap.
	 */
	private static SipEngine engine;

	private static CallControlServlet servlet;

	@BeforeClass
	public static void start() throws Exception {
		engine = new SipEngine(new File("src/main/webapp/WEB-INF/sip.xml"), "127.0.0.1", Sipp.ENGINE_PORT);
		// This is the very servlet instance the engine routes messages to, so makeCall and
		// setMaxThreads below act on the live call handling.
		servlet = (CallControlServlet) engine.getServlet("CallControlServlet");
	}

	@AfterClass
	public static void stop() {
		engine.stop();
	}

	/** Hears every step with its message. */
	static class Monitor implements CallingProgressListener {
		/**
		 * Each entry reads "step message", for example "12 Connected with bob.", because saw
		 * compares whole strings.
		 */
		final List events = new ArrayList();

		/**
		 * Volatile so that awaitStep, polling on the test thread, sees steps reported from engine
		 * threads.
		 */
		volatile CallingProgress progress;

		public synchronized void statusChanged(CallingProgress p) {
			progress = p;
			events.add(p.getCurrentStep() + " " + p.getMessage());
		}

		synchronized boolean saw(String event) {
			return events.contains(event);
		}

		void awaitStep(int step) throws InterruptedException {
			// Polls at most 200 times 50 ms, that is 10 s, until the wanted step arrives; progress
			// stays null before the first event.
			for (int i = 0; i < 200 && (progress == null || progress.getCurrentStep() != step); i++)
				Thread.sleep(50);
			assertEquals(events.toString(), step, progress.getCurrentStep());
		}
	}

	private static CallingEntity phone(String user, int port) throws Exception {
		SipFactory factory = servlet.getSipFactory();
		// The URI carries no port, while the address points at the port where that user's SIPp
		// phone listens.
		return new CallingEntity(factory.createSipURI(user, "127.0.0.1"), null,
			factory.createAddress("<sip:" + user + "@127.0.0.1:" + port + ">"));
	}

	private static ServletRequest bridge(int flow, Monitor monitor) throws Exception {
		ServletRequest request = BridgeRequest.create();
		request.setAttribute(CallControlConstants.RATTR_3PCC_FLOW, new Integer(flow));
		request.setAttribute(CallControlConstants.RATTR_3PCC_TIMEOUT, new Integer(20));
		request.setAttribute(CallControlConstants.RATTR_3PCC_CALLER, phone("alice", 5061));
		request.setAttribute(CallControlConstants.RATTR_3PCC_CALLEE, phone("bob", 5062));
		request.setAttribute(CallControlConstants.RATTR_3PCC_MONITOR, monitor);
		// invoke runs makeCall with this request. Tests read the outcome back from its
		// "invoke.result" or "invoke.exception" attribute.
		SipEngine.invoke("CallControlServlet", "makeCall", request, null);
		return request;
	}

	private static void phonesEnd(Sipp caller, Sipp callee) throws InterruptedException {
		assertEquals("caller", 0, caller.waitFor());
		assertEquals("callee", 0, callee.waitFor());
	}

	@Test
	public void flow4ThroughTheBridgeGoesOnlineAndEndsWithTheCallersBye() throws Exception {
		// Bob starts first so he is listening before alice's phone and the call come up.
		Sipp callee = new Sipp("3pcc-callee-4.xml", 5062);
		Sipp caller = new Sipp("3pcc-caller-4.xml", 5061);
		Monitor monitor = new Monitor();
		CallingProgressHandler handler = (CallingProgressHandler) bridge(4, monitor).getAttribute("invoke.result");
		phonesEnd(caller, callee);
		// Step 21 is awaited only after both phones have exited, and the events must include the
		// connect at step 12.
		monitor.awaitStep(21);
		assertTrue(monitor.events.toString(), monitor.saw("12 Connected with bob."));
		try {
			// Once the call is established, cancel must throw IllegalStateException.
			handler.cancel();
			fail("an established call is not canceled");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void flow3HoldsTheCalleeRelaysTheBodiesAndEndsWithTheCalleesBye() throws Exception {
		Sipp callee = new Sipp("3pcc-callee-3.xml", 5062);
		Sipp caller = new Sipp("3pcc-caller-3.xml", 5061);
		Monitor monitor = new Monitor();
		bridge(3, monitor);
		phonesEnd(caller, callee);
		monitor.awaitStep(21);
		assertTrue(monitor.events.toString(), monitor.saw("12 Connected with bob."));
	}

	@Test
	public void flow1GoesOnlineAtStep9AndTerminateHangsUpBoth() throws Exception {
		Sipp callee = new Sipp("3pcc-callee-1.xml", 5062);
		Sipp caller = new Sipp("3pcc-caller-1.xml", 5061);
		Monitor monitor = new Monitor();
		// The five-argument makeCall takes flow, timeout, caller, callee and monitor, and returns
		// the handler directly.
		CallingProgressHandler handler = servlet.makeCall(1, 20, phone("alice", 5061), phone("bob", 5062), monitor);
		monitor.awaitStep(9);
		assertTrue(monitor.progress.isOnline());
		handler.terminate();
		phonesEnd(caller, callee);
	}

	@Test
	public void flow4ThroughTheBridgeIsTerminatedOnlyOnceOnline() throws Exception {
		Sipp callee = new Sipp("3pcc-callee-4.xml", 5062);
		Sipp caller = new Sipp("3pcc-caller-4-hungup.xml", 5061);
		Monitor monitor = new Monitor();
		CallingProgressHandler handler = (CallingProgressHandler) bridge(4, monitor).getAttribute("invoke.result");
		try {
			// Called right after the call starts, before step 12, so terminate must throw. After
			// awaitStep(12) the same call succeeds and the "hungup" caller scenario ends.
			handler.terminate();
			fail("a call before step 12 is not terminated");
		} catch (IllegalStateException expected) {
		}
		monitor.awaitStep(12);
		handler.terminate();
		phonesEnd(caller, callee);
	}

	@Test
	public void aCalleeThatRefusesOrLetsTheReInviteTimeOutIsHungUpToo() throws Exception {
		// The first run passes "-set refuse 1" to the callee scenario; the second passes nothing,
		// taking its other branch. The timeout of 2 instead of 20 lets that branch expire quickly.
		String[][] refusals = {{"-set", "refuse", "1"}, {}};
		for (int i = 0; i < refusals.length; i++) {
			Sipp callee = new Sipp("3pcc-callee-reinvite.xml", 5062, refusals[i]);
			Sipp caller = new Sipp("3pcc-caller-4-hungup.xml", 5061);
			Monitor monitor = new Monitor();
			servlet.makeCall(4, 2, phone("alice", 5061), phone("bob", 5062), monitor);
			phonesEnd(caller, callee);
			monitor.awaitStep(999);
		}
	}

	@Test
	public void aBusyCalleeEndsTheFlowWithThe4xxMessage() throws Exception {
		Sipp callee = new Sipp("3pcc-callee-busy.xml", 5062);
		Monitor monitor = new Monitor();
		// No caller phone runs here; only bob's refusal has to end the flow, at step 999 with the
		// 4xx message.
		servlet.makeCall(phone("alice", 5061), phone("bob", 5062), monitor);
		assertEquals(0, callee.waitFor());
		monitor.awaitStep(999);
		assertTrue(monitor.events.toString(), monitor.saw("999 bob cannot take the call."));
	}

	@Test
	public void aCallPastMaxThreadsIsRefusedAndARingingCallIsCanceled() throws Exception {
		Sipp callee = new Sipp("relay-bob-cancel.xml", 5062);
		Monitor monitor = new Monitor();
		// With one thread, the first call holds the only slot, so the second bridge request comes
		// back with sub code TOO_MANY_3PCC_REQUESTS (3).
		servlet.setMaxThreads(1);
		try {
			CallingProgressHandler handler = (CallingProgressHandler) bridge(4, monitor).getAttribute("invoke.result");
			// Waits up to 100 times 50 ms, that is 5 s, for the first call to reach step 3 before
			// the second one is tried.
			for (int i = 0; i < 100 && monitor.progress.getCurrentStep() < 3; i++)
				Thread.sleep(50);
			SignalingException refused = (SignalingException) bridge(1, new Monitor()).getAttribute("invoke.exception");
			assertEquals(SignalingException.TOO_MANY_3PCC_REQUESTS, refused.getSubErrorCode());
			try {
				// cancel reports the CANCEL's outcome by throwing a SignalingException;
				// CANCEL_3PCC_OK (4) is the expected one.
				handler.cancel();
				fail("cancel() ends with the CANCEL's outcome");
			} catch (SignalingException sent) {
				assertEquals(SignalingException.CANCEL_3PCC_OK, sent.getSubErrorCode());
			}
			assertEquals(0, callee.waitFor());
			monitor.awaitStep(999);
			assertTrue(monitor.events.toString(), monitor.saw("999 The call to bob was canceled."));
		} finally {
			// Restores a limit of 10 on the shared servlet so that later tests are not refused.
			servlet.setMaxThreads(10);
		}
	}

	@Test
	public void aCalleeRingingPastTheTimeoutIsCanceled() throws Exception {
		Sipp callee = new Sipp("relay-bob-cancel.xml", 5062);
		Monitor monitor = new Monitor();
		// A timeout of 1 makes bob's ringing outlast it, and the flow ends with the not-answered
		// message.
		servlet.makeCall(4, 1, phone("alice", 5061), phone("bob", 5062), monitor);
		assertEquals(0, callee.waitFor());
		monitor.awaitStep(999);
		assertTrue(monitor.events.toString(), monitor.saw("999 bob did not answer in time."));
	}

	/** An application session whose expiry the test watches. */
	private static boolean kept(Map attributes, long idle) {
		final Map attrs = attributes;
		final long last = System.currentTimeMillis() - idle;
		final boolean[] extended = new boolean[1];
		SipApplicationSession app = (SipApplicationSession) Proxy.newProxyInstance(
			ThirdPartyCallTest.class.getClassLoader(), new Class[] {SipApplicationSession.class},
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					String name = method.getName();
					if (name.equals("getAttribute"))
						return attrs.get(args[0]);
					if (name.equals("getLastAccessedTime"))
						return new Long(last);
					if (name.equals("setExpires"))
						extended[0] = true;
					// setExpires returns its own argument as the granted minutes; every other
					// method, getId for one, returns "app".
					return name.equals("setExpires") ? (Object) args[0] : "app";
				}
			});
		servlet.sessionExpired(new SipApplicationSessionEvent(app));
		return extended[0];
	}

	@Test
	public void sessionExpiredKeepsAnActiveCallUntilItsByeOrTenDaysIdle() {
		long minute = 60 * 1000L;
		Map attributes = new HashMap();
		// Without the "3pcc.active.session" attribute the session is let go even at zero idle
		// time.
		assertFalse(kept(attributes, 0));
		attributes.put("3pcc.active.session", "true");
		assertTrue(kept(attributes, minute));
		// 10 * 24 * 60 + 1 = 14401 idle minutes, one past ten days, so even an active session is
		// no longer kept.
		assertFalse(kept(attributes, 10 * 24 * 60 * minute + minute));
		// A BYE 4 minutes ago keeps the session and one 6 minutes ago does not, so the limit lies
		// between those two.
		attributes.put("200/bye.time", new Long(System.currentTimeMillis() - 4 * minute));
		assertTrue(kept(attributes, 0));
		attributes.put("200/bye.time", new Long(System.currentTimeMillis() - 6 * minute));
		assertFalse(kept(attributes, 0));
	}
}
