/*
 * Sends a fixed empty <request> XML body to the given URL with the given HTTP method and only logs
 * the outcome; a status other than 200 is logged as an error, and nothing is returned to the
 * caller.
 */
package cl.valrazo.sgw.senders;

import cl.cyravik.commons.utils.HttpResponse;
import cl.cyravik.commons.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AsIsSender {
	private static Logger log = LogManager.getLogger(AsIsSender.class);
	
	/**
	 *
	 * @param url
	 * @param method
	 */
	public void send2asis(String url, String method){
		String data = toXML();
		log.info("Llamando a AsIs url[{}]", url);
		log.debug("xml[{}]", data);
		HttpResponse resp = Utils.executeHTTP(method,url,null,data);
		log.info("code[{}]", resp.getStatusCode());
		log.debug("description[{}]", resp.getBody());
				
		//200 OK
		
		if (resp.getStatusCode()!= 200) {
			log.error("Error al llamar a asIs() http[" + resp.getStatusCode() + "] body[" + resp.getBody() + "]");
		}
	}
	
	/**
	 * The body carries no data: the result is always the XML declaration followed by an empty
	 * request element.
	 */
	public String toXML(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version='1.0'?>");
		sb.append("<request>");
		sb.append("</request>");
		return sb.toString();
	}
}
