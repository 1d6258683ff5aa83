package com.nortetix.aws.email;

import com.nortetix.aws.AWSRequest;
import com.nortetix.aws.Signer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An email sender that uses Amazon SimpleEmailService to send emails.
 */
public class SimpleEmailSender extends AWSRequest<EmailResult>
{
	private HttpURLConnection connection;
	/**
	 * Insertion order is kept, so the request body lists parameters in the order they were first
	 * added. Setting a key again replaces its value in place.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();
	private int toCount = 0;
	private int replyToCount = 0;

	/**
	 * Each instance sends one email: the connection is opened here and HttpURLConnection cannot be
	 * reused after send().
	 */
	public SimpleEmailSender(Signer signer) throws IOException
	{
		super(signer);

		// Fixed region endpoint; Signer.getEndpoint() is not consulted.
		URL url = new URL("https://email.us-east-1.amazonaws.com");

		connection = (HttpURLConnection)url.openConnection();
		connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		// Headers must be added before the connection is opened, which first happens in send().
		// The Date is therefore the construction time, not the send time.
		sign(connection);

		params.put("AWSAccessKeyId", signer.getAccessKey());
		params.put("Action", "SendEmail");
	}

	/**
	 * Set the signature information on the given URLConnection.  The string to
	 * sign is the entire RFC 822 compatible date/time string:
	 * <pre>
	 *   E, dd MMM yyyy HH:mm:ss Z
	 *   Thu, 15 Mar 2007 00:41:23 -0800
	 * </pre>
	 * 
	 * @param target
	 */
	private void sign(URLConnection target)
	{
		// The dates must be in RFC 822 format
		DateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);

		// The signature covers only this exact Date string, so the header and the signed text must
		// be the same value.
		String dateString = format.format(new Date());
		target.addRequestProperty("Date", dateString);

		// The signature must be in the following format in the X-Amzn-Authorization header:
		//   AWS3-HTTPS AWSAccessKeyId=<accessKey>, Algorithm=HmacSHA1, Signature=<signature>

		// When creating the string to sign and the signature from that string, we
		// use the Date header

		String signature = getSigner().generateHmacSha1String(dateString);
		String authorization = "AWS3-HTTPS AWSAccessKeyId=" + getSigner().getAccessKey() + ", Algorithm=HmacSHA1, Signature=" + signature;
		
		target.addRequestProperty("X-Amzn-Authorization", authorization);
	}

	/*****************************************************************************
	 * @see com.nortetix.aws.AWSRequest#getConnection()
	 */
	public HttpURLConnection getConnection() {
		return connection;
	}

	/**
	 * Add a recipient for this email that can be seen during delivery by all
	 * other recipients.
	 * 
	 * @param recipient
	 */
	public void addRecipientTo(String recipient)
	{
		// Members are numbered from 1, so the third call adds Destination.ToAddresses.member.3.
		// The counter grows before the check, so every call after the 50th fails.
		int newIndex = ++toCount;

		// At most 50 recipients are allowed
		if (newIndex > 50) {
			throw new IllegalStateException("You cannot specify more than 50 recipients with Amazon Simple Email Service");
		}
		params.put("Destination.ToAddresses.member." + newIndex, recipient);
	}

	/**
	 * Add a "ReplyTo" email address that is not necessarily the "from" email
	 * address used.
	 * 
	 * @param replyTo
	 */
	public void addReplyTo(String replyTo)
	{
		// Numbered from 1 like recipients, with no limit enforced here.
		params.put("ReplyToAddresses.member." + ++replyToCount, replyTo);
	}

	/**
	 * Set the body text of the email.
	 * @param body
	 */
	public void setBodyText(String body)
	{
		params.put("Message.Body.Text.Data", body);
	}

	/**
	 * Set the body text of the email to a character encoding other than the
	 * default.
	 * 
	 * @param body
	 * @param charset
	 */
	public void setBodyText(String body, String charset)
	{
		params.put("Message.Body.Text.Data", body);
		params.put("Message.Body.Text.Charset", charset);
	}
	
	/**
	 * Set the HTML body of the email to either as an alternative body or instead of text body
	 * 
	 * @param html
	 */
	public void setBodyHtml(String html){
		params.put("Message.Body.Html.Data", html);		
	}
	
	/**
	 * Set the HTML body of the email to either as an alternative body or instead of text body with the appropriate encoding
	 * 
	 * @param html
	 */
	public void setBodyHtml(String html, String charset){
		params.put("Message.Body.Html.Data", html);	
		params.put("Message.Body.Html.Charset", charset);
	}

	/**
	 * Set the subject of the email.  The caller is responsible for performing any
	 * body sanitization (like rejecting new lines) prior to using this method.
	 * 
	 * @param subject
	 */
	public void setSubject(String subject)
	{
		params.put("Message.Subject.Data", subject);
	}

	/**
	 * Set the email's subject to a character encoding other than the default. The caller is responsible for performing any
	 * body sanitization (like rejecting new lines) prior to using this method.
	 * 
	 * @param subject
	 */
	public void setSubject(String subject,String charset)
	{
		params.put("Message.Subject.Data", subject);
		params.put("Message.Subject.Charset", charset);
	}
	
	/**
	 * Set the from address for the email.
	 * 
	 * @param from
	 */
	public void setFrom(String from)
	{
		params.put("Source", from);
	}

	/*****************************************************************************
	 * @see com.nortetix.aws.AWSRequest#send()
	 */
	public EmailResult send() throws IOException
	{
		// The timestamp should be in the following format:
		// yyyy-MM-dd'T'HH:mm:ssZ
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		// Uses the default locale and time zone. Z gives an offset without a colon, e.g.
		// "2007-03-15T00:41:23-0800".
		String timestamp = sdf.format(new Date());
		params.put("Timestamp", timestamp);

		// Must precede getOutputStream(); enabling output makes the request a POST.
		connection.setDoOutput(true);

		// 1024*1024 = 1,048,576-character buffer, so most bodies are written in a single flush.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),"utf-8"), 1024*1024);

		try
		{
			boolean didAppend = false;

			for (Map.Entry<String, String> entry : params.entrySet())
			{
				// '&' goes only between pairs, never before the first one.
				if (didAppend) writer.write('&');

				// Form encoding matches the Content-Type header, and spaces become '+'. Every key
				// and value must be non-null, or URLEncoder throws.
				writer.write(
						URLEncoder.encode(entry.getKey(), "utf-8") + '=' +
						URLEncoder.encode(entry.getValue(), "utf-8"));
				didAppend = true;
			}
		}
		finally
		{
			// Closing flushes the body; the response is only read afterwards, in
			// validateResponse().
			writer.close();
		}

		InputStream inputStream = validateResponse();

		try
		{
			return new EmailResult(inputStream);
		}
		finally
		{
			inputStream.close();
		}
	}

	/*****************************************************************************
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Includes every parameter, including the access key ID and message text.
		// validateResponse() embeds this string in its error message.
		return "SimpleEmailSender{" +
				"url=" + connection.getURL() +
				", params=" + params + '}';
	}
}
