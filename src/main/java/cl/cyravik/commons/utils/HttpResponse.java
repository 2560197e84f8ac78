/*
 * Holds one HTTP call's outcome: headers, body text, status code and text, and elapsed
 * milliseconds. Fields are protected so same-package code fills them, and headers starts null
 * until something assigns it.
 */
package cl.cyravik.commons.utils;

import org.apache.commons.httpclient.Header;

public class HttpResponse {	
	protected Header[] headers;
	protected String body = "";
	protected int statusCode = 0;
	protected String statusText = "";
	protected int time = 0;
	
	public Header[] getHeaders()
	{
		return headers;
	}
	
	public String getBody()
	{
		return body;
	}
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	public String getStatusText()
	{
		return statusText;
	}
	
	public int getTime()
	{
		return time;
	}
}
