/*
 * Chat group with an id and a member list that receives logged messages.
 */
package com.velnofen.sip.equips.signal;

import java.util.Collection;

public interface ChatGroup extends ChatMessageListener {
	public String getGroupID();
	
	public Collection getAllMemberList();
}
