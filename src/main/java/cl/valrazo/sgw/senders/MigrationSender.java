/*
 * Asks a migration-info SOAP service whether an MSISDN is migrated. toXML wraps the escaped number
 * in a fixed request envelope, and send2migration posts it with the caller's URL and HTTP method,
 * then reads the answer out of the raw response text instead of parsing the XML. The result is an
 * int code, documented on the method, that the caller branches on.
 */
package cl.valrazo.sgw.senders;

import cl.cyravik.commons.utils.HttpResponse;
import cl.cyravik.commons.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrationSender {
	private static Logger log = LogManager.getLogger(MigrationSender.class);
	
	/**
	 * retorna 1 = migrado
	 *         0 = No migrado 
	 *        -1 = Error
	 *         2 = Otro Error
	 * @param url
	 * @param method
	 * @param msisdn
	 * @return 
	 */
	public int send2migration(String url, String method, String msisdn){
		String data = toXML(msisdn);
		log.info("Llamando a Servicio GetMigrationInfo url[{}]", url);
		log.debug("xml[{}]", data);
		HttpResponse resp = Utils.executeHTTP(method,url,null,data);
		log.info("code[{}]", resp.getStatusCode());
		log.debug("description[{}]", resp.getBody());
		// Any non-200 status maps to -1 without looking at the body.
		if (resp.getStatusCode()!= 200) {
			log.error("Error al llamar a GetMigrationInfo() http[" 
				  			+ resp.getStatusCode() + "] body[" + resp.getBody() + "]");
                        return -1;
		} else {
			String body = resp.getBody();
                        // Splitting on "BillingAccount" gives more than 3 pieces only when the
                        // word occurs at least 3 times; fewer occurrences return 2.
                        String arr[] = body.split("BillingAccount");
                        if(arr.length>3){
                            String arr2[] = arr[3].split(">");
                            // Reads the first three characters after the first '>' that follows
                            // the third occurrence: a tail of " s=\"x\">MIGRATED<" splits into "
                            // s=\"x\"" and "MIGRATED<", which gives "MIG" and the result 1; any
                            // other prefix gives 0.
                            String mig = arr2[1].substring(0, 3);
                            log.info("is migrated = {}",mig);

                            if(mig.equals("MIG")){
                                return 1;
                            }
                            else{
                                        return 0;
                            }
                        }
                        else{
                            return 2;
                        }
                        
		}
	}
	
	public String toXML(String msisdn){
		StringBuilder sb = new StringBuilder();
		
                sb.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:v1=\"http://www.telco.example/EBM/MigrationInfo/Get/v1\" xmlns:v11=\"http://www.telco.example/ESO/MessageHeader/v1\" xmlns:v2=\"http://www.telco.example/ESO/Result/v2\" xmlns:v12=\"http://www.telco.example/ESO/Error/v1\" xmlns:v13=\"http://www.telco.example/EBO/MSISDN/v1\" xmlns:v14=\"http://www.telco.example/EBO/IndividualIdentification/v1\">");
            sb.append("<soap:Header/>");
            sb.append("<soap:Body>");
              sb.append("<v1:Get_MigrationInfo_REQ>");
                sb.append("<v11:RequestHeader>");
                  // The consumer and trace values are constants, so every request carries the same
                  // header whatever the number.
                  sb.append("<v11:Consumer sysCode=\"CHL-SUB\" enterpriseCode=\"TELCO-CHL\" countryCode=\"CHL\"/>");
                  sb.append("<v11:Trace clientReqTimestamp=\"2016-12-23T12:11:42.9792723-03:00\" eventID=\"0130OPER_00018201608041100000001234567890987654099\">");
                  sb.append("</v11:Trace>");
                sb.append("</v11:RequestHeader>");
                sb.append("<v1:Body>");
                  sb.append("<v1:CustomerAccount>");
                    sb.append("<v1:Asset>");
                      sb.append("<v1:MSISDN>");
                        // Only the MSISDN varies between calls; it is escaped so that characters
                        // such as & or < cannot break the envelope.
                        sb.append("<v13:SN>").append(escapeXml(msisdn)).append("</v13:SN>");
                      sb.append("</v1:MSISDN>");
                    sb.append("</v1:Asset>");
                  sb.append("</v1:CustomerAccount>");
                sb.append("</v1:Body>");    
              sb.append("</v1:Get_MigrationInfo_REQ>");
            sb.append("</soap:Body>");
          sb.append("</soap:Envelope>");

		return sb.toString();
	}

	/**
	 * Escapes the five XML special characters, for example "a&b" becomes "a&amp;b". A null input
	 * returns null.
	 */
	private static String escapeXml(String value) {
		// Null passes through, and StringBuilder.append then writes the text "null" into the
		// envelope.
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
