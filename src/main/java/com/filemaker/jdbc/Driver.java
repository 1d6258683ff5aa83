/*
 * Registers itself with DriverManager when the class loads and turns URLs of the form
 * <any>:filemaker:[//host[:port]/][database][?name=value&...] into Properties. connect parses the
 * URL, loads J3Connection by name and opens it with the host, port and database read back from
 * those Properties. The static log flags, set by setLogLevel, gate the debug and info output
 * written through DriverManager.println.
 */
package com.filemaker.jdbc;

import com.filemaker.jdbc3.J3Connection;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

public class Driver implements java.sql.Driver
{
	// debug levels
	public static final int DEBUG = 2;
	public static final int INFO = 1;

	// render logging on or off
	public static boolean logDebug = false;
	/**
	 * Static, so one setting covers every Driver instance in the JVM; callers test it before
	 * building a message to skip the string work.
	 */
	public static boolean logInfo = false;

	// recognized protocols
  private static String[] protocols = { "jdbc", "filemaker" };

	/**
	 * Runs once at class load, so loading this class by name is enough to offer it to
	 * DriverManager; a registration failure is only printed.
	 */
	static
	{
		try
		{
			// register the JDBC driver
			DriverManager.registerDriver (new Driver());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	private static int m_buildNumber = 1;

	public Connection connect (String url, Properties props) throws SQLException
	{
		Properties urlProps;
		// Returning null tells DriverManager this URL belongs to another driver, so it can try the
		// next one.
		if ((urlProps = parseURL (url, props)) == null)
		{
	 		if(logDebug) debug("Error in url"+url);
			return null;
		}
   	try
   	{
   		if(logDebug) debug("connect "+url);
			J3Connection connection = (J3Connection)java.lang.Class.forName("com.filemaker.jdbc3.J3Connection").newInstance();
			connection.openConnection(host(urlProps), port(urlProps), urlProps, database(urlProps),url,this);
			return connection;
	  }
    catch (ClassNotFoundException e)
    {
    	if(logDebug) debug("error",e);
    	throw new FMSQLException("The fmjdbc.jar file does not contain the correct JDBC classes for this JVM.", "60000");
    }
	  catch (SQLException e)
	  {
	  	// Rethrown as is so the generic handler below does not rewrap it; any other exception,
	  	// such as a non-numeric FMPORT reaching port, becomes code 99999.
	  	throw e;
	  }
    catch (Exception e)
    {
    	if(logDebug) debug("error",e);
      throw new FMSQLException( e.getMessage(), "99999");
    }
	}

	// accept every url that parseURL can parse
  public boolean acceptsURL(String url) throws SQLException
  {
    Properties properties=parseURL(url,null);
    if (properties==null) {
       return false;
    } else {
    return true;
    }
  }

  public DriverPropertyInfo[] getPropertyInfo (String url, Properties props) throws SQLException
	{
		parseURL(url, props);
		return new DriverPropertyInfo[0];
	}

  public int getMajorVersion()
  {
		return 12;
  }

  public int getMinorVersion()
  {
		return 2;
	}

  public static String getVersion()
  {
    return "FileMaker 12.2.94 JDBC3 (build "+m_buildNumber+")";
	}

  public java.util.logging.Logger getParentLogger()
  {
    return java.util.logging.Logger.getLogger(Driver.class.getName());
  }

  public boolean jdbcCompliant()
  {
  	return false;
  }

	Properties parseURL(String url, Properties defaults) throws SQLException
  {
	  // expected form: <any>:filemaker:[//host[:port]/][database][?name=value&name=value....]
		// an IPv6 host may be given in square brackets

		int state = -1;

		// The caller's properties become defaults: lookups fall back to them, while entries parsed
		// here go only into the new object.
		Properties props = new Properties(defaults);

		String urlServer = url ;
		String urlArgs = "";

		int qPos = url.indexOf('?');
		if (qPos != -1)
		{
				urlServer = url.substring(0,qPos);
				urlArgs = url.substring(qPos+1);
		}

		int lastIPv6start = urlServer.indexOf ( "[");
    int lastIPv6end = urlServer.indexOf ("]");

        String host=null;
        if(lastIPv6start != -1 && lastIPv6end > lastIPv6start){
        	String before = urlServer.substring(0,lastIPv6start);
            host = urlServer.substring(lastIPv6start+1,lastIPv6end);
            String after = urlServer.substring(lastIPv6end+1);
            // The bracketed address is swapped for a placeholder so its colons don't split tokens;
            // the placeholder lands in FMHOST and is replaced after the loop.
            urlServer = before+"ipv6host"+after;
        }

		StringTokenizer st = new StringTokenizer(urlServer, ":/", true);

		int pos = 0;
		while (st.hasMoreTokens())
		{
			String tk = st.nextToken();
			if (pos <= 3)
			{
				// Logic for token pairs
				if(pos % 2 == 1) // always a ":"
				{
					if (!tk.equals(":"))
					{
						return null;
					}
				}
				else
				{
					boolean protoGood = (pos == 0); // any first token is accepted
					for (int i=0; i<protocols.length; i++)
					{
						// Only protocols after the first entry count at position 2, and position 0
						// takes any word, so x:filemaker:db parses but jdbc:jdbc:db does not.
						if (tk.equals(protocols[i]) && pos == 2 && i > 0) // Found a recognized protocol for tkn 2
						{
							props.put("Protocol",tk);
							protoGood = true;
						}
					}
					if (!protoGood)
					{
						return null;
					}
				}
			}
			else if (pos > 3)
			{
				if (pos == 4 && tk.equals("/")) // full-structure
				{
					// state is 0 after one slash, 1 after //, 2 after the port colon, -1 when a
					// database name is expected and -2 once it is stored; no branch matches at -2,
					// so later tokens are ignored.
					state = 0;
				}
				else if (pos == 4) // no structure, assume localhost
				{
					// A short form such as jdbc:filemaker:Sales sets only the database, so host
					// and port fall back to their defaults.
					props.put("FMDBNAME",tk);
					state = -2;
				}
				else if (pos == 5 && state == 0 && tk.equals("/"))
				{
					state = 1;
				}
				else if (pos == 5 && state == 0)
				{
					return null;
				}
				else if (pos == 6 && state == 1)
				{
					props.put("FMHOST",tk);
				}
				else if (pos == 7 && tk.equals(":"))
				{
					state = 2;
				}
				else if (pos == 8 && state == 2)
				{
					try
					{
						// decode also accepts hex and leading-zero octal, stored back as decimal,
						// so 010 becomes 8; an unparseable port rejects the whole URL.
						props.put("FMPORT",Integer.decode(tk).toString());
					}
					catch (Exception e)
					{
						return null;
					}
				}
				else if ((pos==7 || pos==9) && (state==1 || state==2) && tk.equals("/"))
				{
					state = -1;
				}
				else if (state == -1)
				{
					props.put("FMDBNAME",tk);
					state = -2;
				}
			}
			pos++;
		}

        if(host!=null){
        	props.put("FMHOST", host);
        }


		st = new StringTokenizer(urlArgs, "&");
		while (st.hasMoreTokens())
		{
			String tk = st.nextToken();
			// Splits at the first '=' without URL decoding; a bare name maps to an empty string,
			// and names like FMHOST overwrite what the path set.
			int eqPos = tk.indexOf('=');
			if (eqPos == -1) // no value
			{
				props.put(tk,"");
			}
			else
			{
				props.put(tk.substring(0,eqPos),tk.substring(eqPos + 1));
			}
		}

    return props;
	}

	/**
	 * When the URL omitted a part, the defaults are localhost, port 2399 and an empty database
	 * name.
	 */
	public String host(Properties info)
	{
		return info.getProperty("FMHOST","localhost");
	}

	public int port(Properties info)
	{
		return Integer.parseInt(info.getProperty("FMPORT","2399"));
	}

	public String database(Properties info)
	{
		return info.getProperty("FMDBNAME","");
	}

	public static SQLException notImplemented()
	{
		return new FMSQLException("This method is not yet implemented.", "0A000");
	}

 	public static void setLogLevel(int level)
  {
		// Level 2 or more turns on both flags, 1 only info, and anything lower turns both off.
		logDebug = (level >= DEBUG);
		logInfo = (level >= INFO);
  }

	public static void debug(String str)
	{
		if (logDebug) {
			DriverManager.println(str);
		}
 	}

 	public static void debug(String str, Exception e)
	{
		if (logDebug) {
		 	DriverManager.println(str);
			if (e != null)
			{
				DriverManager.println(e.toString());
	  	}
		}
 	}

	public static void info(String str)
	{
		if (logInfo) {
			DriverManager.println(str);
		}
 	}

	public static void info(String str, Exception e)
	{
		if (logInfo) {
	 		DriverManager.println(str);
			if (e != null)
			{
				DriverManager.println(e.toString());
			}
		}
 	}

 	public static void makeSSL(FMStream s) throws IOException
	{

	}

 	public static boolean sslEnabled()
	{
		return false;
	}
}
