/*
 * Logs each SOAP message and fault passing through a JAX-WS handler chain at a configurable level,
 * optionally reindented, and keeps the latest text for each direction. handleMessage and
 * handleFault both call logMessage, which writes the message into a byte buffer, optionally
 * reformats it through prettyPrintXML, logs the string and stores it in lastInboundMsg or
 * lastOutboundMsg according to the outbound flag. The newInstance factories share one static
 * instance, whose level and formatting can still be changed through the setters.
 */
package com.nortetix.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Handler to log SOAP requests and responses.
 */
public class SOAPLoggingHandler implements SOAPHandler<SOAPMessageContext> {
	private static final Logger log = Logger.getLogger(SOAPLoggingHandler.class.getName());

	/**
	 * Text of the most recent inbound message, in the same form that was logged; each inbound
	 * message overwrites it.
	 */
	private String lastInboundMsg;
	private String lastOutboundMsg;
	/**
	 * Level used for every log call; the no-argument constructor sets FINE, so nothing appears
	 * unless the logger is enabled at FINE or finer.
	 */
	private Level loggingLevel;
	private boolean prettyPrint = false;
	
	/**
	 * Shared instance, created lazily by the newInstance methods.
	 */
	private static SOAPLoggingHandler handler;
	

	public void setLoggingLevel(Level loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}

	/**
	 * Only the first call to any newInstance overload creates the instance; later calls return it
	 * with its existing settings and do not apply their arguments.
	 */
	public static SOAPLoggingHandler newInstance(Level loggingLevel, boolean prettyPrint) {
		if (handler == null) {
			handler = new SOAPLoggingHandler(loggingLevel, prettyPrint);
		}
		return handler;
	}

	public static SOAPLoggingHandler newInstance(Level loggingLevel) {
		if (handler == null) {
			handler = new SOAPLoggingHandler(loggingLevel);
		}
		return handler;
	}
	
	public static SOAPLoggingHandler newInstance() {
		if (handler == null) {
			handler = new SOAPLoggingHandler();
		}
		return handler;
	}

	public SOAPLoggingHandler() {
		this(Level.FINE);
	}

	public SOAPLoggingHandler(Level loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public SOAPLoggingHandler(Level loggingLevel, boolean prettyPrint) {
		this.loggingLevel = loggingLevel;
		this.prettyPrint = prettyPrint;
	}

	@Override
	public Set<QName> getHeaders() {
		// Returning null declares no header QNames for this handler.
		return null;
	}

	@Override
	public boolean handleMessage(SOAPMessageContext smc) {
		try {
			logMessage(smc);
			// Returning true lets processing continue along the handler chain.
			return true;
		} catch (Exception e) {
			String errMsg = "An error occurred while logging a SOAP message";
			log.log(Level.WARNING, errMsg, e);
			// Rethrowing means a logging failure stops processing of the message instead of being
			// ignored.
			throw new WebServiceException(errMsg, e);
		}
	}

	@Override
	public boolean handleFault(SOAPMessageContext smc) {
		try {
			logMessage(smc);
			return true;
		} catch (Exception e) {
			String errMsg = "An error occurred while logging a SOAP fault";
			log.log(Level.WARNING, errMsg, e);
			throw new WebServiceException(errMsg, e);
		}
	}

	@Override
	public void close(MessageContext mc) {
	}

	public String getLastInboundMsg() {
		return lastInboundMsg;
	}

	public void setLastInboundMsg(String lastInboundMsg) {
		this.lastInboundMsg = lastInboundMsg;
	}

	public String getLastOutboundMsg() {
		return lastOutboundMsg;
	}

	public void setLastOutboundMsg(String lastOutboundMsg) {
		this.lastOutboundMsg = lastOutboundMsg;
	}


	/**
	 * Log the SOAP Message to the log system
	 * 
	 * @param smc
	 *            - The SOAPMessageContext
	 * 
	 * @throws IOException
	 * @throws XMLStreamException
	 * @throws SOAPException
	 */
	protected void logMessage(SOAPMessageContext smc) throws XMLStreamException, IOException, SOAPException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// True for messages this side sends, false for messages it receives.
		Boolean outboundProperty = (Boolean) smc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		PrintStream outputStream = new PrintStream(byteArrayOutputStream);
		try {
			SOAPMessage m = smc.getMessage();
			// Writes the full SOAP message through the print stream into the byte buffer.
			m.writeTo(outputStream);

			String messageAsString;

			if (prettyPrint) {
				// toString decodes the buffer with the platform default charset before the XML is
				// parsed again.
				StringReader reader = new StringReader(byteArrayOutputStream.toString());
				StringWriter writer = new StringWriter();

				try {
					prettyPrintXML(new StreamSource(reader), new StreamResult(writer));
				} catch (TransformerException e) {
					// handleMessage or handleFault catches this unchecked exception and wraps it
					// in a second WebServiceException.
					throw new WebServiceException("An error occurred while pretty printing XML", e);
				} finally {
					reader.close();
					writer.close();
				}
				// Closing a StringWriter has no effect, so its contents can still be read here.
				messageAsString = writer.toString();

			} else {
				messageAsString = byteArrayOutputStream.toString();
			}

			// Log to the logging system
			log.log(loggingLevel, messageAsString);

			// Remember the last message in each direction
			if (!outboundProperty) {
				// The stored string is the logged one, so getLastInboundMsg returns the reindented
				// form when prettyPrint is set.
				setLastInboundMsg(messageAsString);
			} else {
				setLastOutboundMsg(messageAsString);
			}

		} finally {
			outputStream.close();
		}
	}

	private void prettyPrintXML(Source source, Result result) throws TransformerException {
		// Set pretty-print property
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute("indent-number", 4);
		// With no stylesheet this is an identity transform: it copies the XML and changes only how
		// it is laid out.
		Transformer transformer = factory.newTransformer();
		// Omitting the declaration makes the logged text begin at the envelope element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		transformer.transform(source, result);
	}
}
