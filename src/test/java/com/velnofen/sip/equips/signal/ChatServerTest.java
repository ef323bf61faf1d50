/*
 * Runs one SipEngine from the webapp's sip.xml for the class and tests OkiChatServlet against SIPp
 * phones. chat-send.xml on 5071 sends one MESSAGE with the from, to, chat id and body passed as
 * SIPp keys, and the first status line of its trace is the server's answer. Bodies here are the
 * sender URI, then CRLF, then the text. Tests also call the servlet directly: through
 * SipEngine.invoke with a BridgeRequest, and by reflection into its group manager. The team and
 * gone groups and the listener are removed again, so later tests see none of them.
 */
package com.velnofen.sip.equips.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnofen.sip.engine.SipEngine;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.sip.SipFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OkiChatServlet relays chat MESSAGEs among SIPp phones (alice on 5061, bob on 5062). */
public class ChatServerTest {
	private static SipEngine engine;

	private static OkiChatServlet servlet;

	@BeforeClass
	public static void start() throws Exception {
		engine = new SipEngine(new File("src/main/webapp/WEB-INF/sip.xml"), "127.0.0.1", Sipp.ENGINE_PORT);
		servlet = (OkiChatServlet) engine.getServlet("OkiChatServlet");
	}

	@AfterClass
	public static void stop() {
		engine.stop();
	}

	/** A phone that answers a MESSAGE without body 302 and one with body 200 (410 when gone). */
	private static Sipp phone(int port, int messages, boolean gone) throws Exception {
		// -m stops the phone after that many MESSAGEs, so waitFor returns only once it has handled
		// them.
		return new Sipp(gone ? "chat-gone.xml" : "chat-phone.xml", port, "-m", String.valueOf(messages));
	}

	/** @return the status and reason of the chat server's answer */
	private static String send(String from, String to, String chat, String body) throws Exception {
		Sipp sender = new Sipp("chat-send.xml", 5071, "-key", "from", from, "-key", "to", to, "-key", "chat", chat,
			"-key", "body", body);
		assertEquals(0, sender.waitFor());
		// The group captures code and reason, as in 200 OK; find takes the first status line in
		// the trace.
		Matcher status = Pattern.compile("SIP/2.0 (\\d+ [^\r\n]*)").matcher(sender.trace());
		assertTrue(status.find());
		return status.group(1);
	}

	@Test
	public void relaysAChatAndTellsBobThatAliceLeft() throws Exception {
		// bob is set for two MESSAGEs, and his trace shows a 302 and then the chat body; alice is
		// set for one, the later reply.
		Sipp bob = phone(5062, 2, false);
		Sipp alice = phone(5061, 1, false);
		assertEquals("200 OK", send("alice", "bob", "none", "sip:alice@127.0.0.1\r\nHello:"));
		assertEquals(0, bob.waitFor());
		String toBob = bob.trace();
		assertTrue(toBob, toBob.contains("SIP/2.0 302") && toBob.contains("\r\n\r\nsip:alice@127.0.0.1\r\nHello:"));
		// The chat id bob received is sent back, so his reply joins the same chat.
		Matcher chat = Pattern.compile("X-Chat-Id: (\\S+)").matcher(toBob);
		assertTrue(chat.find());

		assertEquals("200 OK", send("bob", "alice", chat.group(1), "sip:bob@127.0.0.1\r\nHi alice:"));
		assertEquals(0, alice.waitFor());
		assertTrue(alice.trace().contains("\r\n\r\nsip:bob@127.0.0.1\r\nHi alice:"));

		bob = phone(5062, 1, false);
		assertEquals("200 OK", send("alice", "bob", chat.group(1), "sip:alice@127.0.0.1"));
		assertEquals(0, bob.waitFor());
		assertTrue(bob.trace(), bob.trace().contains("Content-Length: 19\r\n\r\nsip:alice@127.0.0.1"));
	}

	@Test
	public void emptyUnknownAndGoneReceivers() throws Exception {
		// No phone is started for these two sends.
		assertEquals("302 Moved Temporarily", send("alice", "bob", "none", ""));
		assertEquals("404 Message receiver not found.", send("alice", "dave", "none", "sip:alice@127.0.0.1\r\nHi:"));

		// The gone phone takes two MESSAGEs. The fresh bob phone then gets a 302 exchange and the
		// same text again, though nothing new is sent.
		Sipp gone = phone(5062, 2, true);
		assertEquals("200 OK", send("alice", "bob", "none", "sip:alice@127.0.0.1\r\nStill there?:"));
		assertEquals(0, gone.waitFor());
		Sipp bob = phone(5062, 2, false);
		assertEquals(0, bob.waitFor());
		assertTrue(bob.trace(), bob.trace().contains("SIP/2.0 302") && bob.trace().contains("Still there?:"));
	}

	/**
	 * Fills the attributes the sendMessage bridge is given, invokes it with no response, and
	 * returns the request so the caller can read invoke.result or invoke.exception.
	 */
	private static ServletRequest bridge(String groupID, String message) throws Exception {
		ServletRequest request = BridgeRequest.create();
		request.setAttribute("msg.groupID", groupID);
		request.setAttribute("msg.sender", "sip:alice@127.0.0.1");
		request.setAttribute("msg.receiver", "sip:bob@127.0.0.1");
		request.setAttribute("msg.message", message);
		SipEngine.invoke("OkiChatServlet", "sendMessage", request, null);
		return request;
	}

	@Test
	public void theBridgeSendsToANewGroupThenToThatGroup() throws Exception {
		// Slow to answer 302: the second message is sent before either phone is set up.
		Sipp bob = new Sipp("chat-phone.xml", 5062, "-m", "4", "-d", "500");
		Sipp alice = new Sipp("chat-phone.xml", 5061, "-m", "4", "-d", "500");
		// A null group gives a new group id as the result, and sending to that id gives the same
		// id back.
		String group = (String) bridge(null, "from the web").getAttribute("invoke.result");
		assertEquals(group, bridge(group, "again").getAttribute("invoke.result"));
		assertEquals(0, bob.waitFor());
		assertEquals(0, alice.waitFor());
		for (String trace : new String[] {bob.trace(), alice.trace()})
			assertTrue(trace, trace.contains("X-Chat-Id: " + group) && trace.contains("\r\nfrom the web:")
				&& trace.contains("sip:alice@127.0.0.1\r\nagain:"));
		// A null message to a known group and an unknown group id both end in
		// IllegalArgumentException, reported in invoke.exception rather than thrown.
		assertTrue(bridge(group, null).getAttribute("invoke.exception") instanceof IllegalArgumentException);
		assertTrue(bridge("no-such-group", "hi").getAttribute("invoke.exception") instanceof IllegalArgumentException);
	}

	/** Runs the sweep of idle ad hoc groups that the servlet's sweeper runs every five minutes. */
	private static void sweep() throws Exception {
		// Finds the private groupMgr field, and removeExpiredAdHocGroup on the field's declared
		// type, by name; renaming either makes this throw NoSuchFieldException or
		// NoSuchMethodException.
		Field manager = OkiChatServlet.class.getDeclaredField("groupMgr");
		manager.setAccessible(true);
		Method sweep = manager.getType().getDeclaredMethod("removeExpiredAdHocGroup");
		sweep.setAccessible(true);
		sweep.invoke(manager.get(servlet));
	}

	@Test
	public void groupsHandedInOrBuiltMemberByMemberGetTheirMembersMessages() throws Exception {
		SipFactory factory = servlet.getSipFactory();
		final Collection members = Arrays.asList(new ChatMember[] {
			new ChatMember(factory.createSipURI("alice", "127.0.0.1"), factory.createAddress("sip:alice@127.0.0.1:5061"), "Alice"),
			new ChatMember(factory.createSipURI("bob", "127.0.0.1"), factory.createAddress("sip:bob@127.0.0.1:5062"), "Bob")});
		// Synchronized, since the servlet may log from a thread other than the test's.
		final List logged = Collections.synchronizedList(new ArrayList());
		// team is handed in whole, with member contacts at the phones' ports.
		servlet.addGroup(new ChatGroup() {
			public String getGroupID() {
				return "team";
			}

			public Collection getAllMemberList() {
				return members;
			}

			public void messageLog(ChatMember member, Date date, String message) {
				logged.add("group: " + member.getDisplayName() + " " + message);
			}
		});
		servlet.setChatMessageListener(new ChatMessageListener() {
			public void messageLog(ChatMember member, Date date, String message) {
				logged.add("listener: " + member.getDisplayName() + " " + message);
			}
		});
		try {
			Sipp bob = phone(5062, 2, false);
			assertEquals("200 OK", send("alice", "bob", "team", "sip:alice@127.0.0.1\r\nHello team:"));
			assertEquals(0, bob.waitFor());
			assertTrue(bob.trace(), bob.trace().contains("X-Chat-Id: team") && bob.trace().contains("Hello team:"));
			// The group's log comes before the listener's, each once, with the display name and
			// the text without its colon.
			assertEquals(Arrays.asList(new String[] {"group: Alice Hello team", "listener: Alice Hello team"}), logged);

			// club is built member by member and swept once before use; the message still reaches
			// bob, so the sweep left the group in place.
			servlet.addAdHocMember("club", factory.createSipURI("bob", "127.0.0.1"));
			sweep();
			bob = phone(5062, 2, false);
			assertEquals("200 OK", send("alice", "bob", "club", "sip:alice@127.0.0.1\r\nHello club:"));
			assertEquals(0, bob.waitFor());
			assertTrue(bob.trace(), bob.trace().contains("X-Chat-Id: club") && bob.trace().contains("Hello club:"));
			servlet.removeAdHocMember("club", factory.createSipURI("bob", "127.0.0.1"));

			// A member that cannot be sent to, of a group removed meanwhile: the sender goes on.
			final Collection unreachable = Arrays.asList(new ChatMember[] {(ChatMember) members.iterator().next(),
				new ChatMember(factory.createSipURI("bob", "127.0.0.1"), factory.createAddress("<tel:+4711>"), "Bob")});
			// messageLog removes its own group while the message is being sent.
			servlet.addGroup(new ChatGroup() {
				public String getGroupID() {
					return "gone";
				}

				public Collection getAllMemberList() {
					return unreachable;
				}

				public void messageLog(ChatMember member, Date date, String message) {
					servlet.removeGroup("gone");
				}
			});
			servlet.sendMessage("sip:alice@127.0.0.1", "gone", "Anyone?", false);
			// A later relay from alice to bob still gets 200 OK and reaches the fresh bob phone.
			bob = phone(5062, 2, false);
			assertEquals("200 OK", send("alice", "bob", "none", "sip:alice@127.0.0.1\r\nStill on:"));
			assertEquals(0, bob.waitFor());
		} finally {
			// Removed in finally, so a failed assert leaves no listener or team group for the
			// other tests.
			servlet.removeChatMessageListener();
			servlet.removeGroup("team");
		}
	}
}
