package com.nortetix.ws;

import java.util.List;
import java.util.logging.Logger;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

public class WSUtils {
	public static final Logger log = Logger.getLogger(WSUtils.class.getName());


	/**
	 * Sets the username, password and endpoint on the binding provider
	 * and adds the given handlers to its handler chain
	 * 
	 * @param bindingProvider
	 *            - The BindingProvider
	 * @param handlers
	 *            - The handlers to add
	 * @param username
	 *            - The username for the service
	 * @param password
	 *            - The password for the service
	 * @param url
	 *            - The endpoint url of the service
	 */
	public static void configureBindingProvider(BindingProvider bindingProvider, Handler[] handlers, String username,
			String password, String url) {
		// Add or set username, password and url for the service
		if (username != null)
			bindingProvider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, username);
		// Null arguments leave any value already in the request context unchanged.
		if (password != null)
			bindingProvider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
		if (url != null)
			bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);

		// Add the handlers that are not yet in the chain
		List<Handler> handlerChain = bindingProvider.getBinding().getHandlerChain();

		for (Handler handler : handlers) {
			// Handlers already in the chain, found by equals, are skipped. Repeated calls with the
			// shared logging handler therefore add it only once.
			if (!handlerChain.contains(handler)) {
				handlerChain.add(handler);
			}
		}

		// The chain must be set back, because getHandlerChain returns a copy.
		bindingProvider.getBinding().setHandlerChain(handlerChain);
	}

}
