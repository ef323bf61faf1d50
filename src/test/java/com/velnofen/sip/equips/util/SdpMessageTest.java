/*
 * Checks SdpMessage on a sample offer that has both session-level and media-level lines. It covers
 * a textual round trip with CRLF line ends, replacing origin and connection lines, building a
 * message from scratch, and a clone that changes independently of its original.
 */
package com.velnofen.sip.equips.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SdpMessageTest {
	private static final String OFFER = "v=0\r\n"
		+ "o=bob 2890844527 2890844527 IN IP4 10.0.0.2\r\n"
		+ "s=call\r\n"
		+ "i=a talk\r\n"
		+ "c=IN IP4 10.0.0.2\r\n"
		+ "b=AS:64\r\n"
		+ "t=0 0\r\n"
		+ "a=sendrecv\r\n"
		+ "m=audio 49170 RTP/AVP 0 8\r\n"
		+ "i=voice\r\n"
		+ "c=IN IP4 10.0.0.3\r\n"
		+ "a=rtpmap:0 PCMU/8000\r\n"
		+ "m=video 51372 RTP/AVP 31\r\n"
		+ "a=rtpmap:31 H261/90000\r\n";

	@Test
	public void writesBackEveryLineWithCrlfEnds() {
		assertEquals(OFFER, new SdpMessage(OFFER).toString());
		// The same offer with bare LF line ends is written back with CRLF, byte for byte.
		assertEquals(OFFER, new String(new SdpMessage(OFFER.replace("\r\n", "\n")).getBytes()));
	}

	@Test
	public void changesOriginAndConnections() {
		SdpMessage sdp = new SdpMessage(OFFER);
		SdpMessage.Origin origin = new SdpMessage.Origin();
		origin.setAddress("127.0.0.9");
		sdp.setOrigin(origin);
		sdp.getConnection().setConnectionAddress("0.0.0.0");
		((SdpMessage.SdpMedia) sdp.getMediaList().get(0)).getConnection().setConnectionAddress("0.0.0.0");
		// A media section without its own c= line has a null connection.
		assertEquals(null, ((SdpMessage.SdpMedia) sdp.getMediaList().get(1)).getConnection());

		String expected = OFFER.replace("o=bob 2890844527 2890844527 IN IP4 10.0.0.2", "o=" + origin)
			.replace("10.0.0.2", "0.0.0.0").replace("10.0.0.3", "0.0.0.0");
		assertEquals(expected, sdp.toString());
		// A new Origin writes "-" as user and a number twice; the backreference \1 requires both
		// numbers to be equal.
		assertTrue(origin.toString().matches("- (\\d+) \\1 IN IP4 127.0.0.9"));
	}

	@Test
	public void newOriginsAreFreshAndANewMessageIsComplete() {
		// Two fresh origins differ in their text, hence in their number.
		assertFalse(new SdpMessage.Origin().toString().equals(new SdpMessage.Origin().toString()));
		SdpMessage.Origin origin = new SdpMessage.Origin();
		origin.setAddress("127.0.0.1");

		SdpMessage sdp = new SdpMessage();
		sdp.setOrigin(origin);
		sdp.setSessionName("talk");
		SdpMessage.Connection conn = new SdpMessage.Connection();
		conn.setConnectionAddress("127.0.0.1");
		sdp.setConnection(conn);
		sdp.setTime(0, 0);
		// v=0 appears without being set, and a message with no media ends after its t= line.
		assertEquals("v=0\r\no=" + origin + "\r\ns=talk\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n", sdp.toString());
	}

	@Test
	public void aCloneChangesAloneOfTheOriginal() {
		SdpMessage sdp = new SdpMessage(OFFER);
		// Changing the copy's origin, session connection and first media connection must leave the
		// original's text as it was.
		SdpMessage copy = (SdpMessage) sdp.clone();
		copy.setOrigin(new SdpMessage.Origin());
		copy.getConnection().setConnectionAddress("0.0.0.0");
		((SdpMessage.SdpMedia) copy.getMediaList().get(0)).getConnection().setConnectionAddress("0.0.0.0");
		assertEquals(OFFER, sdp.toString());
		assertFalse(copy.toString().contains("10.0.0"));
	}
}
