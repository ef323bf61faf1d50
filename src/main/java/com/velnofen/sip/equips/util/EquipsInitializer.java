package com.velnofen.sip.equips.util;

import com.velnofen.sip.equips.location.FileLocationFacade;
import com.velnofen.sip.equips.location.LocationFacade;
import com.velnofen.sip.equips.presence.PresenceAccessFacade;
import com.velnofen.sip.equips.presence.PresenceListFacade;
import com.velnofen.sip.equips.role.RoleMapperFacade;
import com.velnofen.sip.equips.users.SubscriberFacade;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Hands out the data facades. The location data is the file that the system property
 * equips.location names, or else location.txt on the class path. This part holds no subscriber,
 * presence or role data: those facades are null.
 */
public class EquipsInitializer {
	public static final String LOCATION_FILE = "equips.location";

	private static LocationFacade location;

	public static synchronized LocationFacade getLocation() {
		if (location == null) {
			String file = System.getProperty(LOCATION_FILE);
			try (InputStream in = file != null ? new FileInputStream(file)
					: EquipsInitializer.class.getResourceAsStream("/location.txt")) {
				location = new FileLocationFacade(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException("cannot read the location data: " + e, e);
			}
		}
		return location;
	}

	public static SubscriberFacade getSubscriber() {
		return null;
	}

	public static PresenceAccessFacade getPresenceAccess() {
		return null;
	}

	public static PresenceListFacade getPresenceList() {
		return null;
	}

	public static RoleMapperFacade getRoleMapper() {
		return null;
	}
}
