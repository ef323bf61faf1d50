/* Stand-in for the maker's SIP servlet engine: a name-addr over JAIN-SIP's parser. */
package com.velnofen.sip.engine;

import java.text.ParseException;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.URI;

public class AddressImpl implements Address {
	final javax.sip.address.Address address;

	AddressImpl(javax.sip.address.Address address) {
		this.address = address;
	}

	public static AddressImpl parse(String text) throws ServletParseException {
		try {
			return new AddressImpl(URIImpl.FACTORY.createAddress(text.trim()));
		} catch (ParseException | NullPointerException e) {
			throw new ServletParseException("bad address [" + text + "]: " + e.getMessage());
		}
	}

	public URI getURI() {
		return URIImpl.wrap(address.getURI());
	}

	public String getDisplayName() {
		return address.getDisplayName();
	}

	public String toString() {
		return address.toString();
	}
}
