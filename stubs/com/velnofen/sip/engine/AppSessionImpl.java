/* Stand-in for the maker's SIP servlet engine: an application session. */
package com.velnofen.sip.engine;

import com.velnofen.sip.util.IDUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.sip.SipApplicationSession;

class AppSessionImpl implements SipApplicationSession {
	final SipEngine engine;

	private final String id = IDUtils.createToken();

	/** The servlet of the initial request, the default handler of new sessions. */
	String handler;

	private final List sessions = new CopyOnWriteArrayList();

	private final Map attributes = Collections.synchronizedMap(new HashMap());

	private volatile long lastAccessed = System.currentTimeMillis();

	volatile long expires;

	AppSessionImpl(SipEngine engine, String handler) {
		this.engine = engine;
		this.handler = handler;
		setExpires(engine.sessionTimeout);
		engine.appSessions.add(this);
	}

	void add(SessionImpl session) {
		sessions.add(session);
		engine.dialogs.put(session.localTag, session);
	}

	void accessed() {
		lastAccessed = System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public long getLastAccessedTime() {
		return lastAccessed;
	}

	public int setExpires(int deltaMinutes) {
		expires = System.currentTimeMillis() + deltaMinutes * 60000L;
		return deltaMinutes;
	}

	/**
	 * Unlike the SipApplicationSession contract, which throws IllegalStateException on later use,
	 * this stub marks nothing invalid, so getAttribute and setAttribute keep working afterwards.
	 */
	public void invalidate() {
		for (Object session : sessions)
			engine.dialogs.remove(((SessionImpl) session).localTag);
		engine.appSessions.remove(this);
	}
}
