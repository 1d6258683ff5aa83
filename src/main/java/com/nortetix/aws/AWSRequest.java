package com.nortetix.aws;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Base for signed HTTP requests to AWS that produce a result of type T. Subclasses supply the
 * connection and the sending.
 */
public abstract class AWSRequest<T>
{
	private static final Logger log = Logger.getLogger(AWSRequest.class.getName());

	private Signer signer;
	protected Date expirationDate;

	protected AWSRequest(Signer signer)
	{
		this.signer = signer;
	}

	/*****************************************************************************
	 * @return the connection used to create this request
	 */
	public abstract HttpURLConnection getConnection();

	/**
	 * Send the request and return the result.  Subclasses must
	 * implement this.
	 * 
	 * @return
	 * @throws IOException
	 */
	public abstract T send() throws IOException;

	/*****************************************************************************
	 * Return an InputStream of the content for this request after validating
	 * the response http code.
	 * 
	 * Throws an IOException if the http response code is not in the 2xx range.
	 * 
	 * @return
	 * @throws IOException
	 */
	protected InputStream validateResponse() throws IOException
	{
		// Either returns the body of a 2xx response or throws; it never returns for any other
		// status.
		HttpURLConnection connection = getConnection();
		IOException error;

		try
		{
			// For 4xx/5xx responses getInputStream() throws, so those bodies are read from
			// getErrorStream() in the catch below.
			InputStream responseStream = connection.getInputStream();

			if ( connection.getResponseCode() >= 200 && connection.getResponseCode() < 300 )
			{
				return responseStream;
			}
			else
			{
				try
				{
					String errorMessage = "Status code " + connection.getResponseCode()
						+ ": " + IOUtils.inputStreamAsString(responseStream);

					error = new IOException(errorMessage);
				}
				finally
				{
					// Closed here because the caller never receives this stream.
					responseStream.close();
				}
			}
		}
		catch (IOException e)
		{
			InputStream responseErrorStream = connection.getErrorStream();
			String errorMessage;
			if (responseErrorStream == null) {
				errorMessage = e.toString();
			} else {
				try {
					errorMessage = "Status code: " + connection.getResponseCode() + ": " + IOUtils.inputStreamAsString(responseErrorStream);
				} finally {
					responseErrorStream.close();
				}
			}
			// toString() of the subclass is included to identify the request.
			error = new IOException("This URL request failed:" + toString() + "\nError message: " + errorMessage);
			error.initCause(e);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Failed URL: " + connection.getURL());

		// Logged before the throw so the URL is recorded even if the caller drops the exception.
		log.severe(sb.toString());

		throw error;
	}

	public Signer getSigner()
	{
		return signer;
	}
}
