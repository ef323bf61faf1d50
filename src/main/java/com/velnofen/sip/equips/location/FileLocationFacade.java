package com.velnofen.sip.equips.location;

import com.velnofen.sip.equips.webui.WebSipFactoryImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipURI;

/**
 * The location data of a plain text file: one user a line, the address-of-record and then its
 * contacts, apart by white space. Blank lines and lines that begin with # are passed over.
 */
public class FileLocationFacade implements LocationFacade {
	private final Map contacts = new HashMap();

	public FileLocationFacade(Reader data) throws IOException, ServletParseException {
		SipFactory factory = new WebSipFactoryImpl();
		BufferedReader in = new BufferedReader(data);
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\s+");
			List list = new ArrayList();
			for (int i = 1; i < fields.length; i++)
				list.add(factory.createAddress(fields[i]));
			contacts.put(key((SipURI) factory.createURI(fields[0])), list);
		}
	}

	private static String key(SipURI aor) {
		return aor.getUser() + "@" + aor.getHost();
	}

	public List getContacts(SipURI aor, Object option) {
		List list = (List) contacts.get(key(aor));
		return list == null ? new ArrayList() : list;
	}

	public boolean isRegistering(SipURI aor) {
		return getContacts(aor, null).size() > 0;
	}
}
