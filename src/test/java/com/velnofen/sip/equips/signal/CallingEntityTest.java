/*
 * Checks that getDisplay gives the URI's user part when the display field is null or empty, and
 * the display otherwise.
 */
package com.velnofen.sip.equips.signal;

import static org.junit.Assert.assertEquals;

import com.velnofen.sip.equips.webui.WebSipFactoryImpl;

import org.junit.Test;

public class CallingEntityTest {
	@Test
	public void displayFallsBackToTheUserPart() {
		CallingEntity bob = new CallingEntity(new WebSipFactoryImpl().createSipURI("bob", "127.0.0.1"), null, null);
		assertEquals("bob", bob.getDisplay());
		bob.display = "";
		assertEquals("bob", bob.getDisplay());
		bob.display = "Bob";
		assertEquals("Bob", bob.getDisplay());
	}
}
