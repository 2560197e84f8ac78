/*
 * Builds the single XML reply shape used by the handlers: a response root holding code and
 * description elements. genericXML fills it from a GenericResponse.
 */
package cl.valrazo.sgw.webservices.rest.v1;

import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.responses.GenericResponse;

public class Interpreter {
	public static String genericXML(GenericResponse response)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0'?>");
		sb.append("<response>");
		sb.append("<code>").append(response.getHttpStatus()).append("</code>");
		sb.append("<description>").append(response.getDescription()).append("</description>");
		sb.append("</response>");
		return sb.toString();
	}
	
	/**
	 * Wraps the arguments in a GenericException and defers to the other overload, so both error
	 * paths emit identical markup.
	 */
	public static String genericError(int code, String message)
	{
		return genericError(new GenericException(code, message));
	}
	
	public static String genericError(GenericException exception)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0'?>");
		sb.append("<response>");
		sb.append("<code>").append(exception.getCode()).append("</code>");
		sb.append("<description>").append(exception.getDescription()).append("</description>");
		sb.append("</response>");
		return sb.toString();
	}
}
