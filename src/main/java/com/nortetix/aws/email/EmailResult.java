/*
 * Reads the entire response stream into a string at construction and returns that text from
 * toString.
 */
package com.nortetix.aws.email;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class EmailResult
{
	private final String body;

	public EmailResult(InputStream response) throws IOException
	{
		this.body = IOUtils.inputStreamAsString(response);
	}

	@Override
	public String toString()
	{
		return body;
	}
}
