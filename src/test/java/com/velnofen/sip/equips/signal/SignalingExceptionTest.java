/*
 * Checks that all six SignalingException constructor forms give ERROR_CODE_BASE, and that the sub
 * code is 0 by default or else the int passed in.
 */
package com.velnofen.sip.equips.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignalingExceptionTest {
	@Test
	public void theBaseCodeIs500AndTheSubCodeTellsTheCase() {
		Exception cause = new Exception("io");
		SignalingException[] all = {
			new SignalingException(), new SignalingException(cause), new SignalingException("m"),
			new SignalingException(new Object[] {"a"}, cause), new SignalingException(cause, 4),
			new SignalingException("200", SignalingException.TOO_MANY_3PCC_REQUESTS),
		};
		for (int i = 0; i < all.length; i++)
			assertEquals(SignalingException.ERROR_CODE_BASE, all[i].getErrorCode());
		assertEquals(0, all[0].getSubErrorCode());
		assertSame(cause, all[4].getCause());
		// Passing 4 must yield CANCEL_3PCC_OK, and passing TOO_MANY_3PCC_REQUESTS must yield 3,
		// which pins both constants to those values.
		assertEquals(SignalingException.CANCEL_3PCC_OK, all[4].getSubErrorCode());
		assertEquals(3, all[5].getSubErrorCode());
		// The message must hold "500-3" and the given text "200". Passing the message as the
		// assert text prints it on failure.
		assertTrue(all[5].getMessage(), all[5].getMessage().contains("500-3") && all[5].getMessage().contains("200"));
	}
}
