/*
 * Tests SOAPLoggingHandler and WSUtils.configureBindingProvider against JDK dynamic proxies, built
 * by fake, in place of a SOAP message context, a binding and a binding provider. Each proxy
 * answers calls through a lambda over plain maps and lists.
 */
package com.nortetix.ws;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import org.junit.jupiter.api.Test;

class WsTest {
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    @Test
    void loggingHandlerKeepsTheLastMessageOfEachDirection() throws Exception {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        message.getSOAPBody().addBodyElement(new QName("urn:t", "ping", "t")).addTextNode("hello");
        Map<String, Object> properties = new HashMap<>(Map.of(MessageContext.MESSAGE_OUTBOUND_PROPERTY, true));
        // Answers getMessage with the message and every other call by looking up its first
        // argument in properties, which is how the outbound flag reaches the handler.
        SOAPMessageContext context = fake(SOAPMessageContext.class,
                (proxy, method, args) -> method.getName().equals("getMessage") ? message : properties.get(args[0]));

        // With true here, the handler is expected to pretty print: the output starts with the
        // envelope and contains line breaks.
        SOAPLoggingHandler handler = new SOAPLoggingHandler(Level.INFO, true);
        assertTrue(handler.handleMessage(context));
        String outbound = handler.getLastOutboundMsg();
        assertTrue(outbound.startsWith("<SOAP-ENV:Envelope") && outbound.contains("\n"), outbound);
        assertTrue(outbound.contains("<t:ping xmlns:t=\"urn:t\">hello</t:ping>"), outbound);
        assertNull(handler.getLastInboundMsg());

        // Flipping the flag to false makes the same message count as inbound; handleFault is
        // expected to record it there, and with pretty printing off the element is followed
        // directly by the Body end tag.
        properties.put(MessageContext.MESSAGE_OUTBOUND_PROPERTY, false);
        handler.setPrettyPrint(false);
        assertTrue(handler.handleFault(context));
        assertTrue(handler.getLastInboundMsg().contains("<t:ping xmlns:t=\"urn:t\">hello</t:ping></SOAP-ENV:Body>"));
        // With no outbound flag at all, the handler is expected to throw WebServiceException.
        properties.clear();
        assertThrows(WebServiceException.class, () -> handler.handleMessage(context));
        // Both factory forms are expected to return the same shared handler, whatever level and
        // flag are passed.
        assertSame(SOAPLoggingHandler.newInstance(), SOAPLoggingHandler.newInstance(Level.WARNING, true));
    }

    @Test
    void configureBindingProviderAddsEachHandlerOnce() {
        Map<String, Object> request = new HashMap<>(Map.of(BindingProvider.PASSWORD_PROPERTY, "kept"));
        List<Handler> chain = new ArrayList<>();
        // getHandlerChain returns a copy, so the chain changes only through any other call, such
        // as setHandlerChain, which replaces it with its argument.
        Binding binding = fake(Binding.class, (proxy, method, args) -> {
            if (method.getName().equals("getHandlerChain")) return new ArrayList<>(chain);
            chain.clear();
            chain.addAll((List<Handler>) args[0]);
            return null;
        });
        // getBinding returns the binding; every other call, such as getRequestContext, returns the
        // request map.
        BindingProvider provider = fake(BindingProvider.class,
                (proxy, method, args) -> method.getName().equals("getBinding") ? binding : request);
        Handler logging = SOAPLoggingHandler.newInstance();

        WSUtils.configureBindingProvider(provider, new Handler[]{logging}, "user", null, "http://127.0.0.1/ws");
        // The second call, with the same handler and only nulls, must not add the handler twice or
        // clear the user and endpoint set by the first call; the preset password stays because
        // none is passed.
        WSUtils.configureBindingProvider(provider, new Handler[]{logging}, null, null, null);
        assertEquals(List.of(logging), chain);
        assertEquals(Map.of(BindingProvider.USERNAME_PROPERTY, "user", BindingProvider.PASSWORD_PROPERTY, "kept",
                BindingProvider.ENDPOINT_ADDRESS_PROPERTY, "http://127.0.0.1/ws"), request);
    }
}
