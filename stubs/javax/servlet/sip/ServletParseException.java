/* Stand-in for the SIP Servlet API 1.0 (JSR 116): only the members this project calls. */
package javax.servlet.sip;

import javax.servlet.ServletException;

public class ServletParseException extends ServletException {
	public ServletParseException(String message) {
		super(message);
	}
}
