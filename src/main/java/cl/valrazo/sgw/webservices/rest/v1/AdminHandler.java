/*
 * Handles admin REST requests on Jetty. service marks each request as handled, sends GET, PUT,
 * POST and DELETE to their do* methods, and answers any other verb with 405 and a warning log.
 * doResponse writes a body with a byte-count Content-Length. Both doError overloads build an XML
 * error body through Interpreter.genericError and write it the same way. On a write failure, each
 * of these writers falls back to status 500 and logs the service name it was given.
 */
package cl.valrazo.sgw.webservices.rest.v1;

import cl.valrazo.sgw.business.BusinessSGW;
import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.utils.Constants;
import cl.valrazo.sgw.webservices.rest.DefaultHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;

public class AdminHandler extends DefaultHandler {
	private static Logger log = LogManager.getLogger(AdminHandler.class);
	private static final BusinessSGW bSGW = new BusinessSGW();
	
	protected void service(HttpServletRequest httpServletRequest, HttpServletResponse response) throws IOException, ServletException {
		Request request = (Request) httpServletRequest;
		// Marking the request handled before dispatch tells Jetty that no later handler should
		// process it, and this holds for the 405 branch too.
		request.setHandled(true);
		
		if (request.getMethod().equals("GET"))
		{
			doGET(request, response);
		} 
		else if (request.getMethod().equals("PUT"))
		{
			doPUT(request, response);
		} 
		else if (request.getMethod().equals("POST"))
		{
			doPOST(request, response);
		}			
		else if (request.getMethod().equals("DELETE"))
		{
			doDELETE(request, response);
		}
		else
		{
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			log.warn("Peticion incorrecta: " + request.getMethod() + " " + request.getPathInfo());
		}
		
	}
	
	
	protected void doGET(Request request, HttpServletResponse response)
	{
		@SuppressWarnings("unused")
		String plataforma = request.getParameter("platform");
		// The reply is a 200 with an empty string body, so Content-Length is 0.
		doResponse(HttpServletResponse.SC_OK, response, Constants.GET_VOUCHERS_MAPPING_SERVICE, "");
	}
	
	
	/**
	 * The status is set before anything is written. Any exception while writing replaces it with
	 * 500 and logs the method label passed in.
	 */
	private void doResponse(int status, HttpServletResponse response, String method, String xmlString)
	{
		try
		{
			response.setStatus(status);
			response.setContentLength(xmlString.getBytes().length);
			response.getWriter().write(xmlString);
		}
		catch (Exception ex)
		{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.warn("No se puede responder a: [" + method + "] Error:" + ex.getMessage());
		}
	}
	
	/**
	 * The HTTP status comes from the exception's own code, so the body's code and the response
	 * status match.
	 */
	private void doError(HttpServletResponse response, String method, GenericException e)
	{
		try
		{
			String xmlString = Interpreter.genericError(e);
			response.setStatus(e.getCode());
			response.setContentLength(xmlString.getBytes().length);
			response.getWriter().write(xmlString);
		}
		catch (Exception ex)
		{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.warn("No se puede responder a: [" + method + "] Error:" + ex.getMessage());
		}
	}

	/**
	 * Delegates body building to Interpreter, which wraps status and message in a
	 * GenericException.
	 */
	private void doError(int status, HttpServletResponse response, String method, String message)
	{
		
		try
		{
			String xmlString = Interpreter.genericError(status, message);
			response.setStatus(status);
			response.setContentLength(xmlString.getBytes().length);
			response.getWriter().write(xmlString);
		}
		catch (Exception ex)
		{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.warn("No se puede responder a: [" + method + "] Error:" + ex.getMessage());
		}
	}
	
}
