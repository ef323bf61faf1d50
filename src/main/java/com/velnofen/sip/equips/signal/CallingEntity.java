/*
 * Holds a calling party's SIP URI, display name and contact address as public fields.
 */
package com.velnofen.sip.equips.signal;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipURI;

public class CallingEntity {
	public String display;
	
	public SipURI uri;
	
	public Address contact;
	
	public CallingEntity() {}
	
	public CallingEntity(SipURI uri, String display, Address contact) {
		this.uri = uri;
		this.display = display;
		this.contact = contact;
	}
		
	/**
	 * Falls back to the URI's user part when the display name is null or empty.
	 */
	public String getDisplay() {
		if (display != null && display.length() > 0)
			return display;
		return uri.getUser();
	}
}
