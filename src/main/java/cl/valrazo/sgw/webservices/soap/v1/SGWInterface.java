/*
 * Declares the SGW SOAP contract with BARE parameters, so each operation's single argument is sent
 * directly as the message body element.
 */
package cl.valrazo.sgw.webservices.soap.v1;

import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.requests.GetRequest;
import cl.valrazo.sgw.entities.responses.GenericResponse;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(name="SGW",targetNamespace="local")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface SGWInterface {
	
	/**
	 * Clients call this Java method dummy through the wire operation and action named
	 * changeNumber.
	 */
	@WebMethod(operationName="changeNumber", action="changeNumber")
	@WebResult(name="ChangeNumberResponseSGW")
	public void dummy() throws GenericException;
	
	/**
	 * The request travels as element OUMRequest and the reply as OUMResponse.
	 */
	@WebMethod(operationName="doOUM", action="doOUM")
	@WebResult(name="OUMResponse")
	public GenericResponse doOUM(@WebParam(name="OUMRequest") GetRequest oumRequest) throws GenericException;
	
}
