/*
 * Stand-in for the maker's SIP servlet engine: it loads the servlets of a SIP deployment
 * descriptor and runs them over JAIN-SIP (parsing, UDP transport, transactions).
 */
package com.velnofen.sip.engine;

import com.velnofen.sip.util.IDUtils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipServlet;
import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A request with no To tag starts a new application session and goes to the servlet whose
 * servlet-mapping pattern it matches; any other message goes to the handler of its session.
 */
public class SipEngine implements SipListener {
	private static final Logger log = Logger.getLogger(SipEngine.class);

	private static SipEngine running;

	private final SipStack stack;

	final SipProvider provider;

	final HeaderFactory headers;

	final MessageFactory messages;

	final ContactHeader contact;

	private final String host;

	private final int port;

	/** Sessions by local tag. */
	final Map dialogs = new ConcurrentHashMap();

	/** Incoming INVITEs without a final response, by branch, for their CANCEL. */
	final Map invites = new ConcurrentHashMap();

	final Set appSessions = ConcurrentHashMap.newKeySet();

	private final Map servlets = new ConcurrentHashMap();

	/** {servlet name, pattern element} in the order of the descriptor. */
	private final List mappings = new ArrayList();

	/** Minutes. */
	int sessionTimeout = 3;

	private final Timer timer = new Timer("SipApplicationSessionExpiry", true);

	public SipEngine(File descriptor, String host, int port) throws Exception {
		this.host = host;
		this.port = port;
		javax.sip.SipFactory sip = javax.sip.SipFactory.getInstance();
		sip.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "jainsip.equips-" + IDUtils.createToken());
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		// one thread reads the messages, so that a 1xx is not overtaken by its 2xx
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		stack = sip.createSipStack(properties);
		headers = sip.createHeaderFactory();
		messages = sip.createMessageFactory();
		contact = headers.createContactHeader(URIImpl.FACTORY.createAddress("sip:" + host + ":" + port));
		provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"));
		provider.addSipListener(this);
		ServletContext context = new ContextHandler.StaticContext();
		context.setAttribute(SipServlet.SIP_FACTORY, new SipFactoryFacade(new EngineSipFactory(this)));
		load(descriptor, context);
		timer.schedule(new TimerTask() {
			public void run() {
				expire();
			}
		}, 1000, 1000);
		running = this;
		log.info("SIP servlets " + servlets.keySet() + " on " + host + ":" + port);
	}

	/** Starts the SIP servlets of -Dsip.descriptor on -Dsip.host:-Dsip.port until the process stops. */
	public static void main(String[] args) throws Exception {
		SipEngine engine = new SipEngine(new File(System.getProperty("sip.descriptor", "src/main/webapp/WEB-INF/sip.xml")),
			System.getProperty("sip.host", "127.0.0.1"), Integer.getInteger("sip.port", 5060).intValue());
		Runtime.getRuntime().addShutdownHook(new Thread(engine::stop));
	}

	/** Destroys the servlets, then closes the transport. */
	public void stop() {
		timer.cancel();
		for (Iterator iter = servlets.values().iterator(); iter.hasNext(); ) {
			try {
				((SipServlet) iter.next()).destroy();
			} catch (RuntimeException e) {
				log.warn("destroy failed: " + e, e);
			}
		}
		stack.stop();
	}

	/** The bridge for web callers: a servlet's public method(ServletRequest, ServletResponse). */
	public static void invoke(String servlet, String method, ServletRequest request, ServletResponse response)
			throws Exception {
		Object target = running.getServlet(servlet);
		target.getClass().getMethod(method, ServletRequest.class, ServletResponse.class).invoke(target, request, response);
	}

	public SipServlet getServlet(String name) {
		return (SipServlet) servlets.get(name);
	}

	private void load(File descriptor, final ServletContext context) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
		for (Iterator iter = elements(root, "session-timeout").iterator(); iter.hasNext(); )
			sessionTimeout = Integer.parseInt(((Element) iter.next()).getTextContent().trim());
		for (Iterator iter = elements(root, "servlet-mapping").iterator(); iter.hasNext(); ) {
			Element mapping = (Element) iter.next();
			mappings.add(new Object[] {text(mapping, "servlet-name"), elements(mapping, "pattern").get(0)});
		}
		for (Iterator iter = elements(root, "servlet").iterator(); iter.hasNext(); ) {
			Element element = (Element) iter.next();
			final String name = text(element, "servlet-name");
			final Map params = new ConcurrentHashMap();
			for (Iterator p = elements(element, "init-param").iterator(); p.hasNext(); ) {
				Element param = (Element) p.next();
				params.put(text(param, "param-name"), text(param, "param-value"));
			}
			SipServlet servlet = (SipServlet) Class.forName(text(element, "servlet-class")).getDeclaredConstructor().newInstance();
			try {
				servlet.init(new ServletConfig() {
					public String getServletName() {
						return name;
					}

					public ServletContext getServletContext() {
						return context;
					}

					public String getInitParameter(String key) {
						return (String) params.get(key);
					}

					public Enumeration getInitParameterNames() {
						return Collections.enumeration(params.keySet());
					}
				});
				servlets.put(name, servlet);
			} catch (ServletException e) {
				log.error("servlet " + name + " is unavailable: " + e.getMessage());
			}
		}
	}

	private static List elements(Element parent, String tag) {
		List list = new ArrayList();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add(nodes.item(i));
		return list;
	}

	private static String text(Element parent, String tag) {
		return ((Element) elements(parent, tag).get(0)).getTextContent().trim();
	}

	/** The servlet that takes an initial request, by the JSR 116 pattern rules and, or, not, equal. */
	private String match(Request request) {
		for (Iterator iter = mappings.iterator(); iter.hasNext(); ) {
			Object[] mapping = (Object[]) iter.next();
			if (matches((Element) mapping[1], request))
				return (String) mapping[0];
		}
		return null;
	}

	/**
	 * Only or, not and equal are evaluated as such, and an element with any other tag name is
	 * treated as an and over its child elements. JSR 116 also defines exists, contains and
	 * subdomain-of, which this stub does not evaluate as conditions.
	 */
	private boolean matches(Element rule, Request request) {
		String tag = rule.getTagName();
		if (tag.equals("equal"))
			return text(rule, "value").equals(variable(text(rule, "var"), request));
		boolean or = tag.equals("or");
		for (Node node = rule.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			boolean match = matches((Element) node, request);
			if (tag.equals("not"))
				return !match;
			if (match == or)
				return or;
		}
		return !or;
	}

	/**
	 * Only request.method and request.uri.user are resolved. Every other JSR 116 variable, such as
	 * request.from or request.uri.host, gives null here, so an equal on it never matches.
	 */
	private static String variable(String name, Request request) {
		if (name.equals("request.method"))
			return request.getMethod();
		if (name.equals("request.uri.user") && request.getRequestURI() instanceof SipURI)
			return ((SipURI) request.getRequestURI()).getUser();
		return null;
	}

	ViaHeader via() {
		try {
			return headers.createViaHeader(host, port, "udp", "z9hG4bK" + IDUtils.createToken());
		} catch (ParseException | InvalidArgumentException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private void deliver(SessionImpl session, MessageImpl message) {
		session.app.accessed();
		try {
			getServlet(session.handler).service(message);
		} catch (Exception e) {
			log.warn(session.handler + " failed on " + message.getMethod() + ": " + e, e);
		}
	}

	public void processRequest(RequestEvent ev) {
		Request request = ev.getRequest();
		try {
			ServerTransaction st = ev.getServerTransaction();
			if (st == null && !Request.ACK.equals(request.getMethod()))
				st = provider.getNewServerTransaction(request);
			if (Request.CANCEL.equals(request.getMethod())) {
				cancel(request, st);
				return;
			}
			String tag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
			SessionImpl session = tag == null ? null : (SessionImpl) dialogs.get(tag);
			boolean initial = tag == null;
			if (initial) {
				String name = match(request);
				if (name == null) {
					st.sendResponse(messages.createResponse(Response.NOT_FOUND, request));
					return;
				}
				session = new SessionImpl(new AppSessionImpl(this, name), request);
			} else if (session == null) {
				if (st != null)
					st.sendResponse(messages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
				return;
			} else if (Request.INVITE.equals(request.getMethod())) {
				session.received(request);
			}
			RequestImpl req = new RequestImpl(session, request, st, true, initial);
			if (Request.INVITE.equals(request.getMethod()))
				invites.put(st.getBranchId(), req);
			deliver(session, req);
		} catch (TransactionAlreadyExistsException e) {
			log.debug("retransmission of " + request.getMethod());
		} catch (Exception e) {
			log.warn("cannot take " + request.getMethod() + ": " + e, e);
		}
	}

	/** The CANCEL is answered 200 and its INVITE 487; then the servlet hears of it. */
	private void cancel(Request request, ServerTransaction st) throws Exception {
		RequestImpl invite = (RequestImpl) invites.get(st.getBranchId());
		if (invite == null) {
			st.sendResponse(messages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
			return;
		}
		st.sendResponse(messages.createResponse(Response.OK, request));
		invite.createResponse(Response.REQUEST_TERMINATED).send();
		deliver(invite.session, new RequestImpl(invite.session, request, st, true, false));
	}

	public void processResponse(ResponseEvent ev) {
		ClientTransaction ct = ev.getClientTransaction();
		if (ct == null)
			return;
		RequestImpl request = (RequestImpl) ct.getApplicationData();
		Response response = ev.getResponse();
		if (response.getStatusCode() / 100 == 2 && Request.INVITE.equals(request.getMethod()))
			request.session.received(response);
		deliver(request.session, new ResponseImpl(request, response, true));
	}

	/** A client transaction that times out reaches its servlet as a 408. */
	public void processTimeout(TimeoutEvent ev) {
		if (ev.isServerTransaction())
			return;
		RequestImpl request = (RequestImpl) ev.getClientTransaction().getApplicationData();
		try {
			deliver(request.session, new ResponseImpl(request,
				messages.createResponse(Response.REQUEST_TIMEOUT, request.request), true));
		} catch (ParseException e) {
			log.warn("cannot make a 408: " + e);
		}
	}

	public void processIOException(IOExceptionEvent ev) {
		log.warn("I/O error with " + ev.getHost() + ":" + ev.getPort());
	}

	public void processTransactionTerminated(TransactionTerminatedEvent ev) {
	}

	public void processDialogTerminated(DialogTerminatedEvent ev) {
	}

	/** An expired application session goes unless a listener extends it. */
	private void expire() {
		long now = System.currentTimeMillis();
		for (Iterator iter = appSessions.iterator(); iter.hasNext(); ) {
			AppSessionImpl app = (AppSessionImpl) iter.next();
			long expires = app.expires;
			if (expires > now)
				continue;
			expired(app);
			if (app.expires == expires)
				app.invalidate();
		}
	}

	/** Tells the servlets that listen for it that the application session expired. */
	private void expired(AppSessionImpl app) {
		SipApplicationSessionEvent ev = new SipApplicationSessionEvent(app);
		for (Iterator iter = servlets.values().iterator(); iter.hasNext(); ) {
			Object servlet = iter.next();
			try {
				if (servlet instanceof SipApplicationSessionListener)
					((SipApplicationSessionListener) servlet).sessionExpired(ev);
			} catch (RuntimeException e) {
				log.warn("session listener failed: " + e, e);
			}
		}
	}
}
