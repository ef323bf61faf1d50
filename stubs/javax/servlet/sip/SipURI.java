/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

public interface SipURI extends URI {
	String getUser();

	String getHost();

	/** @return the port, or -1 when the URI has none */
	int getPort();

	void setPort(int port);
}
