package com.nortetix.aws;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/*******************************************************************************
 * This class holds the signature data to sign Amazon requests.
 *******************************************************************************/
public class Signer
{
	/**
	 * What character encoding should be used when converting strings to bytes
	 */
	protected static final String ENCODING = "iso-8859-1";
	/**
	 * Credentials. The secret key is used only as HMAC key material.
	 */
	private String accessKey;
	private String secretKey;
	private String endpoint = "s3.amazonaws.com";

	private String userToken;
	private String productToken;

	public Signer(String accessKey, String secretKey)
	{
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	/*****************************************************************************
	 * Get the service endpoint the request will be sent to.  Defaults to
	 * s3.amazonaws.com.
	 * 
	 * @return
	 */
	public String getEndpoint()
	{
		return endpoint;
	}


	/*****************************************************************************
	 * Set the service endpoint the request will be sent to.  Defaults to 
	 * s3.amazonaws.com unless otherwise specified.
	 * 
	 * @param endpoint
	 */
	public void setEndpoint(String endpoint)
	{
		this.endpoint = endpoint;
	}


	/*****************************************************************************
	 * Get the Amazon AWS access key currently set.
	 * 
	 * @return the access key
	 */
	public String getAccessKey()
	{
		return accessKey;
	}

	/**
	 * Content-MD5 is the Base64 of the raw 16-byte digest (24 characters), not hex. It must be set
	 * before the connection connects and must cover exactly the bytes sent.
	 */
	public void setMD5Header(HttpURLConnection connection, byte[] content)
	{
		MessageDigest messageDigest;
		try
		{
			messageDigest = MessageDigest.getInstance("MD5");
			byte[] bytes = messageDigest.digest( content );

			connection.setRequestProperty("Content-MD5", Base64.getEncoder().encodeToString( bytes ));
		}
		catch (NoSuchAlgorithmException e)
		{
			// This should NEVER happen!!!!
			throw new RuntimeException(e);
		}
	}

	/*****************************************************************************
	 * Take the string given and calculate the AWS HMAC-SHA1 hash.
	 * 
	 * @param requestString
	 * @return signature
	 */
	public String generateHmacSha1String(String requestString)
	{
		try {
			// Both key and text are converted as ISO-8859-1. Characters outside that set become
			// '?', which changes the signature.
			byte[] hmacSha1 = generateHmacSha1Bytes(secretKey.getBytes( ENCODING ), requestString.getBytes(ENCODING));
			// An HMAC-SHA1 is 20 bytes, so 28 Base64 characters. That is below the 76-character
			// line length at which this encoder inserts breaks.
			return Base64.getEncoder().encodeToString( hmacSha1 );
		} catch (UnsupportedEncodingException e) {
			// This should NEVER happen!!!!
			throw new RuntimeException(e);
		}
	}

	public String getUserToken()
	{
		return userToken;
	}

	public String getProductToken()
	{
		return productToken;
	}

	/*****************************************************************************
	 * Take the bytes given and calculate the AWS HMAC-SHA1 hash.
	 * 
	 * @param amazonSecretKey
	 * @param requestBytes
	 * @return signature in bytes
	 */
	public static byte[] generateHmacSha1Bytes(byte[] amazonSecretKey, byte[] requestBytes)
	{
		// Returns the raw 20-byte HMAC-SHA1 of requestBytes under the given key.
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(amazonSecretKey, "HmacSHA1");
			Mac mac = Mac.getInstance(signingKey.getAlgorithm());
			mac.init(signingKey);
			return mac.doFinal(requestBytes);
		}
		catch (NoSuchAlgorithmException e)
		{
			// This should NEVER happen!!!!
			throw new RuntimeException(e);
		}
		catch (InvalidKeyException e)
		{
			// This should NEVER happen!!!!
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stores the DevPay tokens. Nothing in this class reads them except the getters.
	 */
	public void setDevPayInfo(String userToken, String productToken)
	{
		this.userToken = userToken;
		this.productToken = productToken;
	}
}
