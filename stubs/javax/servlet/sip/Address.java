/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

public interface Address {
	URI getURI();

	String getDisplayName();
}
