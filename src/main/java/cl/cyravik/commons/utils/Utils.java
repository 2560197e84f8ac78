/*
 * Static helpers that send HTTP requests through commons-httpclient, rearrange phone-number digits
 * into ids, and do small text, tag, byte-search, file and local-host lookups. Calls without a
 * timeout share one pooled client sized from SGWServer limits, while the timed executeHTTP
 * overloads build a one-off client per call. Every request path sets User-Agent from
 * SGWServer.SERVER_HEADER and releases the connection in finally. The host name is resolved once
 * in the static initializer.
 */
package cl.cyravik.commons.utils;

import cl.valrazo.sgw.main.service.SGWServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class Utils {
	private static MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager ();
	private static HttpClient httpClient = createHttpClient();

	private static HttpClient createHttpClient ()
	{
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager ();
		HttpConnectionManagerParams params = connectionManager.getParams ();
		
		// These limits are read once when Utils loads, so later changes to the SGWServer values do
		// not resize the pool.
		params.setDefaultMaxConnectionsPerHost (SGWServer.SGW_DEFAULTCONN);
		params.setMaxTotalConnections (SGWServer.SGW_MAXCONN);
		
		connectionManager.setParams (params);
		
		return new HttpClient(connectionManager);
	}
	
	private static String uniq;
	private static int corr;
	private static String hostName;
	
	static
	{
		uniq = getJVMUniqueNum();
		corr = 100000;
		
		hostName = "";
		
		try
		{
			// On UnknownHostException hostName stays the empty string set above.
			hostName = Inet4Address.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) { }
	}

	/**
	 * Returns only the status code and discards the body. Any exception, including a connection
	 * failure, yields 0.
	 */
	public static int executeURL (String method, String url, Header [] headers, String body) 
	{
		HttpMethod httpMethod = new HttpMethod(method, url);
		
		for (int i=0; headers != null && i < headers.length; i ++) 
			httpMethod.setRequestHeader(headers[i]);
		
		int status = 0;
		
		try
		{
			if (body != null) {
				httpMethod.setRequestEntity(new StringRequestEntity(body, null, null));
			}
			httpMethod.setRequestHeader("User-Agent", SGWServer.SERVER_HEADER);

			status = httpClient.executeMethod ( httpMethod );
		}
		catch (Exception e)
		{
			status = 0;
		}
		finally
		{
			httpMethod.releaseConnection ();
		}
		
		return status;
	}
	
	public static int executeURL (String method, String url)
	{
		return executeURL (method, url, null, null);
	}
	
	public static HttpResponse executeHTTP (String method, String url)
	{
		return executeHTTP (method, url, null, null, null, null);
	}
	
	public static HttpResponse executeHTTP (String method, String url, Header [] headers, String body)
	{
		// getBytes uses the platform default charset. The request goes through the shared pooled
		// client with no credentials.
		return executeHTTP (method, url, headers, body != null ? body.getBytes() : null, null, null);
	}
	
        /**
         * Timeout serves as both the connect and the socket read timeout, in milliseconds.
         */
        public static HttpResponse executeHTTP (String method, String url, Header [] headers, String body, int Timeout)
	{
		return executeHTTP (method, url, headers, body, Timeout, null, null);
	}
        
        public static HttpResponse executeHTTP (String method, String url, Header [] headers, String body, int Timeout, String user, String password)
	{
                // A client of this call's own, so the timeouts reach no other request.
                HttpClient httpClient = new HttpClient (new SimpleHttpConnectionManager (true));
                httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(Timeout);
                httpClient.getParams().setSoTimeout(Timeout);
		return executeHTTP (httpClient, method, url, headers, body != null ? body.getBytes() : null, user, password);
	}
        /**
         * Like the overload above, but with separate connect and read timeouts in milliseconds and
         * no credentials.
         */
        public static HttpResponse executeHTTP (String method, String url, Header [] headers, String body, int cnntimeOut,int Timeout)
	{
                HttpClient httpClient = new HttpClient (new SimpleHttpConnectionManager (true));
                httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(cnntimeOut);
                httpClient.getParams().setSoTimeout(Timeout);
		return executeHTTP (httpClient, method, url, headers, body != null ? body.getBytes() : null, null, null);
	}

	/**
	 * Uses the shared pooled client. Credentials take effect only when both user and password are
	 * non-null.
	 */
	public static HttpResponse executeHTTP (String method, String url, Header [] headers, byte [] body, String user, String password)
	{
		return executeHTTP (httpClient, method, url, headers, body, user, password);
	}

	/**
	 * Times the exchange and fills a new HttpResponse, catching every exception instead of
	 * throwing. On IOException statusCode is -1, on any other exception it keeps its default 0,
	 * and in both cases only time is set, so headers stays null and body stays empty.
	 */
	private static HttpResponse executeHTTP (HttpClient httpClient, String method, String url, Header [] headers, byte [] body, String user, String password)
	{
		HttpResponse response = new HttpResponse ();
		HttpMethod httpMethod = new HttpMethod (method, url);
		
		for (int i=0; headers != null && i < headers.length; i ++) 
			httpMethod.setRequestHeader (headers[i]);
		
		long t1 = System.currentTimeMillis();
		long t2 = t1;
		HttpState state = null;
		
		try
		{
			// The credential scope is the request URI's host and port.
			if (user != null && password != null) 
			{
				state = new HttpState (); // this request's own, so no later request sends these credentials
				state.setCredentials ( //adds credentials to this state
					   	new AuthScope (httpMethod.getURI().getHost(), httpMethod.getURI().getPort(), AuthScope.ANY_REALM), //sets the authentication scope to any realm 
					   	new UsernamePasswordCredentials(user, password)); //use these username and password
				state.setAuthenticationPreemptive (true); //use basic preemtive authentication
				
				httpMethod.setDoAuthentication (true); //defines that this method will require authentication. Call this method whenever you want to force authentication.
			}
			
			if (body != null) {			
				httpMethod.setRequestEntity (new InputStreamRequestEntity (new ByteArrayInputStream (body)));
			}
			httpMethod.setRequestHeader ("User-Agent", SGWServer.SERVER_HEADER);			
			
			// A null HostConfiguration lets the client take the host from the absolute URI, and a
			// null state makes it use its own default state.
			response.statusCode = httpClient.executeMethod (null, httpMethod, state);
			
			// Taken right after executeMethod returns, before getResponseBodyAsString runs.
			t2 = System.currentTimeMillis();
			
			response.statusText = httpMethod.getStatusText();
			
 			//copy headers
			response.headers = new Header [httpMethod.getResponseHeaders().length];
			// The response keeps its own array, so its headers stay readable after
			// releaseConnection.
			System.arraycopy (httpMethod.getResponseHeaders (), 0, response.headers, 0, response.getHeaders ().length);
			
			response.body = httpMethod.getResponseBodyAsString();
			// The int cast holds for durations under Integer.MAX_VALUE ms, about 24.8 days.
			response.time = (int)(t2 - t1);
		}
		catch (IOException t) {			
			response.statusCode = -1;
			t2 = System.currentTimeMillis();
			response.time = (int)(t2-t1);
		}
		catch (Exception e) 
		{			
			t2 = System.currentTimeMillis();
			response.time = (int)(t2-t1);
		}
		finally
		{
			httpMethod.releaseConnection();
		}
		
		return response;
	}

	private static String getJVMUniqueNum() {
		String uniq = Integer.toHexString(new Object().hashCode());
		byte[] bytes = null ;
		try {
			bytes = Inet4Address.getLocalHost().getAddress () ;
			for(int i=0 ; i<bytes.length ; i++) {
				// Java bytes are signed, so a negative byte gets 256 added: -64 becomes 192, hex
				// "c0".
				uniq += Integer.toHexString(bytes[i] < 0 ? bytes[i]+256 : bytes[i]);
			}
		} catch (Exception e) {
			uniq += Long.toHexString(System.currentTimeMillis()).substring(3);
		}
		return uniq;
	}
	
	/**
	 * Escapes only &, < and >, so quotes pass unchanged. The buffer is copied only at the first
	 * match, so input with none of these characters returns the same String instance.
	 */
	public static final String encodeXml(String s) {
		if (s == null) return s;
		StringBuffer result = null;
		int max = s.length();
		int delta = 0;
		String replacement = null;
		char c;
		for (int i = 0; i < max; i++) {
			c = s.charAt(i);
			replacement = null;
			if (c == '&') {
				replacement = "&amp;";
			}
			else if (c == '<') {
				replacement = "&lt;";
			}
			else if (c == '>') {
				replacement = "&gt;";
			}
			if (replacement != null) {
				if (result == null) {
					result = new StringBuffer(s);
				}
				result.replace(i + delta, i + delta + 1, replacement);
				// delta is how far the buffer has grown. In "a&b", '&' adds 4, so index 2 ('b')
				// lands at 6 in "a&amp;b".
				delta = delta + (replacement.length() - 1);
			}
		}
		if (result == null) {
			return s;
		}
		else {
			return result.toString();
		}
	}
	
	public static boolean isNumber (String data) {
		if (data == null) return false;
		// Only one or more ASCII digits match: "12" is true, while "", "-1" and "1.5" are false.
		return data.matches ("^[0-9]+$");
	}
	
	/**
	 * Keeps the first three characters, reverses the rest, then adds 1 to each digit from index 3,
	 * with 9 wrapping to 0. It prefixes the result with the character at index 10 of the reversed
	 * form. "56912345678" becomes "56987654321", its digits 8..1 become "98765432", and the prefix
	 * '1' gives "198765432". A null msisdn throws at the array allocation, outside the try.
	 */
	public static String getMsisdnId(String msisdn){
		String result = "";
		String msisdnInv = "";
		char[] arrayMsisdn = new char[msisdn.length()];
		try {
			String msisdn2 = msisdn.substring(3);
			
			for(int i = 0; i < msisdn2.length(); i++){
				msisdnInv = msisdn2.substring(i, i+1) + msisdnInv;
			}
			msisdn2 = msisdn.substring(0, 3) + msisdnInv;
			arrayMsisdn = msisdn2.toCharArray();
			
			for(int i = 3; i < msisdn.length(); i++){
				if( Integer.parseInt(String.valueOf(arrayMsisdn[i])) == 9 )
				{
					result = result + String.valueOf(Integer.parseInt(String.valueOf(arrayMsisdn[i])) + 1).substring(1, 2);
				}
				else
				{
					result = result + String.valueOf(Integer.parseInt(String.valueOf(arrayMsisdn[i])) + 1);
				}
			}
			
			// Needs at least 11 characters. A 10-character input throws here and returns only the
			// seven shifted digits, and a non-digit stops the loop with whatever result holds at
			// that point.
			result = String.valueOf(arrayMsisdn[10]) + result;
		
		} catch (Exception e) {
		}
		
		return result;
	}
	
	private static final int MSISDN_LENGTH = 9;
	private static SimpleDateFormat _df = new SimpleDateFormat("ddHHmmssSSS");
	private static String _s = "00000000000";
	private static int _micros = 100;
	private static StringBuffer _sb = new StringBuffer(23);
	/**
	 * Builds a 23-character id: day, hour, minute and second (8 chars), the msisdn's last 9
	 * digits, milliseconds (3 chars), then a counter that cycles 101..999 and then 100.
	 * Synchronized because _sb, _df and _micros are shared, and SimpleDateFormat is not
	 * thread-safe.
	 */
	public static synchronized String generateMsgId(String msisdn) {
		if (++_micros == 1000) {
			_micros = 100;
		}
		_sb.delete(0, _sb.length());
		_sb.append(_df.format(Calendar.getInstance().getTime()));
		if ((msisdn.length() - MSISDN_LENGTH) >= 0) {
			_sb.insert(8, msisdn.substring(msisdn.length() - MSISDN_LENGTH));
		}
		else {
			// A shorter msisdn is left-padded with zeros to 9 digits. For "1234", five zeros go in
			// at 8, and the number goes in at 17-4=13, giving "000001234".
			_sb.insert(8, _s.substring(2 + msisdn.length()));
			_sb.insert(17-msisdn.length(), msisdn);
		}
		_sb.append(_micros);
		return _sb.toString();
	}
	
	public static String getHostName() {
		return hostName;
	}
	
	public static byte[] getBytesFromFile (String filename) throws IOException {
	    File file = new File (filename);
	    try (InputStream is = new FileInputStream (file)) {

	        long length = file.length ();

	        // Puede generar OutOfMemory
	        if (length > Integer.MAX_VALUE)
	            throw new IOException ("File too large " + file.getName ());

	        byte[] bytes = new byte[(int)length];

	        int offset = 0;
	        int numRead = 0;

	        // read may return fewer bytes than requested, so the loop continues until the buffer
	        // is full or read returns -1 at end of stream.
	        while (offset < bytes.length && ((numRead = is.read (bytes, offset, bytes.length-offset)) >= 0)) {
	            offset += numRead;
	        }

	        // Reached when the file shrank between length() and the read.
	        if (offset < bytes.length) {
	        	throw new IOException ("Could not completely read file " + file.getName ());
	        }
	    
	        return bytes;
	    }
	}
	
	/**
	 * Uses the first opening tag and the first closing tag, with no attributes or nesting handled.
	 * For tag "a" in "<a>x</a>", start is 0 and end is 4, so substring(3, 4) gives "x". A closing
	 * tag that comes before the opening tag makes substring throw StringIndexOutOfBoundsException.
	 */
	public static String getTagValue (String document, String tag) {
		String result = null;
		
		if (document == null || document.length () == 0 || tag == null || tag.length () == 0) return result;
		
		int start = document.indexOf ("<" + tag + ">");
		int end = document.indexOf ("</" + tag + ">");
		
		if (start == -1 || end == -1) return result;
		
		result = document.substring (start + tag.length() + 2, end);
		
		return result;
	}
	
	public static int toInt (String s) {
		// Null, empty, non-numeric and out-of-range input all return 0, the same as a parsed "0".
		if (s == null || s.length () == 0) return 0;
		
		int res = 0;
		
		try {
			res = Integer.parseInt (s);
		} catch (Exception e) {			
		}
		return res;
	}
	
	public static String getHostAddress12 ()
	{
		return getHostAddress12 (null);
	}
	
	/**
	 * A null host resolves to the loopback address. An IPv6 result has 16 octets and so gives 48
	 * digits.
	 */
	public static String getHostAddress12 (String host)
	{
		StringBuffer sb = new StringBuffer (12);
		byte [] bytes;
		
		try {
			bytes = Inet4Address.getByName (host).getAddress ();
		} catch (UnknownHostException ex) {
			return null;
		}
		
		// each octet as three zero-padded digits
		for (int i=0; i<bytes.length; i++) {
			sb.append (String.valueOf ((bytes [i] & 0xff) + 1000).substring (1));
		}
		
		return sb.toString ();
	}
	
	/**
	 * Resolves the cached hostName and returns null if resolution fails.
	 */
	public static String getHostAddress ()
	{
		try {
			return Inet4Address.getByName (getHostName()).getHostAddress();
		} catch (UnknownHostException ex) {
		}
		
		return null;
	}
	
	/**
	 * Fills each 'x' or 'X' in format from the right with msisdn characters and copies other
	 * characters as they are. Input shorter than format is zero-padded by the format length:
	 * "12345" with "(xx) xxx-xx" becomes "00000012345" and then "(00) 123-45". Digits beyond the x
	 * count are dropped from the left, and padding of more than 10 zeros makes substring throw.
	 */
	public static String formatMsisdn (String msisdn, String format)
	{
		StringBuffer sb = new StringBuffer (32);
		int i = 0, j = 0;
		
		if (msisdn == null || format == null) return msisdn;
		
		String sAux;
		
		if (msisdn.length() < format.length()) 
		{
			sAux = "0000000000".substring (0, format.length() - msisdn.length()) + msisdn;
		}
		else sAux = msisdn;

		j = sAux.length() - 1;
		
		for (i=format.length()-1; i >= 0; i--) 
		{
			if (format.charAt (i) == 'x' || format.charAt (i) == 'X') sb.insert (0, sAux.charAt (j--));
			else sb.insert (0, format.charAt (i));
		}

		return sb.toString ();
	}
	
	public static void appendTag (StringBuffer _sb, String tag, String value) {
		_sb.append ("<").append (tag).append (">");
		// A null value gives an empty element such as <tag></tag>, and value is appended as given.
		_sb.append (value == null ? "" : value);
		_sb.append ("</").append (tag).append (">");
	}
	
	/**
	 * Returns the first index at or after fromIndex where str's bytes, in the default charset,
	 * match. A match cut off at the end of data still counts: "cd" in "abc" returns 2. It returns
	 * -1 when nothing matches or when fromIndex is at or past the end, and an empty str returns
	 * fromIndex.
	 */
	public static int indexOf (byte [] data, int fromIndex, String str) {
		int i, k, j = -1;
		
		byte [] match = str.getBytes ();
		
		for (i=fromIndex; i < data.length; i++) {
			j = i;
			
			for (k = 0; k < match.length; k++) {
				if (i+k < data.length) {
					if (match[k] != data[i+k]) {
						j = -1;
						break;
					}
				}
				else {
					break;
				}
			}
			
			if (j != -1) 
			{
				break;
			}
		}
		
		return j;
	}
	
	/**
	 * Builds a version 4, IETF-variant UUID from ThreadLocalRandom bytes, packing bytes 0-7
	 * big-endian into the high long and bytes 8-15 into the low long.
	 */
	public static UUID randomUUID() {
	    final byte[] randomBytes = new byte[16];
	    ThreadLocalRandom.current().nextBytes(randomBytes);

	    randomBytes[6] &= 0x0f;  /* clear version        */
	    randomBytes[6] |= 0x40;  /* set to version 4     */
	    randomBytes[8] &= 0x3f;  /* clear variant        */
	    randomBytes[8] |= 0x80;  /* set to IETF variant  */

	    long msb = 0;
	    long lsb = 0;

	    for (int i = 0; i < 8; i++) {
	        // & 0xff stops sign extension: without it, byte -1 would OR in all 64 one-bits.
	        msb = (msb << 8) | (randomBytes[i] & 0xff);
	    }

	    for (int i = 8; i < 16; i++) {
	        lsb = (lsb << 8) | (randomBytes[i] & 0xff);
	    }

	    return new UUID(msb, lsb);
	}
}
