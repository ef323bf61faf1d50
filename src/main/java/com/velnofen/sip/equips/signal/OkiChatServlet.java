/*
 * Runs a SIP chat relay that sends each incoming or application-supplied message to the members of
 * a static or ad hoc group as separate MESSAGE requests. doMessage and the sendMessage and
 * sendAdHocMessage entry points find or create a group through GroupManager. The group's
 * setMessage then queues one SendingMessage per reachable member in waitingMap. SenderThread,
 * woken through senderLock, drains waitingMap, sends each request and parks it in pendingMap under
 * its message ID. The response handlers match responses back by that ID: a 302 supplies a contact
 * and requeues the message with a body, a 410 requeues it without one, and a 2xx drops it.
 * AdHocSweeperThread drops ad hoc groups idle for over an hour; init starts both threads and
 * destroy interrupts them.
 */
package com.velnofen.sip.equips.signal;

import com.velnofen.sip.SipConstants;
import com.velnofen.sip.util.IDUtils;
import com.velnofen.sip.util.StringManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.sip.Address;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;

import org.apache.log4j.Logger;

/**
 * This class is a chat server.
 */
public class OkiChatServlet extends BasicSipServlet implements SipConstants {

	private static final Logger logger =
		Logger.getLogger(OkiChatServlet.class);

	private static final StringManager sm =
		StringManager.getManager(OkiChatServlet.class);

	/**
	 * Used only to print an expired ad hoc group's last-access time in the sweeper's log line.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"MM/dd HH:mm:ss", Locale.US
	);

	/**
	 * Keeps static and ad hoc groups in one ID namespace, so a group ID can be used by only one
	 * group of either kind.
	 */
	private GroupManager groupMgr = new GroupManager();

	private ChatMessageListener listener;

	/**
	 * Messages ready to be sent, keyed by SendingMessage.getID(). Its monitor also guards
	 * pendingMap, both in SenderThread and in the response handlers.
	 */
	private Map waitingMap = new HashMap();

	/**
	 * Messages already sent and awaiting a final response. Only a 302 or a 410 moves an entry back
	 * to waitingMap; a 2xx simply removes it.
	 */
	private Map pendingMap = new HashMap();

	private SenderThread thread;

	/**
	 * Used only for wait/notify. Every producer notifies it after adding to waitingMap, and
	 * SenderThread waits on it only while waitingMap is empty.
	 */
	private Object senderLock = new Object();

	private AdHocSweeperThread sweeper;

	/**
	 * One hour in milliseconds. The sweeper checks every twelfth of it, so it runs every 300000 ms
	 * (5 minutes).
	 */
	private static final long EXPIRE_ADHOC = 3600000; // 1 hour

	/**
	 * One delivery of one text to one receiver. It holds the group's own MemberInfo rather than a
	 * copy, so a contact or inited flag set while handling one message is seen by later messages
	 * to the same member.
	 */
	private class SendingMessage {

		String chatID;

		SipURI sndURI;

		MemberInfo rcvInfo;

		String message;

		String id;

		/** Tells apart the messages of one sender to one receiver in one group. */
		String token = IDUtils.createToken();

		SendingMessage(String chatID, SipURI sndURI, MemberInfo rcvInfo, String message) {
			this.chatID  = chatID;
			this.sndURI  = sndURI;
			this.rcvInfo = rcvInfo;
			this.message = message;

			// For chat "g1", sender sip:a@h, receiver sip:b@h and token T, the ID is
			// "g1+sip:a@h+sip:b@h+T". The token keeps two queued texts to the same receiver from
			// overwriting each other in waitingMap.
			this.id = getMessageID(chatID, sndURI, rcvInfo.getURI()) + "+" + token;
		}

		String getID() {
			return id;
		}

		String getChatID() {
			return chatID;
		}

		SipURI getSenderURI() {
			return sndURI;
		}

		SipURI getReceiverURI() {
			return rcvInfo.getURI();
		}

		Address getReceiverContact() {
			return rcvInfo.getContact();
		}

		void setReceiverContact(Address contact) {
			rcvInfo.setContact(contact);
		}

		boolean isReceiverInited() {
			return rcvInfo.isInited();
		}

		void setReceiverInited(boolean inited) {
			rcvInfo.setInited(inited);
		}

		String getMessage() {
			return message;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("chatID=[");
			sb.append(this.chatID);
			sb.append("],sndURI=[");
			sb.append(sndURI.toString());
			sb.append("],rcvURI=[");
			sb.append(rcvInfo.getURI().toString());
			sb.append("],message=[");
			sb.append(message);
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Rebuilds a SendingMessage ID from a response, so it can be looked up in pendingMap. The
	 * result equals the queued ID when the response's From and To carry the sender and receiver
	 * URIs and its session holds the token stored by createMessage.
	 */
	private String getMessageID(SipServletMessage msg) {
		String chatID = msg.getHeader("X-Chat-Id");
		if (chatID == null) {
			// Fall back to the Chat-ID stored in the session.
			chatID = (String) msg.getSession().getAttribute("X-Chat-Id");
		}
		Address sndAddr = msg.getFrom();
		SipURI  sndURI  = normalizeSipURI((SipURI)sndAddr.getURI());
		Address rcvAddr = msg.getTo();
		SipURI  rcvURI  = normalizeSipURI((SipURI)rcvAddr.getURI());

		// The token that createMessage keeps in the session names the message itself.
		return getMessageID(chatID, sndURI, rcvURI) + "+" + msg.getSession().getAttribute("X-Msg-Token");
	}

	/**
	 * Plain concatenation with "+" separators; a null chatID appears as the text "null".
	 */
	private String getMessageID(String chatID, SipURI sndURI, SipURI rcvURI) {
		StringBuffer sb = new StringBuffer();
		sb.append(chatID);
		sb.append("+");
		sb.append(sndURI.toString());
		sb.append("+");
		sb.append(rcvURI.toString());

		return sb.toString();
	}

	private SipURI normalizeSipURI(SipURI uri) {
		// Keeps only the user and host parts, so URIs that differ in port or parameters give the
		// same map key and the same message ID.
		return getSipFactory().createSipURI(uri.getUser(), uri.getHost());
	}

	/**
	 * Builds the MESSAGE request in a fresh application session. The session is invalidated again
	 * by whichever response handler receives the final answer.
	 */
	private SipServletRequest createMessage(SendingMessage msg) throws ServletException {
		SipFactory sip = getSipFactory();
		SipApplicationSession appSession = sip.createApplicationSession();
		SipServletRequest req = initiateRequest(
				appSession, "MESSAGE", msg.getSenderURI(), msg.getReceiverURI());

		String chatID = msg.getChatID();

		req.setHeader("X-Chat-Id", chatID);
		req.getSession(true).setAttribute("X-Chat-Id", chatID);
		// The chat ID and token are stored in the session because getMessageID reads them back
		// from the response's session.
		req.getSession(true).setAttribute("X-Msg-Token", msg.token);

		// Until the receiver is marked inited, the request goes out without a body. A 302 carrying
		// a Contact then makes doRedirectResponse set inited and requeue the message, and this
		// time it is sent with the text.
		if (msg.isReceiverInited()) {
			try {
				// Java always supports UTF-8, so the ignored exception is not expected here.
				req.setContent(msg.getMessage(), "text/plain; charset=UTF-8");
			} catch (UnsupportedEncodingException ignore) {}
		}

		// Routes the request to the receiver's contact rather than its address-of-record. This is
		// either the location-service contact or the one taken from a 302.
		req.setRequestURI(msg.getReceiverContact().getURI());

		return req;
	}

	/**
	 * Per-group state for one member. The contact and display name are cached or overridden here
	 * over the ChatMember values, and it also tracks whether the member has been primed (inited)
	 * and when it was last marked offline.
	 */
	private class MemberInfo {

		private ChatMember member;

		private Address contact;

		private String displayName;

		/**
		 * -1 means never marked offline; setOffline stores the current time.
		 */
		private long offlineTime;

		private boolean inited;

		MemberInfo(ChatMember member) {
			this.member      = member;
			this.offlineTime = -1;
			this.inited      = false;
		}

		MemberInfo(ChatMember member, boolean inited) {
			this.member      = member;
			this.offlineTime = -1;
			this.inited      = inited;
		}

		MemberInfo(SipURI uri, Address contact, String displayName) {
			this.member      = new ChatMember(uri, contact, displayName);
			this.offlineTime = -1;
			this.inited      = false;
		}

		ChatMember getChatMember() {
			return member;
		}

		SipURI getURI() {
			return this.member.getURI();
		}

		Address getContact() {
			// Lazily copies the ChatMember contact once. After that, setContact (for example from
			// a 302) takes precedence.
			if (contact == null) {
				contact = member.getContact();
			}
			return contact;
		}

		void setContact(Address contact) {
			this.contact = contact;
		}

		String getDisplayName() {
			if (displayName == null) {
				displayName = member.getDisplayName();
			}
			return displayName;
		}

		void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		boolean isInited() {
			return inited;
		}

		void setInited(boolean inited) {
			this.inited = inited;
		}

		/**
		 * A member counts as offline only if it is still registered and setOffline was called
		 * within the last 5 minutes (300000 ms). With offlineTime -1, now minus -1 is far above
		 * that, so it is online; a member that is not registered returns false here and is instead
		 * skipped in setMessage when it has no contact.
		 */
		boolean isOffline() {
			if (!getLocation().isRegistering(member.getURI())) {
				return false;
			}
			// The receiving user is registering. But, the receiving user may not
			// receive messages.
			long ctime = System.currentTimeMillis();
			return (ctime - offlineTime < 5 * 60 * 1000);
		}

		void setOnline() {
			this.offlineTime = -1;
		}

		void setOffline() {
			this.offlineTime = System.currentTimeMillis();
		}
	}

	/**
	 * Shared fan-out logic; subclasses decide how the member map is built and where messages are
	 * logged.
	 */
	private abstract class AbstractChatGroup {

		private String groupID;

		AbstractChatGroup(String groupID) {
			this.groupID = groupID;
		}

		String getGroupID() {
			return this.groupID;
		}

		abstract boolean isStatic();

		abstract boolean isAdHoc();

		abstract Map getMemberMap();

		abstract MemberInfo getMember(SipURI uri);

		abstract void messageLog(MemberInfo sender, Date timestamp, String message);

		/**
		 * Turns one text into queued SendingMessages for every reachable member. A null message
		 * means the sender is leaving. When echoSnd is false the sender gets no copy.
		 */
		void setMessage(final SipURI sndURI, final String message, final boolean echoSnd) {
			try {
				// Both subclasses return a copy of their map, so removing the sender below does
				// not change group membership.
				Map mmap = getMemberMap();
				MemberInfo sndInfo = (MemberInfo) mmap.get(sndURI);
				if (echoSnd == false) {
					mmap.remove(sndURI);
				}

				Date timestamp = new Date();

				// The static group forwards this to its ChatGroup; the ad hoc group uses it to
				// refresh lastAccess, which keeps the group from expiring.
				this.messageLog(sndInfo, timestamp, message);

				if (listener != null) {
					try {
						listener.messageLog(sndInfo.getChatMember(), timestamp, message);
					} catch (Exception e) {
						logger.info(sm.getString("chat.group.exp.send-message.args1", groupID), e);
					}
				}

				String okiMsg = null;
				// Counts the members still reachable, by the same tests the send loop uses.
				// Members that are offline, or that have no contact and are not registered, are
				// not counted.
				if (message == null) {
					int mcount = 0;
					Iterator iter = mmap.keySet().iterator();
					while (iter.hasNext()) {
						SipURI rcvURI = (SipURI) iter.next();
						MemberInfo rcvInfo = (MemberInfo) mmap.get(rcvURI);
						if (rcvInfo.isOffline()
								|| (rcvInfo.getContact() == null 
										&& !getLocation().isRegistering(rcvURI))) {
							continue;
						}
						mcount++;
					}
					logger.debug("user ["+sndURI+"] is leaving. remained members are ["+mcount+"].");
					// With a three-member group where A leaves, B and C remain and mcount is 2, so
					// they get the localized leaving notice. With only B left, B gets the bare
					// sender URI with no CRLF, which doMessage reads as a terminate message.
					if (mcount == 1) {
						okiMsg = sndURI.toString();
					} else {
						okiMsg = sndURI.toString()+"\r\n"+sm.getString("chat.leaving.args1", sndURI.toString())+":";
					}
				} else {
					// Wire format is sender URI, CRLF, text and a trailing colon, e.g.
					// "sip:a@h\r\nhi:". doMessage strips the colon on receipt.
					okiMsg = sndURI.toString()+"\r\n"+message+":";
				}

				int count = 0;
				Iterator iter = mmap.keySet().iterator();
				while (iter.hasNext()) {
					SipURI rcvURI = (SipURI) iter.next();
					MemberInfo rcvInfo = (MemberInfo) mmap.get(rcvURI);
					if (rcvInfo.isOffline()) {
						logger.debug("user ["+rcvURI+"] is registering but failed to receive messages."
									+" skip sending message.");
						continue;
					}
					// The first registered contact is stored into the shared MemberInfo, so later
					// messages reuse it without another lookup.
					if (rcvInfo.getContact() == null) {
						List contactList = getLocation().getContacts(rcvURI, null);
						if (contactList.size() > 0) {
							rcvInfo.setContact( (Address) contactList.get(0) );
						} else {
							logger.debug("user ["+rcvURI+"] is offline. skip sending message.");
							continue;
						}
					}

					// Store SendingMessage for deliver waiting user.
					SendingMessage pmsg = new SendingMessage(groupID, sndURI, rcvInfo, okiMsg);
					// Adding under the waitingMap lock keeps this from racing SenderThread's drain
					// loop, which holds the same lock.
					synchronized (waitingMap) {
						waitingMap.put(pmsg.getID(), pmsg);
						count++;
					}
				}
				logger.debug("sending "+count+" MESSAGEs.");
				// Notify only when something was queued; SenderThread otherwise keeps waiting for
				// up to an hour.
				if (count > 0) {
					// awake SenderThread.
					synchronized (senderLock) {
						senderLock.notifyAll();
					}
				}
			} catch (Exception e) {
				// Any failure, including one from the group's own messageLog, is only logged;
				// callers of setMessage get no exception.
				logger.info("failed to send messages.", e);
			}
		}
	}

	/**
	 * Membership comes from an external ChatGroup. MemberInfo entries are kept here so that
	 * contact, inited and offline state survive across messages.
	 */
	private class StaticChatGroup extends AbstractChatGroup {

		private ChatGroup group;

		private HashMap memberMap;

		StaticChatGroup(ChatGroup group) {
			super(group.getGroupID());
			this.group = group;
			this.memberMap = new HashMap();

			Iterator iter = group.getAllMemberList().iterator();
			while (iter.hasNext()) {
				ChatMember member = (ChatMember)iter.next();
				logger.debug("initial member ["+member.getURI()
						+"], static group ["+getGroupID()+"]");
				memberMap.put(member.getURI(), new MemberInfo(member));
			}
		}

		boolean isStatic() {
			return true;
		}

		boolean isAdHoc() {
			return false;
		}

		/**
		 * Re-syncs with the current ChatGroup list on every call. Members new to the list get
		 * fresh MemberInfo, members gone from it are dropped, and existing entries keep their
		 * state.
		 */
		synchronized Map getMemberMap() {
			Collection mlist = group.getAllMemberList();

			Iterator iter = mlist.iterator();
			while (iter.hasNext()) {
				ChatMember member = (ChatMember)iter.next();
				if (!memberMap.containsKey(member.getURI())) {
					logger.debug("adding new member ["+member.getURI()
							+"] to static group ["+getGroupID()+"]");
					memberMap.put(member.getURI(), new MemberInfo(member));
				}
			}

			iter = memberMap.keySet().iterator();
			while (iter.hasNext()) {
				SipURI uri = (SipURI)iter.next();
				boolean found = false;
				Iterator iter2 = mlist.iterator();
				while (iter2.hasNext()) {
					ChatMember member = (ChatMember)iter2.next();
					if (member.getURI().equals(uri)) {
						found = true;
						break;
					}
				}
				if (!found) {
					logger.debug("removing deleted member ["+uri
							+"] to static group ["+getGroupID()+"]");
					iter.remove();
				}
			}
			// HashMap.clone is shallow: the copy shares MemberInfo objects, so changes made
			// through it reach the live entries.
			return (Map)memberMap.clone();
		}

		/**
		 * Returns null for a URI not in the current ChatGroup list. It also returns null for one
		 * added to the list but not yet copied into memberMap by getMemberMap.
		 */
		synchronized MemberInfo getMember(SipURI uri) {
			Iterator iter = group.getAllMemberList().iterator();
			while (iter.hasNext()) {
				ChatMember member = (ChatMember)iter.next();
				if (uri.equals(member.getURI())) {
					return (MemberInfo) memberMap.get(uri);
				}
			}
			return null;
		}

		void messageLog(MemberInfo sender, Date timestamp, String message) {
			try {
				group.messageLog(sender.getChatMember(), timestamp, message);
			} catch (Exception e) {
				logger.info(sm.getString("chat.group.exp.send-message.args1", getGroupID()), e);
			}
		}

		ChatGroup getChatGroup() {
			return group;
		}
	}

	/**
	 * Group created on the fly by doMessage, sendAdHocMessage or addAdHocMember. Membership lives
	 * only here, and the group expires after an hour without messages.
	 */
	private class AdHocChatGroup extends AbstractChatGroup {

		private HashMap memberMap;

		private long lastAccess;

		AdHocChatGroup(String groupID) {
			super(groupID);
			this.memberMap = new HashMap();
			this.lastAccess = System.currentTimeMillis();
		}

		boolean isStatic() {
			return false;
		}

		boolean isAdHoc() {
			return true;
		}

		synchronized Map getMemberMap() {
			return (Map)memberMap.clone();
		}

		synchronized MemberInfo getMember(SipURI uri) {
			return (MemberInfo) memberMap.get(uri);
		}

		void messageLog(MemberInfo sender, Date timestamp, String message) {
			// Records the time of each message; isExpired and the sweeper's log use this value.
			this.lastAccess = timestamp.getTime();
		}

		synchronized void addMember(MemberInfo member) {
			memberMap.put(member.getURI(), member);
		}

		synchronized void removeMember(SipURI uri) {
			memberMap.remove(uri);
		}

		/**
		 * @return true when the group has not been accessed within EXPIRE_ADHOC.
		 */
		boolean isExpired() {
			// With lastAccess at 10:00:00, the group counts as expired from just after 11:00:00.
			// Creation time counts as the first access.
			return System.currentTimeMillis() - this.lastAccess > EXPIRE_ADHOC;
		}

		long getLastAccess() {
			return this.lastAccess;
		}
	}

	/**
	 * Registry of all groups, synchronized on itself. Lookups by ID check static groups before ad
	 * hoc ones.
	 */
	private class GroupManager {

		private Map adhocGroupMap;

		private Map staticGroupMap;

		GroupManager() {
			adhocGroupMap = new HashMap();
			staticGroupMap = new HashMap();
		}

		synchronized void addGroup(AbstractChatGroup group) {
			if (group == null) {
				throw new IllegalArgumentException(
						sm.getString("chat.groupMgr.exp.illegal-name.args0")
				);
			}
			String groupID = group.getGroupID();

			// Group ID is unique.
			if (staticGroupMap.containsKey(groupID)) {
				throw new IllegalArgumentException(
						sm.getString("chat.groupMgr.exp.existing-name.args1", groupID)
				);
			}
			if (adhocGroupMap.containsKey(groupID)) {
				throw new IllegalArgumentException(
						sm.getString("chat.groupMgr.exp.existing-name.args1", groupID)
				);
			}
			// isStatic is tested first, so a group answering true to both goes to the static map.
			if (group.isStatic()) {
				logger.info(sm.getString("chat.groupMgr.add-static.args1", groupID));
				staticGroupMap.put(groupID, group);
			} else if (group.isAdHoc()) {
				logger.info(sm.getString("chat.groupMgr.add-adhoc.args1", groupID));
				adhocGroupMap.put(groupID, group);
			} else {
				throw new IllegalArgumentException(
						"Unknown chat group class. class=["+group.getClass().getName()+"]");
			}
		}

		/**
		 * @param groupID Group ID.
		 * @return found chat group in static or adhoc. Otherwise, null.
		 */
		synchronized AbstractChatGroup getGroup(String groupID) {
			AbstractChatGroup group = (AbstractChatGroup) staticGroupMap.get(groupID);
			if (group != null) {
				return group;
			}
			return (AbstractChatGroup) adhocGroupMap.get(groupID);
		}

		/**
		 * @param groupID Group ID.
		 * @return found chat group in adhoc. Otherwise, null.
		 */
		synchronized AdHocChatGroup getAdHocGroup(String groupID) {
			return (AdHocChatGroup) adhocGroupMap.get(groupID);
		}

		/**
		 * This method is called from application whose chat is static.
		 * @param groupID Static Chat group ID.
		 * @return removed chat group.
		 */
		synchronized StaticChatGroup removeStaticGroup(String groupID) {
			logger.info(sm.getString("chat.groupMgr.remove-static.args1", groupID));
			// Ad Hoc Group can not be removed by user application.
			return (StaticChatGroup) staticGroupMap.remove(groupID);
		}

		/**
		 * This method is called from inside only.
		 * @return removed chat group.
		 */
		synchronized AdHocChatGroup removeAdHocGroup(String groupID) {
			logger.info(sm.getString("chat.groupMgr.remove-adhoc.args1", groupID));
			return (AdHocChatGroup) adhocGroupMap.remove(groupID);
		}

		/**
		 * This method is called from AdHocSweeperThread.
		 */
		synchronized void removeExpiredAdHocGroup() {
			// Removing through the iterator is what allows deletion during the loop; calling
			// adhocGroupMap.remove here would break the iteration.
			Iterator iter = adhocGroupMap.keySet().iterator();
			while (iter.hasNext()) {
				String groupID = (String) iter.next();
				AdHocChatGroup adhoc = (AdHocChatGroup) adhocGroupMap.get(groupID);
				if (adhoc.isExpired()) {
					if (logger.isInfoEnabled()) {
						String since = formatter.format(new Date(adhoc.getLastAccess()));
						logger.info(sm.getString("chat.groupMgr.expired-adhoc.args2", groupID, since));
					}
					iter.remove();
				}
			}
		}
	}

	/**
	 * Wraps the application's ChatGroup. addGroup throws IllegalArgumentException if the ID is
	 * already used by either kind of group.
	 */
	protected void addGroup(ChatGroup group) {
		groupMgr.addGroup(new StaticChatGroup(group));
	}

	/**
	 * @param groupID
	 * @return the Chat Group that is corresponding groupID.
	 * @see ChatGroup
	 */
	protected ChatGroup removeGroup(String groupID) {
		StaticChatGroup sgrp = groupMgr.removeStaticGroup(groupID);
		return (sgrp == null) ? null : sgrp.getChatGroup();
	}

	protected void setChatMessageListener(ChatMessageListener listener) {
		this.listener = listener;
	}

	protected void removeChatMessageListener() {
		this.listener = null;
	}

	/**
	 * Sends a message whose arguments are taken from request attributes.
	 * The result or the exception is stored back into the request.
	 * @param request
	 * @param response
	 */
	public void sendMessage(ServletRequest request, ServletResponse response) {
		// Arguments and results travel as request attributes. Validation errors and send failures
		// are stored under "invoke.exception" instead of being thrown.
		try {
			String groupID = (String) request.getAttribute("msg.groupID");
			String sender = (String) request.getAttribute("msg.sender");
			String receiver = (String) request.getAttribute("msg.receiver");
			String message = (String) request.getAttribute("msg.message");
			if (sender == null) {
				throw new IllegalArgumentException("sender URI must not be null.");
			}
			if (message == null) {
				throw new IllegalArgumentException("Message body must not be null.");
			}
			if (groupID == null && receiver == null) {
				throw new IllegalArgumentException("GroupID or receiver must not be null.");
			}
			if (groupID == null) {
				// Without a group ID, a new ad hoc group holding sender and receiver is created,
				// and its generated ID becomes the result.
				groupID = sendAdHocMessage(sender, receiver, message, true);
			} else {
				sendMessage(sender, groupID, message, true);
			}
			request.setAttribute("invoke.result", groupID);
		} catch (Exception e) {
			request.setAttribute("invoke.exception", e);
		}
	}

	protected void sendMessage(String sender, String groupID, String message, boolean echo) throws Exception {
		// The sender string must parse as a SIP URI; the cast fails for other schemes.
		sendMessage(normalizeSipURI((SipURI)getSipFactory().createURI(sender)), groupID, message, echo);
	}

	protected void sendMessage(SipURI sender, String groupID, String message, boolean echo)
	throws Exception {
		logger.debug("sendMessage: sender=["+sender+"], groupID=["+groupID+"], message=["+message+"]");

		AbstractChatGroup group = groupMgr.getGroup(groupID);
		if (group == null) {
			throw new IllegalArgumentException(
					"Unknown chat group. groupID=["+groupID+"].");
		}
		// Sender membership is not checked here; setMessage takes the sender's MemberInfo, if any,
		// from the group's map.
		group.setMessage(sender, message, echo);
	}

	/**
	 * Send MESSAGE with AdHoc group.
	 * @param sender
	 * @param receiver
	 * @param message
	 * @param echo
	 * @throws Exception
	 */
	public String sendAdHocMessage(String sender, String receiver, String message, boolean echo)
	throws Exception {
		if (receiver == null) {
			throw new IllegalArgumentException("receiver URI must not be null.");
		}
		return sendAdHocMessage(
				normalizeSipURI((SipURI)getSipFactory().createURI(sender)),
				normalizeSipURI((SipURI)getSipFactory().createURI(receiver)),
				message,
				echo
		);
	}

	protected String sendAdHocMessage(SipURI sender, SipURI receiver, String message, boolean echo)
	throws Exception {
		logger.debug("sendAdHocMessage: sender=["+sender+"], receiver=["+receiver+"], message=["+message+"]");

		if (receiver == null) {
			throw new IllegalArgumentException("receiver URI must not be null.");
		}

		// The group is registered before the receiver lookup. If the receiver is not registered,
		// the exception leaves an empty group that stays until the sweeper expires it.
		AdHocChatGroup adhoc = createAdHocGroup();

		List contactList = getLocation().getContacts(receiver, null);
		if (contactList.size() == 0) {
			throw new IllegalArgumentException("Receiver["+receiver+"] is not registering.");
		}
		Address rcvAddr = (Address) contactList.get(0);
		adhoc.addMember(new MemberInfo(receiver, rcvAddr, null));

		contactList = getLocation().getContacts(sender, null);
		// The sender may be unregistered; it then joins with a null contact and is skipped when a
		// copy would be sent to it.
		Address sndAddr = null;
		if (contactList.size() > 0) {
			sndAddr = (Address) contactList.get(0);
		} else {
			sndAddr = null;
		}
		adhoc.addMember(new MemberInfo(sender, sndAddr, null));

		// The sender copy is sent only when echo is true.
		adhoc.setMessage(sender, message, echo);

		return adhoc.getGroupID();
	}

	protected void addAdHocMember(String groupID, SipURI uri) {
		logger.debug("adds chat member. groupID=["+groupID+"], member=["+uri+"]");

		// Reuses the ad hoc group with this ID, or creates one under exactly this ID. addGroup
		// rejects the ID if a static group already holds it.
		AdHocChatGroup adhoc = groupMgr.getAdHocGroup(groupID);
		if (adhoc == null) {
			adhoc = createAdHocGroup(groupID);
		}
		List contactList = getLocation().getContacts(uri, null);
		Address contact  = null;
		if (contactList.size() > 0) {
			contact = (Address) contactList.get(0);
			adhoc.addMember(new MemberInfo(uri, contact, null));
		} else {
			throw new IllegalArgumentException(
					"Adding user is not registering the server. uri=["+uri+"]"
			);
		}
	}

	protected void removeAdHocMember(String groupID, SipURI uri) {
		log("removes chat member. groupID=["+groupID+"], uri=["+uri+"]");

		AdHocChatGroup adhoc = groupMgr.getAdHocGroup(groupID);
		if (adhoc == null) {
			throw new IllegalArgumentException(
					"Unknown AdHoc group. groupID=["+groupID+"]");
		}
		adhoc.removeMember(uri);
	}

	private AdHocChatGroup createAdHocGroup() {
		// Generated IDs look like "adhoc-" followed by a fresh token.
		return createAdHocGroup("adhoc-"+IDUtils.createToken());
	}

	private AdHocChatGroup createAdHocGroup(String groupID) {
		AdHocChatGroup group = new AdHocChatGroup(groupID);
		log("creating new AdHoc group. groupID=["+groupID+"]");

		groupMgr.addGroup(group);

		return group;
	}

	private static class SenderThread extends Thread {

		private final OkiChatServlet servlet;

		public SenderThread(OkiChatServlet servlet) {
			super("ChatMessageSender");
			this.servlet = servlet;
			setDaemon(true);
		}

		/**
		 * Loops until interrupted. An interrupt during wait makes it throw InterruptedException,
		 * which ends the loop through the catch below.
		 */
		public void run() {
			try {
				while (!isInterrupted()) {
					synchronized (servlet.senderLock) {
						logger.debug("sleep");
						// A wake-up given while the last messages were sent must not be lost.
						if (servlet.waitingMap.isEmpty())
							servlet.senderLock.wait(3600000L);
					}
					// The lock is held for the whole drain, including each send. Producers and
					// response handlers therefore block until the batch is done.
					synchronized (servlet.waitingMap) {
						if (servlet.waitingMap.size() > 0) {
							logger.debug("sending ["+servlet.waitingMap.size()+"] messages");
							Iterator iter = servlet.waitingMap.keySet().iterator();
							while (iter.hasNext()) {
								String msgID= (String)iter.next();

								SendingMessage msg = (SendingMessage) servlet.waitingMap.get(msgID);
								logger.debug("sending message. msgID=["+msgID+"], message=["+msg.toString()+"]");

								// Removed before sending, so a failed send is not retried from
								// waitingMap; it is recovered only through a response handler.
								iter.remove();

								try {
									SipServletRequest req = servlet.createMessage(msg);
									req.send();

									// Parked under the same ID that getMessageID rebuilds from the
									// response, so the handlers can find it.
									servlet.pendingMap.put(msgID, msg);
								} catch (Exception e) {
									servlet.log("failed to send message.", e);

									logger.debug("remove receiver["+msg.getReceiverURI().toString()
											+"] from group["+msg.getID()+"].");

									// On a send failure the receiver is marked offline for 5
									// minutes in a static group, or dropped from an ad hoc group.
									AbstractChatGroup group = servlet.groupMgr.getGroup(msg.getChatID());
									MemberInfo member = (group == null) ? null : group.getMember(msg.getReceiverURI());
									if (member == null) {
										// The group or the member is gone meanwhile: nothing to mark.
									} else if (group.isStatic()) {
										// Set OFFLINE to member.
										member.setOffline();
										logger.debug("user ["+msg.getReceiverURI()
												+"] is set offline for static group ["
												+group.getGroupID()
												+"]");
									} else {
										// remove inactive AdHoc member
										((AdHocChatGroup)group).removeMember(msg.getReceiverURI());
										logger.debug("user ["+msg.getReceiverURI()
												+"] is removed from adhoc group ["+group.getGroupID()+"]");
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.info("exiting loop because of an exception", e);
			} finally {
				logger.debug("exiting loop");
			}
		}
	}

	private static class AdHocSweeperThread extends Thread {

		private final OkiChatServlet servlet;

		public AdHocSweeperThread(OkiChatServlet servlet) {
			super("AdHocSweeper");
			this.servlet = servlet;
			setDaemon(true);
		}

		public void run() {
			try {
				while (!isInterrupted()) {
					// Sleeps 300000 ms between sweeps. An interrupt from destroy throws here and
					// ends the thread.
					Thread.sleep(EXPIRE_ADHOC / 12);
					servlet.groupMgr.removeExpiredAdHocGroup();
				}
			} catch (Exception e) {
				logger.info("exiting loop because of an exception", e);
			} finally {
				logger.debug("exiting loop");
			}
		}
	}

	/**
	 * Both threads are daemons, so they do not keep the JVM alive if destroy is never called.
	 */
	public void init() throws ServletException {
		super.init();
		logger.debug("init");

		// this is to set up the thread in charge of sending messages
		this.thread = new SenderThread(this);
		this.thread.start();

		this.sweeper = new AdHocSweeperThread(this);
		this.sweeper.start();
	}

	public void destroy() {
		// Interrupting is the only stop signal: SenderThread exits from its wait, and the sweeper
		// from its sleep.
		this.thread.interrupt();
		this.sweeper.interrupt();
		super.destroy();
	}

	/**
	 * 
	 * @see javax.servlet.sip.SipServlet#doRedirectResponse(javax.servlet.sip.SipServletResponse)
	 */
	protected void doRedirectResponse(SipServletResponse res)
	throws IOException, ServletException {
		logger.debug("doRedirectResponse >>>");

		// A 302 means the receiver has accepted priming. It is now marked inited with the returned
		// Contact, and the message goes back to waitingMap to be resent with its body.
		if (res.getStatus() == SipServletResponse.SC_MOVED_TEMPORARILY) {
			synchronized (waitingMap) {
				String msgID = getMessageID(res);
				SendingMessage msg = (SendingMessage) pendingMap.remove(msgID);
				log("msgID=["+msgID+"]");
				if (msg == null) {
					logger.debug("Pending message not found.");
				} else {
					msg.setReceiverInited(true);
					// This contact replaces the cached one in the shared MemberInfo, so later
					// messages to this member go straight there.
					msg.setReceiverContact(res.getAddressHeader("Contact"));
					waitingMap.put(msgID, msg);
				}
			}
			// awake SenderThread.
			synchronized (senderLock) {
				senderLock.notifyAll();
			}
		}
		// Every final response ends the request's application session, whatever its status.
		invalidateAppSession(res);
		logger.debug("doRedirectResponse <<<");
	}

	/**
	 * 
	 * @see javax.servlet.sip.SipServlet#doErrorResponse(javax.servlet.sip.SipServletResponse)
	 */
	protected void doErrorResponse(SipServletResponse res)
	throws IOException, ServletException {
		logger.debug("doErrorResponse >>>");

		// A 410 resets the receiver to not inited and requeues the message. The next send goes
		// without a body and has to be primed again.
		if (res.getStatus() == SipServletResponse.SC_GONE) {
			synchronized (waitingMap) {
				String msgID = getMessageID(res);
				SendingMessage msg = (SendingMessage) pendingMap.remove(msgID);
				logger.debug("msgID=["+msgID+"]");
				if (msg == null) {
					logger.debug("Pending message not found.");
				} else {
					msg.setReceiverInited(false);
					waitingMap.put(msgID, msg);
				}
			}
			// awake SenderThread.
			synchronized (senderLock) {
				senderLock.notifyAll();
			}
		}
		invalidateAppSession(res);
		logger.debug("doErrorResponse <<<");
	}

	/**
	 * 
	 * @see javax.servlet.sip.SipServlet#doSuccessResponse(javax.servlet.sip.SipServletResponse)
	 */
	protected void doSuccessResponse(SipServletResponse res)
	throws IOException, ServletException {
		logger.debug("doSuccessResponse >>>");

		// Taken under the waitingMap lock, which also guards pendingMap.
		synchronized (waitingMap) {
			String msgID = getMessageID(res);
			logger.debug("msgID=["+msgID+"]");
			pendingMap.remove(msgID);
		}
		invalidateAppSession(res);
		logger.debug("doSuccessResponse <<<");
	}

	/**
	 * A MESSAGE without body is answered with 302; otherwise the body
	 * is dispatched to the members of the chat group.
	 * @see javax.servlet.sip.SipServlet#doMessage(javax.servlet.sip.SipServletRequest)
	 */
	protected void doMessage(SipServletRequest req)
	throws IOException, ServletException {
		logger.debug("doMessage >>>");

		String chatID = req.getHeader("X-Chat-Id");
		Address sndAddr = req.getFrom();
		SipURI  sndURI  = normalizeSipURI((SipURI)sndAddr.getURI());

		// A MESSAGE whose X-Chat-Id names no known group starts a new ad hoc group. The group gets
		// a generated ID, with the sender and the To target as members.
		AbstractChatGroup group = groupMgr.getGroup(chatID);
		if (group == null) {
			// Create AdHoc Group.
			group = createAdHocGroup();
			String sndDisp = req.getFrom().getDisplayName();
			// The sender joins already inited with its Contact header, so replies to it carry a
			// body from the start.
			MemberInfo sndInfo = new MemberInfo(sndURI, req.getAddressHeader("Contact"), sndDisp);
			sndInfo.setInited(true);

			((AdHocChatGroup)group).addMember(sndInfo);

			String rcvDisp = req.getTo().getDisplayName();
			SipURI  rcvURI = normalizeSipURI((SipURI)req.getTo().getURI());
			List contactList = getLocation().getContacts(rcvURI, null);
			// An unknown receiver gets a 404. The group just created stays registered with the
			// sender alone until it expires.
			if (contactList.size() == 0) {
				logger.debug("doMessage: unknown receiver.");
				SipServletResponse res = req.createResponse(SipServletResponse.SC_NOT_FOUND,
						"Message receiver not found.");
				res.send();
				invalidateAppSession(res);
				return;
			}
			Address rcvAddr = (Address) contactList.get(0);
			MemberInfo rcvInfo = new MemberInfo(rcvURI, rcvAddr, rcvDisp);
			((AdHocChatGroup)group).addMember(rcvInfo);
		}

		int clength = req.getContentLength();
		// A bodyless MESSAGE is the priming request built by createMessage; answering 302 lets the
		// sending side mark this member as inited.
		if (clength == 0) {
			// Response 302
			SipServletResponse res = req.createResponse(SipServletResponse.SC_MOVED_TEMPORARILY);
			res.send();
			invalidateAppSession(res);
			return;
		}

		// The 200 is sent before dispatch, so the sender is acknowledged even if fan-out later
		// fails.
		SipServletResponse res = req.createResponse(SipServletResponse.SC_OK);
		res.send();

		String message = (String) req.getContent();

		String msender = null;
		String mbody   = null;
		// For "sip:a@h\r\nhi:\0" the first CRLF is at index 7, so msender is "sip:a@h". The NUL
		// and then the colon are stripped, leaving mbody "hi". A CRLF at index 0 counts as no
		// separator.
		int index = message.indexOf("\r\n");
		if (index > 0) {
			msender = message.substring(0, index);
			mbody   = message.substring(index + 2);
			if (mbody.endsWith("\0")) {
				mbody = mbody.substring(0, mbody.length()-1);
			}
			if (mbody.endsWith(":")) {
				mbody = mbody.substring(0, mbody.length()-1);
			}
			logger.debug("doMessage: <<normal message>> sender=["+msender+"], body=["+mbody+"]");
		} else {
			// Text without a separator is a terminate message. The null body makes setMessage send
			// the leaving notice. msender is only logged, since the From URI names the sender.
			msender = message.trim();
			mbody   = null;
			logger.debug("doMessage: <<terminate message>> sender=["+msender+"]");
		}
		// echo false: the sender is left out of the fan-out of its own message.
		group.setMessage(sndURI, mbody, false);

		logger.debug("doMessage <<<");
	}

	/**
	 * Ends the whole application session the response belongs to, which was either created by
	 * createMessage or comes with an incoming request.
	 */
	private void invalidateAppSession(SipServletResponse res) {
		SipSession session = res.getSession();
		SipApplicationSession appSession = session.getApplicationSession();
		appSession.invalidate();
	}
}
