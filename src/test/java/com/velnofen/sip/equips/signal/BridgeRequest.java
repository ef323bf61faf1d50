/*
 * Builds a dynamic proxy over a map private to each request and answers only setAttribute and
 * getAttribute, matched by method name. Every other call throws an UnsupportedOperationException
 * that names the method.
 */
package com.velnofen.sip.equips.signal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/** A ServletRequest that only holds attributes, as a web caller hands to a servlet's bridge. */
class BridgeRequest {
	static ServletRequest create() {
		final Map attributes = new HashMap();
		return (ServletRequest) Proxy.newProxyInstance(BridgeRequest.class.getClassLoader(),
			new Class[] {ServletRequest.class}, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					// setAttribute returns the previous value, as Map.put does.
					if (method.getName().equals("setAttribute"))
						return attributes.put(args[0], args[1]);
					if (method.getName().equals("getAttribute"))
						return attributes.get(args[0]);
					throw new UnsupportedOperationException(method.getName());
				}
			});
	}
}
