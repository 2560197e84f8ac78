/*
 * Sends a fixed XML body with an empty <request> element to a notification URL using the caller's
 * HTTP method, logs the status and body, and reports a non-200 status only through the error log.
 */
package cl.valrazo.sgw.senders;

import cl.cyravik.commons.utils.HttpResponse;
import cl.cyravik.commons.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationSender {
	private static Logger log = LogManager.getLogger(NotificationSender.class);
	
	/**
	 * createNotification
	 * @param url
	 * @param method
	 */
	public void send2notification(String url, String method){
		
		String data = toXML();
		log.info("Llamando a Servicio CreateNotification url[{}]", url);
		log.debug("xml[{}]", data);
		HttpResponse resp = Utils.executeHTTP(method,url,null,data);
		log.info("code[{}]", resp.getStatusCode());
		log.debug("description[{}]", resp.getBody());
				
		//200 OK
		
		if (resp.getStatusCode()!= 200) {
			log.error("Error al llamar a createNotification http[" + resp.getStatusCode() + "] body[" + resp.getBody() + "]");
		}
	}
	
	/**
	 * Takes no input, so every call sends the same document.
	 */
	public String toXML(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version='1.0'?>");
		sb.append("<request>");
		sb.append("</request>");
		return sb.toString();
	}
}
