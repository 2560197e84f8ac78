/*
 * Lets PostMethod's request-body support go out under any verb, since getName returns the caller's
 * method string instead of POST.
 */
package cl.cyravik.commons.utils;

import org.apache.commons.httpclient.methods.PostMethod;

public class HttpMethod extends PostMethod {
	private String metodo = "GET";
	
	public HttpMethod(String method, String uri) {
		super(uri);
		metodo = method;
	}

	@Override
	public String getName() {
		return metodo;
	}
}
