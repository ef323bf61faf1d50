package com.velnofen.sip.equips.location;

import java.util.List;

import javax.servlet.sip.SipURI;

/**
 * Where the users are: the contacts of each address-of-record.
 */
public interface LocationFacade {
	/**
	 * @param aor the user; only its user and host parts count
	 * @param option no option is defined yet: callers pass null
	 * @return the Address list of the user's contacts, empty when there are none
	 */
	List getContacts(SipURI aor, Object option);

	/** @return whether the user has any contact */
	boolean isRegistering(SipURI aor);
}
