/*
 * Validates request input by throwing GenericException with an HTTP-style code and a Spanish
 * message instead of returning a result. esTextoValido rejects placeholder text with 416, and
 * validarSuscriptor checks a subscriber number with 400 in three ordered steps.
 */
package cl.valrazo.sgw.utils;

import cl.valrazo.sgw.entities.excepcions.GenericException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utilidades {

	private static final Logger log = LogManager.getLogger(Utilidades.class);

	/**
	 * Only null, "", a single space or "?" fail; "  " (two spaces) or "abc" pass. The first two
	 * branches both leave campoValido false, so any of these four inputs reaches the throw with
	 * code 416.
	 */
	public static void esTextoValido(String dato) throws GenericException{
		boolean campoValido = false;
		String mensaje = "Campo de entrada en peticion invalido";
    	if (dato!=null && (dato.equalsIgnoreCase("") || dato.equals(" ") || dato.equalsIgnoreCase("?") )){
    		campoValido = false;
    	} else if (dato==null) {
    		campoValido = false;    		
    	}else if (!(dato.equalsIgnoreCase("") || dato.equals(" ") || dato.equalsIgnoreCase("?") ))  {
    		campoValido = true;
    	}
    	
    	if (!campoValido){
    		throw new GenericException(416,mensaje);
		} 
		
	}
	
	/**
	 * The argument must be non-null, since trim is called on it first. Order matters: "" fails the
	 * empty check, " 5691" fails isNumeric because the space is not a digit, and a 10-digit string
	 * such as "5691234567" passes both and then fails the length check.
	 */
	public static void validarSuscriptor(String subscriber) throws GenericException{
		if (subscriber.trim().isEmpty()){
            //NOK
            log.info("Validando Suscriptor NoOK: Subscriptor esta vacio");
            throw new GenericException(400,"Subscriptor esta vacio");
        }
		if(!StringUtils.isNumeric(subscriber)){
            //NOK
            log.info("Validando Suscriptor NoOK: Subscriptor invalido");
            throw new GenericException(400,"Subscriptor invalido");
        }
        if (subscriber.trim().length() != 11){
            //NOK
            log.error("Validando Suscriptor NoOK: Subscriptor debe tener formato de 11 de numeros");
            throw new GenericException(400,"Subscriptor debe tener formato de 11 de numeros");
        }
    }
}
