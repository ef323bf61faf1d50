package com.velnofen.sip.equips.example;

import com.velnofen.sip.engine.SipEngine;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the SIP servlets, and beside them the example web UI (Struts' ActionServlet in Jetty) on
 * 127.0.0.1, port -Dhttp.port (8080).
 */
public class ExampleServer {
	public static void main(String[] args) throws Exception {
		SipEngine.main(args);
		startWeb(Integer.getInteger("http.port", 8080).intValue()).join();
	}

	/** Serves the example/ folder at /; port 0 takes a free one. */
	public static Server startWeb(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		WebAppContext web = new WebAppContext("example", "/");
		web.setParentLoaderPriority(true);
		server.setHandler(web);
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}
}
