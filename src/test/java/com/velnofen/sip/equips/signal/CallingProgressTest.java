/*
 * Tests CallingProgress for alice calling bob; the asserts treat the constructor's 4 as the online
 * step and 21 as the done step. It covers step moves by response code, the state checks and
 * percent, event firing, and Java serialization.
 */
package com.velnofen.sip.equips.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velnofen.sip.equips.webui.WebSipFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.sip.SipFactory;

import org.junit.Test;

public class CallingProgressTest {
	private final SipFactory factory = new WebSipFactoryImpl();

	private CallingProgress progress() {
		return new CallingProgress("test", factory.createSipURI("alice", "127.0.0.1"),
			factory.createSipURI("bob", "127.0.0.1"), 4, 21);
	}

	@Test
	public void nextStepMovesOnlyForwardOnAKnownCode() {
		CallingProgress p = progress();
		// No code is registered yet, so nextStep refuses 2xx.
		assertFalse(p.nextStep("2xx"));
		p.setNextStep("1xx", 3, "ringing");
		p.setNextStep("100", 2, "trying");
		assertTrue(p.nextStep("1xx"));
		assertEquals(3, p.getCurrentStep());
		assertEquals("ringing", p.getMessage());
		// From step 3, the lower step 2 and the equal step 3 are both refused. Registering 1xx
		// again with 20 replaces the old entry and moves on.
		assertFalse(p.nextStep("100"));
		assertFalse(p.nextStep("1xx"));
		p.setNextStep("1xx", 20, "hanging up");
		assertTrue(p.nextStep("1xx"));
		assertEquals("hanging up", p.getMessage());
	}

	@Test
	public void percentOnlineAndDone() {
		CallingProgress p = progress();
		p.setCurrentStep(3);
		// Step 3 reads as 75 percent and step 20 as 100.
		assertEquals(75, p.getPercent());
		assertFalse(p.isInitiated());
		p.setCurrentStep(4);
		assertTrue(p.isOnline());
		assertFalse(p.isDone());
		p.setCurrentStep(20);
		assertEquals(100, p.getPercent());
		assertTrue(p.isInitiated());
		assertFalse(p.isOnline());
		p.setCurrentStep(21);
		assertTrue(p.isDone());
	}

	@Test
	public void publicFireEventKeepsWhatItIsNotGiven() {
		CallingProgress p = progress();
		final CallingProgress[] heard = new CallingProgress[1];
		p.setListener(new CallingProgressListener() {
			public void statusChanged(CallingProgress progress) {
				heard[0] = progress;
				// The throw shows that fireEvent keeps the listener's exception from reaching the
				// caller.
				throw new RuntimeException("a listener's fault stays with the listener");
			}
		});
		p.fireEvent(3, 180, "Ringing", "ringing");
		// Status 700 and the null texts leave 180, Ringing and ringing in place, while the step
		// still moves to 4.
		p.fireEvent(4, 700, null, null);
		assertSame(p, heard[0]);
		assertEquals(4, p.getCurrentStep());
		assertEquals(180, p.getStatusCode());
		assertEquals("Ringing", p.getReasonPhrase());
		assertEquals("ringing", p.getMessage());
	}

	@Test
	public void theListenerSurvivesSerialization() throws Exception {
		CallingProgress p = progress();
		final int[] heard = new int[1];
		p.setListener(new CallingProgressListener() {
			public void statusChanged(CallingProgress progress) {
				heard[0] = progress.getCurrentStep();
			}
		});
		p.setNextStep("2xx", 4, "answered");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(p);
		CallingProgress copy = (CallingProgress) new ObjectInputStream(
			new ByteArrayInputStream(bytes.toByteArray())).readObject();

		// The event id, the callee URI and the registered 2xx step all survive.
		assertEquals(p.getEventId(), copy.getEventId());
		assertEquals("sip:bob@127.0.0.1", copy.getCalleeURI());
		assertTrue(copy.nextStep("2xx"));
		copy.fireEvent();
		// heard is written only by the original listener, so the deserialized progress still calls
		// that same object.
		assertEquals(4, heard[0]);
	}
}
