/*
 * Checks FileLocationFacade on a small in-memory data text and on the shipped location data that
 * EquipsInitializer loads.
 */
package com.velnofen.sip.equips.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnofen.sip.equips.util.EquipsInitializer;
import com.velnofen.sip.equips.webui.WebSipFactoryImpl;

import java.io.StringReader;
import java.util.List;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipFactory;

import org.junit.Test;

public class FileLocationFacadeTest {
	private final SipFactory factory = new WebSipFactoryImpl();

	@Test
	public void contactsOfAUserFromTheDataFile() throws Exception {
		// The text holds a comment line, a blank line, dave with two contacts parted by two spaces
		// (one of them in angle brackets), and erin with none.
		LocationFacade location = new FileLocationFacade(new StringReader(
			"# users\n\nsip:dave@example.com  sip:dave@10.0.0.1:5070 <sip:dave@10.0.0.2>\nsip:erin@example.com\n"));
		List contacts = location.getContacts(factory.createSipURI("dave", "example.com"), null);
		assertEquals(2, contacts.size());
		assertEquals("sip:dave@10.0.0.1:5070", ((Address) contacts.get(0)).getURI().toString());
		assertEquals("sip:dave@10.0.0.2", ((Address) contacts.get(1)).getURI().toString());
		// Port and transport parameter make no difference, since the facade keys users by
		// user@host.
		assertTrue(location.isRegistering(
			(javax.servlet.sip.SipURI) factory.createURI("sip:dave@example.com:5060;transport=udp")));
		assertFalse(location.isRegistering(factory.createSipURI("erin", "example.com")));
		// The same user on another host finds nothing and gets an empty list, not null.
		assertEquals(0, location.getContacts(factory.createSipURI("dave", "example.org"), null).size());
	}

	@Test
	public void theShippedDataHasTheExampleUsers() throws Exception {
		// Depends on location.txt on the class path, unless the equips.location property names
		// another file.
		List contacts = EquipsInitializer.getLocation().getContacts(factory.createSipURI("bob", "127.0.0.1"), null);
		assertEquals("sip:bob@127.0.0.1:5062", ((Address) contacts.get(0)).getURI().toString());
	}
}
