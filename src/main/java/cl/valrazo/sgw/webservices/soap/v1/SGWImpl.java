/*
 * Serves the SGW SOAP endpoint declared by SGWInterface: doOUM writes the request's msisdn and
 * platform to standard output and returns a response with HTTP status 200 and description "OUM
 * OK", and dummy returns without doing anything.
 */
package cl.valrazo.sgw.webservices.soap.v1;

import cl.valrazo.sgw.business.BusinessSGW;
import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.requests.GetRequest;
import cl.valrazo.sgw.entities.responses.GenericResponse;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;

@WebService(
		endpointInterface="cl.valrazo.sgw.webservices.soap.v1.SGWInterface",
		serviceName="SGW"
		)
public class SGWImpl implements SGWInterface{
	@Resource
	WebServiceContext context;
	HttpServletRequest request;
	
	BusinessSGW bs = new BusinessSGW();

	@Override
	public void dummy() {
	}

	@Override
	public GenericResponse doOUM(GetRequest doOUM) throws GenericException {
		// A null request throws NullPointerException here, before any response is built.
		System.out.println(doOUM.getMsisdn());
		System.out.println(doOUM.getPlatform());
		System.out.println("-------------------");
		System.out.println("Consulta BD");
		System.out.println("Llamada OPSC");
		// Status and description are fixed values, not derived from the request.
		GenericResponse gr = new GenericResponse();
		gr.setHttpStatus(200);
		gr.setDescription("OUM OK");
		return gr;

	}
}
