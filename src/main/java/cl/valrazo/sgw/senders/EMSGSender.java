/*
 * Forwards a parsed gateway request to the endpoint configured under the key "urlEMSG" and reports
 * the result as a two-element array of status text and message. send2EMSG looks up the URL and
 * copies the incoming headers, body and transaction id onto an HttpMethod. It then makes the call
 * through Utils.executeHTTP, sending the request's XML form.
 */
package cl.valrazo.sgw.senders;

import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.requests.ParsedRequest;
import cl.cyravik.commons.GlobalConfig;
import cl.cyravik.commons.utils.HttpMethod;
import cl.cyravik.commons.utils.HttpResponse;
import cl.cyravik.commons.utils.Utils;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.eclipse.jetty.server.Request;

@SuppressWarnings("deprecation")
public class EMSGSender {
	private static final Logger log = LogManager.getLogger(EMSGSender.class);
	/**
	 * These are the log levels understood by logit; any other value logs at debug.
	 */
	private static final int INFO  = 0;
	private static final int DEBUG = 1;
	private static final int ERROR = 2;
	private static final int WARN  = 3;
	private static MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
	private static HttpClient httpClient = new HttpClient(connectionManager);

	/**
	 * Envia la peticion a EMSG.
	 *
	 * @param parsedRequest
	 * @param request
	 * @param response
	 * @return [codigo http, cuerpo o descripcion del error]
	 * @throws GenericException
	 */

	public String[] send2EMSG(ParsedRequest parsedRequest, Request request, HttpServletResponse response) throws GenericException{
		String[] res = new String[2];
		String url_emsg = GlobalConfig.configuracionTable.getValor("urlEMSG");

		// With no URL configured, the 404 is written straight to the servlet response and also
		// returned as {"404", message}; the other paths leave the response untouched.
		if(url_emsg==null){
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			try {
				response.getWriter().write("No existe URL solicitada");
			} catch (IOException ex) {
				log.error("No se pudo responder al proveedor");
			}
			res[0] = "404";
			res[1] = "No existe URL solicitada";
			return res;
		}
		
		HttpMethod method = new HttpMethod(request.getMethod(), url_emsg);

	      logit(EMSGSender.INFO, "Conectando a EMSG: " + url_emsg);
	      try{
	        // Takes the id from the log4j ThreadContext key "txid", which is null when nothing has
	        // stored it for this thread.
	        String txID = ThreadContext.get("txid");
	        Enumeration<String> e = request.getHeaderNames();
	        while (e.hasMoreElements()) {
	          String name = e.nextElement();
	          String value = request.getHeader(name);
	          method.addRequestHeader(name, value);
	        }
	        method.setRequestHeader("X-epcs-txid", txID);
	      
	        InputStreamRequestEntity requestBody = new InputStreamRequestEntity(request.getInputStream());

	        method.setRequestEntity(requestBody);

                // The outgoing call is always a POST carrying parsedRequest.toXML(), whatever the
                // incoming method was.
                HttpResponse resp = Utils.executeHTTP("POST", url_emsg, null, parsedRequest.toXML());
                
                log.info("code[{}]", resp.getStatusCode());
		log.debug("description[{}]", resp.getBody());
                
                // Only 202 Accepted counts as success: 202 returns {"202", body}, and any other
                // status, 200 included, returns the status and an error description.
                if (resp.getStatusCode()!= HttpServletResponse.SC_ACCEPTED) {
                log.error("Error al llamar a EMSG http[" + resp.getStatusCode() + "] body[" + resp.getBody() + "]");
                res[0] = resp.getStatusCode()+"";
                res[1] = "Error al llamar a EMSG http[" + resp.getStatusCode() + "] body[" + resp.getBody() + "]";
                return res;
                }
                else{
                    res[0] = resp.getStatusCode()+"";
                    res[1] = resp.getBody();
                    return res;

                }
	      }catch(Exception e) {
	    	  
	    	    // Any exception while copying headers or sending becomes {"-1", message} instead
	    	    // of propagating to the caller.
	    	    log.error("Error al enviar peticion a EMSG " + e.getMessage() );
                res[0] = "-1";
                res[1] = "Error al enviar peticion a EMSG";
                return res;
	      }
	      finally{
	    	  // Runs on every path past the URL check, including the early non-202 return.
	    	  method.releaseConnection();
	      }
		
	}

	

	  
	  private void logit(int type, Object obj){
		    if (log!=null) {
		      switch(type) {
		         case INFO:  log.info(obj); break;
		         case ERROR: log.error(obj); break;
		         case WARN:  log.warn(obj); break;
		         case DEBUG:
		         default: log.debug(obj);
		      }
		    }
		  }

}
