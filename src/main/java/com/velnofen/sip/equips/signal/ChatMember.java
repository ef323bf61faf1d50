/*
 * Immutable value holding a chat member's SIP URI, contact address and display name, all fixed
 * when the member is constructed.
 */
package com.velnofen.sip.equips.signal;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipURI;

public class ChatMember {
	private final SipURI uri;
	
	private final Address contact;
	
	private final String displayName;

	public ChatMember(SipURI uri, Address contact, String displayName) {
		this.uri = uri;
		this.contact = contact;
		this.displayName = displayName;
	}
	
	public SipURI getURI() {
		return uri;
	}
	
	public Address getContact() {
		return contact;
	}
	
	public String getDisplayName() {
		return displayName;
	}
}
