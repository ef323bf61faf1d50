package com.velnofen.sip.equips.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An SDP session description (RFC 4566). It models the origin (o=), session name (s=), connection
 * (c=, at session and media level) and time (t=) lines; every other line is kept as it came and
 * written back in its place. Written lines end with CRLF.
 */
public class SdpMessage implements Cloneable {
	private Origin origin = new Origin();

	private String sessionName = "-";

	private Connection connection;

	private String time = "0 0";

	/** Session-level lines that are not modeled, as "x=value". */
	private List lines = new ArrayList();

	private List mediaList = new ArrayList();

	public SdpMessage() {
	}

	public SdpMessage(String text) {
		SdpMedia media = null;
		String[] all = text.split("\r?\n");
		for (int i = 0; i < all.length; i++) {
			String line = all[i].trim();
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			char type = line.charAt(0);
			String value = line.substring(2);
			if (type == 'm')
				mediaList.add(media = new SdpMedia(value));
			else if (media != null && type == 'c')
				media.connection = new Connection(value);
			else if (media != null)
				media.lines.add(line);
			else if (type == 'o')
				origin = new Origin(value);
			else if (type == 's')
				sessionName = value;
			else if (type == 'c')
				connection = new Connection(value);
			else if (type == 't')
				time = value;
			else if (type != 'v')
				lines.add(line);
		}
	}

	public Origin getOrigin() {
		return origin;
	}

	public void setOrigin(Origin origin) {
		this.origin = origin;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setTime(long start, long stop) {
		this.time = start + " " + stop;
	}

	/** @return the SdpMedia of each m= line, in order */
	public List getMediaList() {
		return mediaList;
	}

	public byte[] getBytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Lines in the order of RFC 4566, kept lines where their type belongs. */
	public String toString() {
		StringBuffer sb = new StringBuffer("v=0\r\n");
		sb.append("o=").append(origin).append("\r\n");
		sb.append("s=").append(sessionName).append("\r\n");
		append(sb, lines, "iuep", true);
		if (connection != null)
			sb.append("c=").append(connection).append("\r\n");
		append(sb, lines, "b", true);
		sb.append("t=").append(time).append("\r\n");
		append(sb, lines, "iuepb", false);
		for (Iterator iter = mediaList.iterator(); iter.hasNext(); )
			sb.append(iter.next());
		return sb.toString();
	}

	/** Appends the lines whose type is (or, with in false, is not) one of types. */
	private static void append(StringBuffer sb, List lines, String types, boolean in) {
		for (Iterator iter = lines.iterator(); iter.hasNext(); ) {
			String line = (String) iter.next();
			if ((types.indexOf(line.charAt(0)) >= 0) == in)
				sb.append(line).append("\r\n");
		}
	}

	/** A deep copy: changing the copy leaves this message alone. */
	public Object clone() {
		SdpMessage copy;
		try {
			copy = (SdpMessage) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
		copy.origin = (Origin) origin.clone();
		copy.connection = connection == null ? null : (Connection) connection.clone();
		copy.lines = new ArrayList(lines);
		copy.mediaList = new ArrayList();
		for (Iterator iter = mediaList.iterator(); iter.hasNext(); )
			copy.mediaList.add(((SdpMedia) iter.next()).clone());
		return copy;
	}

	/** The o= line. A new one is IN IP4 with a fresh session id and version. */
	public static class Origin implements Cloneable {
		private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

		private String username = "-";

		private String sessionId;

		private String version;

		private String networkType = "IN";

		private String addressType = "IP4";

		private String address;

		public Origin() {
			sessionId = version = String.valueOf(ids.incrementAndGet());
		}

		Origin(String value) {
			String[] f = value.trim().split("\\s+");
			username = f[0];
			sessionId = f[1];
			version = f[2];
			networkType = f[3];
			addressType = f[4];
			address = f[5];
		}

		public String getNetworkType() {
			return networkType;
		}

		public String getAddressType() {
			return addressType;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String toString() {
			return username + " " + sessionId + " " + version + " " + networkType + " " + addressType + " " + address;
		}

		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}
	}

	/** A c= line. */
	public static class Connection implements Cloneable {
		private String networkType = "IN";

		private String addressType = "IP4";

		private String connectionAddress;

		public Connection() {
		}

		Connection(String value) {
			String[] f = value.trim().split("\\s+");
			networkType = f[0];
			addressType = f[1];
			connectionAddress = f[2];
		}

		public void setNetworkType(String networkType) {
			this.networkType = networkType;
		}

		public void setAddressType(String addressType) {
			this.addressType = addressType;
		}

		public void setConnectionAddress(String connectionAddress) {
			this.connectionAddress = connectionAddress;
		}

		public String toString() {
			return networkType + " " + addressType + " " + connectionAddress;
		}

		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}
	}

	/** An m= line with the lines of its media section. */
	public static class SdpMedia implements Cloneable {
		private final String media;

		private Connection connection;

		private List lines = new ArrayList();

		SdpMedia(String media) {
			this.media = media;
		}

		/** @return the media-level c= line, or null */
		public Connection getConnection() {
			return connection;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer("m=").append(media).append("\r\n");
			append(sb, lines, "i", true);
			if (connection != null)
				sb.append("c=").append(connection).append("\r\n");
			append(sb, lines, "i", false);
			return sb.toString();
		}

		public Object clone() {
			SdpMedia copy;
			try {
				copy = (SdpMedia) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
			copy.connection = connection == null ? null : (Connection) connection.clone();
			copy.lines = new ArrayList(lines);
			return copy;
		}
	}
}
