/*
 * Callback that receives each chat message with its sender and date.
 */
package com.velnofen.sip.equips.signal;

import java.util.Date;

public interface ChatMessageListener {
	void messageLog(ChatMember member, Date date, String message);
}
